/*
 * In debug builds, sends each message to logcat at info level and appends it as one line to
 * SDKLogs.txt in the external storage root, prefixed with the current date and time. Release
 * builds do nothing.
 */
package com.obmeren.sdk.bscanner.utils;

import android.os.Environment;
import android.util.Log;

import com.obmeren.sdk.BuildConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class LogUtils {
    public static void LOGI(String tag, String message) {
        if (BuildConfig.DEBUG) {
            addToFile(tag, tag + " " +message);
        }
    }

    /**
     * Identical to LOGI, so errors also go out at info level and to the same file.
     */
    public static void LOGE(String tag, String message) {
        if (BuildConfig.DEBUG) {
            addToFile(tag, tag + " " +message);
        }
    }

    /**
     * message already begins with tag, so logcat shows the tag twice. The file is created when
     * missing and opened in append mode on each call, and an IOException is only printed, so that
     * line is lost.
     */
    private static void addToFile(String tag, String message) {
        Log.i(tag, message);
        FileWriter fw = null;
        BufferedWriter bw = null;
        try {
            File root = Environment.getExternalStorageDirectory();
            File file = new File(root, "SDKLogs.txt");
            if (!file.exists()) {
                file.createNewFile();
            }
            fw = new FileWriter(file.getAbsoluteFile(), true);
            bw = new BufferedWriter(fw);
            bw.write(getDate() + " " + message);
            bw.write("\n");

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }

                if (fw != null) {
                    fw.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    private static String getDate(){
        return DateFormat.getDateTimeInstance().format(new Date());
    }
}
