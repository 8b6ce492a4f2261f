/*
 * Builds the paths where the app keeps downloaded files, and removes files or whole directory
 * trees. getExternalDir gives a slash-terminated app directory on external storage, or null when
 * that storage is not mounted. The scene helpers append their subdirectory to that path.
 * getStorageDir falls back to the internal files directory instead of returning null.
 */
package com.quasanor.VRSportTV.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class FileUtil {

    /**
     * Returns null when external storage is unavailable; the returned file need not exist.
     */
    public static File getSceneFile(Context context, String sceneFileName) {
        return FileUtil.getExternalDir(context) == null ? null :
                new File(FileUtil.getExternalDir(context) + "vrScene/", sceneFileName);
    }

    public static File getTwoSceneFile(Context context, String sceneFileName) {
        return FileUtil.getExternalDir(context) == null ? null :
                new File(FileUtil.getExternalDir(context) + "twoScene/", sceneFileName);
    }

    public static String getExternalDir(Context context) {
        String path = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Ends with a slash so callers can add subdirectories by concatenation. If the
            // directory cannot be made, the storage root is returned instead.
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.quasanor.VRSport/";
            File file = new File(path);
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    Log.w("FileUtil", "Create file directory fail!");
                    path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                }
            }
        }
        return path;
    }

    public static String getStorageDir(Context context) {
        String path;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.quasanor.VRSport/";
            File file = new File(path);
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    Log.w("FileUtil", "Create file directory fail!");
                    path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                }
            }
        } else {
            // Internal files directory, with a trailing slash to match the external form.
            path = context.getFilesDir().getAbsolutePath() + "/";
        }
        return path;
    }

    public static void deleteRecursively(File file) {
        if (file.exists()){
            // Children are deleted first because File.delete fails on a non-empty directory.
            // listFiles returns null on an I/O error, and then only the file itself is tried.
            File[] subFiles = file.isDirectory() ? file.listFiles() : null;
            if (subFiles != null)
                for (File subFile : subFiles)
                    deleteRecursively(subFile);
            if (file.delete())
                Log.i("FileUtil", "File has success delete");
            else
                Log.w("FileUtil", "File delete fail!");
        }
    }
}
