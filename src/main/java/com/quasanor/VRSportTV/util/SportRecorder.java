/*
 * Plays a video file onto a Surface at a pace set by live workout data and tracks distance, speed,
 * calories and heart rate. start() registers this object's messengers with the sensor and/or band
 * service through BindServiceHelper, renames the video file to its full name and starts a
 * VideoDecoder. BandHandler and SensorHandler turn the services' replies into the shared fields.
 * The decoder reads speed to time each frame and sends those fields to uiHandler as WorkoutStats.
 * A decoder that reaches the end of the file starts a successor that first joins it, so the video
 * loops until stop() or a newer start(); stop() renames the file back and sends stop messages to
 * the services.
 */
package com.quasanor.VRSportTV.util;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import com.quasanor.VRSportTV.application.BaseApplication;
import com.quasanor.VRSportTV.bean.BandStepInfo;
import com.quasanor.VRSportTV.bean.SensorSportType;
import com.quasanor.VRSportTV.bean.WorkoutStats;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Random;

public class SportRecorder {
    /**
     * Holds a four-character extension: start() and stop() drop its last four characters to get
     * the name kept on disk between sessions. For example, "run.mp4" is stored as "run" while not
     * playing.
     */
    private String fileName;
    private BindServiceHelper deviceManager;
    private String sportMode;
    /**
     * Used only in the sensor calorie formulas.
     */
    private int weight;
    /**
     * Passed to StepLengthCalculator to turn band steps into speed.
     */
    private int height;
    /**
     * Written on the handlers' thread and read by the decoder thread. It is volatile so the
     * decoder's wait loop sees each change; zero makes the decoder wait before the next frame.
     */
    private volatile double speed = 0;
    /**
     * Overwritten by band reports and sensor counts, but added to by sensor distance increments.
     */
    private float distance;
    /**
     * The label sent to the UI. The handlers may add a random tenth or cap it, so it can differ
     * from speed.
     */
    private String speedText;
    /**
     * Tracks the highest raw per-update speed, not the smoothed or scaled speed.
     */
    private float maxSpeed;
    private float calories;
    /**
     * The decoder reports once the summed frame delay reaches (int) (1000 / reportRate) ms. With
     * 0, the float division gives infinity, which casts to Integer.MAX_VALUE, so no reports are
     * sent.
     */
    private float reportRate; // 每秒更新多少次
    /**
     * Multiplies speed in the frame delay, so a larger factor shortens the delay and plays frames
     * faster.
     */
    private float strideFactor;
    /**
     * Given as replyTo in start() and stop(), so the band service's replies reach BandHandler.
     */
    private Messenger bandMessenger;
    private Messenger sensorMessenger;
    private int heartRate;

    /**
     * Set by stop() and cleared by start(); decoders check it through ending().
     */
    private volatile boolean stopped;
    /**
     * The decoder that plays now. Set under this object's lock; an older decoder ends its pass and
     * starts no other.
     */
    private volatile VideoDecoder current;
    /**
     * Receives 2 when a handler computes zero speed, 3 with WorkoutStats and 4 after each decoder
     * pass. It is assigned only in start(), so those posts rely on start() having run.
     */
    private Handler uiHandler;
    private Context context;

    /**
     * Holds the recorder weakly, so queued messages do not keep it alive; messages that arrive
     * after it is collected are dropped. The first step report only records a baseline. Later
     * reports compute speed from the steps since the previous report, and distance and calories
     * since the first report.
     */
    private static class BandHandler extends Handler {
        private WeakReference<SportRecorder> owner;
        private double lastSpeed;
        private boolean first = true;
        private int startSteps;
        private int startDistance;
        private float startCalories;

        private BandHandler(SportRecorder sport) {
            owner = new WeakReference<>(sport);
        }

        @Override
        public void handleMessage(Message msg) {
            SportRecorder sportRecorder = owner.get();
            if (sportRecorder != null) {
                switch (msg.what) {
                    case 11: // 手环步数信息
                        Bundle data = msg.getData();
                        // A message without a stepInfo extra leaves every value untouched.
                        BandStepInfo bandStepInfo = (BandStepInfo) data.getSerializable("stepInfo");
                        if (bandStepInfo != null) {
                            int currentSteps = bandStepInfo.getSteps();
                            int currentDistance = bandStepInfo.getDistance();
                            float currentCalories = (float) bandStepInfo.getCalories();
                            if (first) {
                                first = false;
                                startSteps = currentSteps;
                                startDistance = currentDistance;
                                startCalories = currentCalories;
                            } else {
                                // The band's distance since the first report replaces the
                                // recorder's distance.
                                sportRecorder.distance = currentDistance - startDistance;
                                int stepLength = StepLengthCalculator.calculateStepLength(sportRecorder.height);
                                // The steps-times-length product uses int arithmetic before the
                                // float division. For height 170, the step length is (170 - 12) /
                                // 2 = 79; 10 new steps give 10 * 79 / 100.0 * 3.6 = 28.44.
                                float speedLocal = (currentSteps - startSteps) * stepLength / 100.0f * 3.6f;
                                // The decoder's speed is five times speedLocal (28.44 becomes
                                // 142.2), while the label and maxSpeed use speedLocal itself.
                                sportRecorder.speed = speedLocal * 5;
                                // When speedLocal equals the previous report's value and is not
                                // zero, the label gets a random 0.0 to 0.9 added before rounding
                                // half-up to one decimal.
                                if (lastSpeed == speedLocal && speedLocal != 0) {
                                    Random random = new Random();
                                    double newSpeed = speedLocal + (random.nextInt(10) / 10.0);
                                    sportRecorder.speedText = new BigDecimal(newSpeed).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
                                } else {
                                    sportRecorder.speedText = new BigDecimal(speedLocal).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
                                }
                                lastSpeed = speedLocal;
                                // Zero speed is also posted to the UI as message 2, while the
                                // decoder waits in its speed loop.
                                if (sportRecorder.speed == 0) {
                                    Message message = Message.obtain();
                                    message.what = 2;
                                    sportRecorder.uiHandler.sendMessage(message);
                                }
                                sportRecorder.calories = currentCalories - startCalories;
                                if (speedLocal > sportRecorder.maxSpeed) {
                                    sportRecorder.maxSpeed = speedLocal;
                                }
                                // Only the step baseline moves each report; distance and calories
                                // stay measured from the first report.
                                startSteps = currentSteps;
                            }
                        }
                        break;
                    case 17: // 心率
                        sportRecorder.heartRate = msg.arg1;
                        break;
                }
            }
        }
    }

    /**
     * Smooths sensor updates over three values: speedCurrent, speedPrevious and speedTwoAgo hold
     * the last three raw speeds, and lastAverage holds the previous smoothed speed. Message 3
     * carries a running count, and message 4 carries a distance increment. The first flag is
     * shared by both kinds of message.
     */
    private static class SensorHandler extends Handler {
        private WeakReference<SportRecorder> owner;
        private double speedPrevious, speedCurrent, speedTwoAgo;
        private double lastAverage;
        private int startCount, lastCount;
        private boolean first = true;

        private SensorHandler(SportRecorder sport) {
            owner = new WeakReference<>(sport);
        }

        @Override
        public void handleMessage(Message msg) {
            SportRecorder sportRecorder = owner.get();
            if (sportRecorder != null) {
                switch (msg.what) {
                    case 3: // 传感器计数
                        int sensorCount = msg.arg1;
                        // The first count, or any count lower than the last one, sets a new
                        // baseline instead of computing anything. After a counter restarts,
                        // distance is measured again from its new value.
                        if (!first && sensorCount >= lastCount) {
                            // The same count change feeds distance with a factor of 0.725 and this
                            // update's step distance with 0.97, each times
                            // BaseApplication.currentMet.
                            sportRecorder.distance = (sensorCount - startCount) * BaseApplication.currentMet * 0.725f;
                            float distanceThis = (sensorCount - lastCount) * BaseApplication.currentMet * 0.97f;
                            float speedLocal = 3.6f * distanceThis;
                            // A zero update does not drop speed to zero at once. For rowing, with
                            // speedCurrent 6, speedPrevious 5 and speedTwoAgo 4, repeated zero
                            // updates give 6, 6, 3 and then 0. Other types halve speedCurrent,
                            // giving 3 and then 0.
                            if (speedLocal == 0) {
                                if (BaseApplication.getCurrentSportType() != null
                                        && BaseApplication.getCurrentSportType() == SensorSportType.ROWING_MACHINE) {
                                    if (speedCurrent == 0) {
                                        if (speedPrevious == 0) {
                                            sportRecorder.speed = speedTwoAgo / 2;
                                        } else {
                                            sportRecorder.speed = speedPrevious;
                                        }
                                    } else {
                                        sportRecorder.speed = speedCurrent;
                                    }
                                } else {
                                    sportRecorder.speed = speedCurrent / 2;
                                }
                            } else {
                                // Otherwise the result is the mean of the two earlier raw speeds
                                // and this one; for example, 3, 6 and 9 give 6.
                                sportRecorder.speed = (speedPrevious + speedCurrent + speedLocal) / 3;
                            }
                            Random random = new Random();
                            // When the smoothed speed repeats a non-zero value, the label becomes
                            // that speed rounded to one decimal plus a random 0.0 to 0.9, rounded
                            // again.
                            if (lastAverage == sportRecorder.speed && sportRecorder.speed != 0) {
                                double newSpeed = new BigDecimal(sportRecorder.speed).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue() + (random.nextInt(10) / 10.0);
                                sportRecorder.speedText = new BigDecimal(newSpeed).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
                            } else {
                                sportRecorder.speedText = new BigDecimal(sportRecorder.speed).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
                            }
                            // For rowing, any speed above 18 shows in the label as 18.0 to 18.9,
                            // while speed itself stays uncapped for pacing.
                            if (BaseApplication.getCurrentSportType() != null
                                    && BaseApplication.getCurrentSportType() == SensorSportType.ROWING_MACHINE
                                    && sportRecorder.speed > 18) {
                                sportRecorder.speedText = new BigDecimal(18 + random.nextInt(10) / 10.0).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
                            }
                            // The window shifts only after use, so the zero-speed branches above
                            // see it as it was before this update.
                            speedTwoAgo = speedPrevious;
                            speedPrevious = speedCurrent;
                            speedCurrent = speedLocal;
                            lastAverage = sportRecorder.speed;
                            if (sportRecorder.speed == 0) {
                                Message message = Message.obtain();
                                message.what = 2;
                                sportRecorder.uiHandler.sendMessage(message);
                            }
                            // 按距离、体重和运动类型系数累计卡路里
                            if (BaseApplication.getCurrentSportType() == null) {
                                sportRecorder.calories += distanceThis * sportRecorder.weight * 1.96f / 4200 * 0.366;
                            } else {
                                SensorSportType currentSportType = BaseApplication.getCurrentSportType();
                                if (currentSportType == SensorSportType.ROWING_MACHINE) {
                                    sportRecorder.calories += distanceThis * sportRecorder.weight * 1.96f / 4200 * 0.366 * 2.7;
                                } else if (currentSportType == SensorSportType.ABDOMINAL_WHEEL) {
                                    sportRecorder.calories += distanceThis * sportRecorder.weight * 1.96f / 4200 * 0.366 * 10;
                                } else {
                                    sportRecorder.calories += distanceThis * sportRecorder.weight * 1.96f / 4200 * 0.366;
                                }
                            }
                            if (speedLocal > sportRecorder.maxSpeed) {
                                sportRecorder.maxSpeed = speedLocal;
                            }
                            lastCount = sensorCount;
                        } else {
                            first = false;
                            startCount = sensorCount;
                            lastCount = sensorCount;
                        }
                        break;
                    case 4: // 距离增量
                        // arg1 is divided by 1000 for both distance and speed; for example, 500
                        // adds 0.5 to distance and gives a speedLocal of 1.8.
                        int distance = msg.arg1;
                        // Only the first message overall is skipped here, because first is shared
                        // with count messages; once a count message has arrived, every increment
                        // counts.
                        if (!first) {
                            sportRecorder.distance += (float) distance / 1000;
                            float speedLocal = 3.6f * ((float) distance / 1000);
                            // Uses the same three-value smoothing, label and calorie rules as
                            // count updates, with this increment as the step distance.
                            if (speedLocal == 0) {
                                if (BaseApplication.getCurrentSportType() != null
                                        && BaseApplication.getCurrentSportType() == SensorSportType.ROWING_MACHINE) {
                                    if (speedCurrent == 0) {
                                        if (speedPrevious == 0) {
                                            sportRecorder.speed = speedTwoAgo / 2;
                                        } else {
                                            sportRecorder.speed = speedPrevious;
                                        }
                                    } else {
                                        sportRecorder.speed = speedCurrent;
                                    }
                                } else {
                                    sportRecorder.speed = speedCurrent / 2;
                                }
                            } else {
                                sportRecorder.speed = (speedPrevious + speedCurrent + speedLocal) / 3;
                            }
                            if (lastAverage == sportRecorder.speed && sportRecorder.speed != 0) {
                                Random random = new Random();
                                double newSpeed = new BigDecimal(sportRecorder.speed).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue() + (random.nextInt(10) / 10.0);
                                sportRecorder.speedText = new BigDecimal(newSpeed).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
                            } else {
                                sportRecorder.speedText = new BigDecimal(sportRecorder.speed).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
                            }
                            if (BaseApplication.getCurrentSportType() != null
                                    && BaseApplication.getCurrentSportType() == SensorSportType.ROWING_MACHINE
                                    && sportRecorder.speed > 18) {
                                Random random = new Random();
                                sportRecorder.speedText = new BigDecimal(18 + random.nextInt(10) / 10.0).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
                            }
                            speedTwoAgo = speedPrevious;
                            speedPrevious = speedCurrent;
                            speedCurrent = speedLocal;
                            lastAverage = sportRecorder.speed;
                            if (sportRecorder.speed == 0) {
                                Message message = Message.obtain();
                                message.what = 2;
                                sportRecorder.uiHandler.sendMessage(message);
                            }
                            if (BaseApplication.getCurrentSportType() == null) {
                                sportRecorder.calories += ((float) distance / 1000) * sportRecorder.weight * 1.96f / 4200 * 0.366;
                            } else {
                                SensorSportType currentSportType = BaseApplication.getCurrentSportType();
                                if (currentSportType == SensorSportType.ROWING_MACHINE) {
                                    sportRecorder.calories += ((float) distance / 1000) * sportRecorder.weight * 1.96f / 4200 * 0.366 * 2.7;
                                } else if (currentSportType == SensorSportType.ABDOMINAL_WHEEL) {
                                    sportRecorder.calories += ((float) distance / 1000) * sportRecorder.weight * 1.96f / 4200 * 0.366 * 10;
                                } else {
                                    sportRecorder.calories += ((float) distance / 1000) * sportRecorder.weight * 1.96f / 4200 * 0.366;
                                }
                            }

                            if (speedLocal > sportRecorder.maxSpeed) {
                                sportRecorder.maxSpeed = speedLocal;
                            }
                        } else {
                            first = false;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Only stores settings; nothing is sent to the services until start(). Both handlers are bound
     * to the calling thread's Looper, so their updates run on that thread.
     */
    public SportRecorder(int weight, int height, float reportRate, float strideFactor,
                         String fileName, Context context) {
        this.weight = weight;
        this.height = height;
        this.reportRate = reportRate;
        this.strideFactor = strideFactor;
        this.fileName = fileName;
        this.context = context;

        bandMessenger = new Messenger(new BandHandler(this));
        sensorMessenger = new Messenger(new SensorHandler(this));

        deviceManager = BindServiceHelper.getInstance();
    }

    public float getDistance() {
        return distance;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public float getCalories() {
        return calories;
    }

    public String getSportMode() {
        return sportMode;
    }

    /**
     * Does nothing when FileUtil.getExternalDir returns null. sportMode becomes "all" when both
     * services run and "sensor" or "band" when one does. When neither runs, sportMode keeps its
     * previous value and playback still starts.
     */
    public void start(Surface surface, Handler uiHandler) {
        if (FileUtil.getExternalDir(context) != null) {
            if (deviceManager.isSensorServiceRunning()) {
                try {
                    Message message = Message.obtain();
                    message.what = 7;
                    // Message 7 carries sensorMessenger as replyTo, so sensor replies reach
                    // SensorHandler.
                    message.replyTo = sensorMessenger;
                    deviceManager.getSensorMessenger().send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (deviceManager.isAnyBandServiceRunning()) {
                    sportMode = "all";
                    try {
                        Message message = Message.obtain();
                        // Messages -1 and 17 both carry bandMessenger as replyTo, so the band
                        // service's replies come back to BandHandler.
                        message.what = -1;
                        message.replyTo = bandMessenger;
                        deviceManager.getConnectedBandMessenger().send(message);
                        Message msg = Message.obtain();
                        msg.what = 17;
                        msg.replyTo = bandMessenger;
                        deviceManager.getConnectedBandMessenger().send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    sportMode = "sensor";
                }
            } else if (deviceManager.isAnyBandServiceRunning()) {
                sportMode = "band";
                try {
                    Message message = Message.obtain();
                    message.what = -1;
                    message.replyTo = bandMessenger;
                    deviceManager.getConnectedBandMessenger().send(message);
                    // In band-only mode, messages 7 and 17 go to the band service without replyTo;
                    // only -1 registers bandMessenger.
                    Message msg3 = Message.obtain();
                    msg3.what = 7;
                    deviceManager.getConnectedBandMessenger().send(msg3);
                    Message msg2 = Message.obtain();
                    msg2.what = 17;
                    deviceManager.getConnectedBandMessenger().send(msg2);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Cleared before the new decoder starts, so a restart after stop() is not seen as
            // ending.
            stopped = false;
            this.uiHandler = uiHandler;
            // 添加.mp4扩展名
            File file = new File(FileUtil.getStorageDir(context) + "twoScene/" + fileName.substring(0, fileName.length() - 4));
            if (file.renameTo(new File(FileUtil.getStorageDir(context) + "twoScene/", fileName))) {
                Log.i("Video", "Add .mp4 to video file " + fileName + " has success");
            } else {
                Log.w("Video", "Add .mp4 to video file " + fileName + " fail!");
            }
            // It takes over from the decoder before.
            synchronized (this) {
                current = new VideoDecoder(surface, current);
                current.start();
            }
        }
    }

    /**
     * Only sets the flag, without waiting for the decoder. At its next ending() check, the decoder
     * queues its sample with end-of-stream, leaves its loop and releases the codec. Stop messages
     * go only to services whose messenger is non-null.
     */
    public void stop() {
        stopped = true;
        // 去掉.mp4扩展名
        File file = new File(FileUtil.getStorageDir(context) + "twoScene/" + fileName);
        if (file.renameTo(new File(FileUtil.getStorageDir(context) + "twoScene/", fileName.substring(0, fileName.length() - 4)))) {
            Log.i("Video", "Remove .mp4 to video file " + fileName + " has success");
        } else {
            Log.w("Video", "Remove .mp4 to video file " + fileName + " fail!");
        }
        if (deviceManager.getSensorMessenger() != null) {
            try {
                Message message = Message.obtain();
                message.what = 8;
                deviceManager.getSensorMessenger().send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (deviceManager.getConnectedBandMessenger() != null) {
            try {
                Message message = Message.obtain();
                message.what = 8;
                deviceManager.getConnectedBandMessenger().send(message);
                Message msg = Message.obtain();
                msg.what = 18;
                deviceManager.getConnectedBandMessenger().send(msg);
                Message msg2 = Message.obtain();
                msg2.what = -2;
                msg2.replyTo = bandMessenger;
                deviceManager.getConnectedBandMessenger().send(msg2);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One playback pass over the video file. It joins its predecessor before opening the codec
     * and, after reaching the end of the file, starts a successor on the same surface.
     */
    private class VideoDecoder extends Thread {
        private Surface surface;
        private Thread previous;

        private VideoDecoder(Surface surface, Thread previous) {
            this.surface = surface;
            this.previous = previous;
        }

        /** The pass ends on stop, or once a newer decoder has taken over. */
        private boolean ending() {
            return stopped || current != this;
        }

        @Override
        public void run() {
            // The surface takes one decoder at a time: the one before this releases its own first.
            try {
                // An interrupt while waiting abandons the pass without touching the surface and
                // without sending message 4.
                if (previous != null)
                    previous.join();
                // Dropping the reference once joined lets the finished thread be collected while
                // this pass keeps running.
                previous = null;
            } catch (InterruptedException e) {
                return;
            }
            MediaExtractor mediaExtractor = new MediaExtractor();
            MediaCodec mediaCodec = null;
            boolean ended = false;  // the pass has played the file to its end
            try {
                mediaExtractor.setDataSource(FileUtil.getExternalDir(context) + "twoScene/" + fileName);
                MediaFormat mediaFormat = null;
                int trackIndex;
                for (trackIndex = 0; trackIndex < mediaExtractor.getTrackCount(); trackIndex++) {
                    mediaFormat = mediaExtractor.getTrackFormat(trackIndex);
                    String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith("video")) {
                        break;
                    }
                }
                // 没有视频轨道时选择第一条轨道
                if (trackIndex >= mediaExtractor.getTrackCount()) {
                    trackIndex = 0;
                }
                // mediaFormat is null only when the file has no tracks. Then nothing plays, and
                // the finally block only releases the extractor and sends message 4.
                if (mediaFormat != null) {
                    Log.i("Video", "The format is " + mediaFormat.toString());

                    mediaExtractor.selectTrack(trackIndex);

                    // The decoder is always an H.264 (AVC) decoder, configured with the selected
                    // track's format and rendering to surface.
                    mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    mediaCodec.configure(mediaFormat, surface, null, 0);
                    mediaCodec.start();

                    // count holds frames rendered. totalTime sums only the delays slept after
                    // rendered frames, so reports follow those delays rather than wall-clock time.
                    int count = 0;
                    int time = 0;
                    int totalTime = 0;
                    int lastTotalTime = 0;
                    do {
                        // 速度为0时等待，直到有速度或已停止
                        while (true) {
                            if (speed != 0) {
                                // Speed 10 with strideFactor 2 gives 1000 / 20 = 50 ms per frame.
                                // Once stopped or taken over, 20 stands in for speed.
                                time = (int) (1000 / (speed * strideFactor));
                                break;
                            }
                            if (ending()) {
                                // A speed above 1000 / strideFactor makes the int cast give 0 ms,
                                // so frames then render as fast as the decoder delivers them.
                                time = (int) (1000 / (20 * strideFactor));
                                break;
                            }
                        }

                        ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
                        // A timeout of -1 blocks until the codec frees an input buffer.
                        int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        int size = mediaExtractor.readSampleData(inputBuffer, 0);
                        // A negative size means the extractor has no more samples, and only that
                        // case marks the pass as ended.
                        if (size >= 0) {
                            // An empty sample is queued and passed like any other, so its input
                            // buffer returns to the decoder.
                            if (size == 0) {
                                Log.w("Video", "The read count from extractor is zero!");
                            }
                            // When ending, this sample is queued with end-of-stream and becomes
                            // the last input. The output check below is then skipped, and the loop
                            // breaks.
                            if (ending()) {
                                Log.i("Video", "Decode the last frame");
                                mediaCodec.queueInputBuffer(inputBufferIndex, 0, size, mediaExtractor.getSampleTime(),
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            } else {
                                mediaCodec.queueInputBuffer(inputBufferIndex, 0, size, mediaExtractor.getSampleTime(), 0);
                            }
                        } else {
                            Log.w("Video", "The read count from extractor is " + size);
                            ended = true;
                            break;
                        }
                        mediaExtractor.advance();

                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

                        if (!ending()) {
                            // Waits at most 35 microseconds for a decoded frame; if none is ready,
                            // the loop feeds another sample, so output can fall several samples
                            // behind input.
                            int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 35);
                            switch (outputBufferIndex) {
                                case MediaCodec.INFO_TRY_AGAIN_LATER:
                                    Log.w("Video", "dequeueOutputBuffer() time out!");
                                    break;
                                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                    Log.w("Video", "Info output format changed! The format is "
                                            + mediaCodec.getOutputFormat());
                                    break;
                                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                    Log.d("Video", "Info output buffers changed");
                                    break;
                                default:
                                    // Passing true renders the frame to the surface. Only a
                                    // rendered frame is followed by the sleep, so each delay
                                    // applies to a displayed frame.
                                    mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
                                    count++;
                                    try {
                                        sleep(time);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // 只有渲染了一帧才累计时间并按频率上报
                                    totalTime += time;
                                    // With reportRate 2, the threshold is 500 ms; at 50 ms per
                                    // frame, a WorkoutStats report is sent every 10 rendered
                                    // frames.
                                    if (totalTime - lastTotalTime >= (int) (1000 / reportRate)) {
                                        WorkoutStats workoutStats = new WorkoutStats();
                                        workoutStats.setFrameCount(count);
                                        workoutStats.setHeartRate(heartRate);
                                        workoutStats.setDistanceMeters(distance);
                                        workoutStats.setSpeedText(speedText);
                                        workoutStats.setCalories(calories);
                                        Message message = Message.obtain();
                                        message.what = 3;
                                        message.obj = workoutStats;
                                        uiHandler.sendMessage(message);
                                        lastTotalTime = totalTime;
                                    }
                                    break;
                            }
                        }

                        if (ending()) {

                            break;
                        }
                    } while (true);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs for every pass that got past the join: the extractor is always released,
                // and the codec only if it was created.
                mediaExtractor.release();
                Log.i("Video", "The media extractor has release");
                if (mediaCodec != null) {
                    mediaCodec.stop();
                    mediaCodec.release();
                    Log.i("Video", "The mediaCodec has release");
                }
                // Message 4 is sent after each such pass, whether it ended, stopped, was replaced
                // or failed with an IOException, so a looping video sends one per loop.
                Message message = Message.obtain();
                message.what = 4;
                uiHandler.sendMessage(message);
                // Only a pass that played the file to its end starts the next, unless stopped or
                // taken over.
                synchronized (SportRecorder.this) {
                    if (ended && !ending()) {
                        // 继续下一个
                        current = new VideoDecoder(surface, this);
                        current.start();
                    }
                }
            }
        }
    }
}
