/*
 * Thin static wrappers over Android Log, plus an optional append-only log file in a hidden folder
 * on external storage, named after the current day. initialize opens the writer that
 * writeToLogFlie uses, so it has to run first; PriceApplication calls it only when writeToFile is
 * true.
 */
package com.ua.landador;

import android.content.Context;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Debug {

    static File logFile;
    static FileWriter writer;
    final static boolean writeToFile = false;

    public static void initialize(Context context) {
        logFile = constructDebugFile(context);
        try {
            // Opening in append mode keeps earlier entries from the same day; if opening fails,
            // the error is logged and writer keeps its previous value.
            writer = new FileWriter(logFile, true);
        } catch (IOException e) {
            Log.e(PriceApplication.TAG, "Couldn't open log file: ", e);
        }
    }

    private static File constructDebugFile(Context context) {
        // The "dd-MM-yy" pattern gives one file per calendar day, so every initialize on the same
        // date reuses the same file.
        String date = DateFormat.format("dd-MM-yy",
                System.currentTimeMillis()).toString();
        String parentDirPath = String.format("%s/.beNaughty",
                Environment.getExternalStorageDirectory());
        File parentDir = new File(parentDirPath);
        if (!parentDir.exists()) {
            try {
                parentDir.mkdir();
            } catch (Exception e) {
                Log.e(PriceApplication.TAG, "Couldn't create parent dir: ", e);
            }
        }
        String path = String.format("%s/%s.log", parentDir, date);
        return new File(path);
    }

    public static void logD(String TAG, String message) {
        Log.d(TAG, message);
    }

    public static void writeToLogFlie(String TAG, String message) {
        try {
            writer.append(String.format("%s> %s\n", TAG, message));
            // Flushing after each entry pushes it to the file at once.
            writer.flush();
        } catch (IOException e) {
            Log.e(TAG, "Couldn't writer to file", e);
        }
    }

    public static void logI(String TAG, String message) {
        Log.i(TAG, message);
    }

    public static void logW(String TAG, String message) {
        Log.w(TAG, message);
    }

    public static void logE(String TAG, String message) {
        logE(TAG, message, null);
    }

    public static void logE(String TAG, String message, Throwable e) {
        Log.e(TAG, message, e);
    }

}
