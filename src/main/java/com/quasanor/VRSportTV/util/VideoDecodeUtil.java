/*
 * Plays the video track of one scene file under the twoScene folder onto a Surface, feeding
 * MediaExtractor samples into a MediaCodec decoder and sleeping between rendered frames.
 * startDecoding restores the file's suffixed name and starts a DecodeThread. That thread first
 * joins the one it replaces, so only one decoder holds the surface at a time. pause sets a flag
 * the thread checks after each sample and renames the file back to its stem. When a pass plays the
 * file to its end, the thread starts a successor, so playback loops until paused or replaced.
 */
package com.quasanor.VRSportTV.util;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.quasanor.VRSportTV.bean.VrScene;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoDecodeUtil {

    private Context context;
    private VrScene videoInfo;

    /**
     * Checked on every trip through the decode loop; once true, ending() reports the end after the
     * current sample.
     */
    private volatile boolean paused;
    /**
     * The frame rate before the scene ratio is applied, written and read under this object's lock;
     * with the default 14.0 and a ratio of 1.0, each frame waits 71 ms.
     */
    private volatile double speedFactor = 14.0;

    /**
     * The thread that plays now. Set under this object's lock; an older thread ends its pass and
     * starts no other.
     */
    private volatile DecodeThread current;

    private class DecodeThread extends Thread {

        private Surface surface;
        /**
         * Joined before any decoding starts, then cleared so the finished thread is no longer
         * referenced.
         */
        private Thread previous;

        private DecodeThread(Surface surface, Thread previous) {
            this.surface = surface;
            this.previous = previous;
        }

        /** The pass ends on pause, or once a newer thread has taken over. */
        private boolean ending() {
            return paused || current != this;
        }

        @Override
        public void run() {

            // The surface takes one decoder at a time: the thread before this one releases its own
            // first.
            try {
                if (previous != null)
                    previous.join();
                previous = null;
            } catch (InterruptedException e) {
                return;
            }

            if(FileUtil.getExternalDir(context) != null){

                boolean ended = false;  // the pass has played the file to its end

                MediaCodec mediaCodec = null;

                // 初始化MediaExtractor
                MediaExtractor mediaExtractor = new MediaExtractor();
                try {
                    // The path is the external directory, then twoScene/, then the scene's
                    // relative path. If the file is missing or unreadable, the IOException ends
                    // this pass with ended still false, so nothing restarts.
                    mediaExtractor.setDataSource(FileUtil.getExternalDir(context)+"twoScene/" + videoInfo.getRelativePath());   // 设置要被解码的视频文件

                    // 扫描视频内所有的轨道
                    MediaFormat mediaFormat = null;
                    int trackIndex;
                    // The first track whose MIME type starts with video is chosen; with zero
                    // tracks, mediaFormat stays null and nothing is decoded.
                    for (trackIndex = 0; ; trackIndex++) {

                        if (trackIndex >= mediaExtractor.getTrackCount()) {
                            trackIndex = 0;  // 没有视频轨道时选择第一条轨道
                            break;
                        }

                        mediaFormat = mediaExtractor.getTrackFormat(trackIndex);
                        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);

                        if (mime.startsWith("video")) {    // 只有视频轨道
                            break;
                        }
                    }

                    if (mediaFormat != null) {

                        Log.i("VideoDecodeUtil", "The format is " + mediaFormat.toString());

                        mediaExtractor.selectTrack(trackIndex);

                        // The decoder renders straight into the surface given to configure, so
                        // output buffers are later released with render set to true instead of
                        // being read.
                        mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        mediaCodec.configure(mediaFormat, surface, null, 0);
                        mediaCodec.start();

                        int frameDelay;    // 每两帧间的延迟时间

                        int haveDecode = 0; // 视频已播放的时间
                        while (true) {

                            synchronized (VideoDecodeUtil.this) {
                                // Recomputed on every frame, so setSpeedFactor takes effect on the
                                // next frame; for example, a factor of 14.0 and a ratio of 2.0
                                // give 1000 / 28 = 35.7, cut to 35 ms.
                                frameDelay = (int) (1000.0 / (speedFactor * videoInfo.getRatio()));
                            }

                            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();

                            // A timeout of -1 waits until an input buffer is free, so the thread
                            // blocks here while the decoder is full.
                            int inIndex = mediaCodec.dequeueInputBuffer(-1);
                            int sampleSize = mediaExtractor.readSampleData(inputBuffers[inIndex], 0);

                            // A negative count means the extractor has no samples left; the pass
                            // is marked as played through so that finally starts the next loop.
                            if (sampleSize < 0) {
                                Log.w("VideoDecodeUtil", "The read count from extractor is " + sampleSize);
                                ended = true;
                                break;
                            }
                            // An empty sample is queued and passed like any other, so its input
                            // buffer returns to the decoder.
                            if (sampleSize == 0) {
                                Log.w("VideoDecodeUtil", "The read count from extractor is zero!");
                            }

                            // On pause or takeover, the last sample carries the end-of-stream
                            // flag, and the loop stops at the check below without draining further
                            // output.
                            if (ending()) {
                                Log.i("Video", "Decode the last frame");
                                mediaCodec.queueInputBuffer(inIndex, 0, sampleSize, mediaExtractor.getSampleTime(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            } else {
                                mediaCodec.queueInputBuffer(inIndex, 0, sampleSize, mediaExtractor.getSampleTime(), 0);
                            }

                            mediaExtractor.advance();
                            if (!ending()) {
                                ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
                                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

                                // The 35 is a timeout in microseconds, so at most one output
                                // buffer is taken per input sample and a late frame is picked up
                                // on a later trip; the status cases only log.
                                int outIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 35);
                                switch (outIndex) {
                                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                        Log.d("Video", "Info output buffers changed");
                                        mediaCodec.getOutputBuffers();
                                        break;
                                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                                        Log.w("Video", "dequeueOutputBuffer() time out!");
                                        break;
                                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                        MediaFormat outputFormat = mediaCodec.getOutputFormat();
                                        Log.w("Video", "Info output format changed! The format is " + outputFormat);
                                        break;
                                    default:
                                        ByteBuffer byteBuffer = outputBuffers[outIndex];
                                        // Rendering and then sleeping frameDelay paces the
                                        // display; an interrupted sleep still counts the delay.
                                        mediaCodec.releaseOutputBuffer(outIndex, true);
                                        try {
                                            sleep(frameDelay);   // 延迟~速率后再输出下一帧
                                            haveDecode += frameDelay;
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                            haveDecode += frameDelay;
                                        }
                                        break;
                                }
                            }

                            if (ending()) {
                                break;
                            }
                        }


                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    mediaExtractor.release();
                    Log.i("VideoDecodeUtil", "The media extractor has release");
                    if(mediaCodec != null){
                        mediaCodec.stop();
                        mediaCodec.release();
                        Log.i("VideoDecodeUtil", "The mediaCodec has release");
                    }
                    // After the end of the stream, unless paused or taken over, a new thread plays
                    // the file again from its start. After an IOException or a file with no track,
                    // playback stops here, as it does when paused.
                    synchronized (VideoDecodeUtil.this) {
                        // The lock pairs with startDecoding so only one of them sets current at a
                        // time. A thread replaced in the meantime sees current != this and starts
                        // nothing; a successor made here joins this thread before using the
                        // surface.
                        if (ended && !ending()) {
                            current = new DecodeThread(surface, this);
                            current.start();  // 重新启动解码线程
                        }
                    }

                }

            }
        }

    }

    public VideoDecodeUtil(Context context, VrScene videoInfo) {
        this.context = context;
        this.videoInfo = videoInfo;
    }

    /**
     * Only the flag stops decoding, and the running pass notices it after its current sample. The
     * file is then renamed from its relative path to its stem; a failed rename is only logged.
     */
    public void pause() {
        paused = true;
        File oldFile = new File(FileUtil.getStorageDir(context)+"twoScene/" + videoInfo.getRelativePath());
        File newFile = new File(FileUtil.getStorageDir(context)+"twoScene/", videoInfo.getFileStem());
        if(oldFile.renameTo(newFile)){
            Log.i("VideoDecodeUtil","Remove .mp4 to video file " + videoInfo.getRelativePath() + " has success");
        }else{
            Log.w("VideoDecodeUtil","Remove .mp4 to video file " + videoInfo.getRelativePath() + " fail!");
        }
    }

    public void setSpeedFactor(double speedFactor) {
        synchronized (this) {
            // Zero and negative factors fall back to 1, so this value never makes the divisor
            // zero; for example, -2 is stored as 1, giving 1000 ms per frame at a ratio of 1.0.
            if (speedFactor < 0 || speedFactor == 0) {  // 倍率小于0或为0，重置为1
                this.speedFactor = 1;
            } else {
                this.speedFactor = speedFactor;
            }
        }
    }

    /**
     * Clears paused first so that the thread made here is not ended at once, then renames the file
     * from its stem back to its relative path before the thread opens it.
     */
    public void startDecoding(Surface surface) {
        paused = false;
        File oldFile = new File(FileUtil.getStorageDir(context)+"twoScene/" + videoInfo.getFileStem());
        File newFile = new File(FileUtil.getStorageDir(context)+"twoScene/", videoInfo.getRelativePath());
        if(oldFile.renameTo(newFile)){
            Log.i("VideoDecodeUtil","Add .mp4 to video file " + videoInfo.getFileStem() + " has success");
        }else{
            Log.w("VideoDecodeUtil","Add .mp4 to video file " + videoInfo.getFileStem() + " fail!");
        }
        // The thread starts even when the rename failed. It takes over from the one before.
        synchronized (this) {
            // Passing the running thread as previous makes the new one join it first; replacing
            // current makes the old thread see current != this, so it ends its pass without
            // restarting.
            current = new DecodeThread(surface, current);
            current.start();
        }
    }

}
