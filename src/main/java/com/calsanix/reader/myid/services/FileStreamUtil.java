package com.calsanix.reader.myid.services;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the small sysfs switch files. A failed read answers an empty string, so
 * callers testing it with contains see neither "0" nor "1".
 */
class FileStreamUtil {
    private static final String TAG = "MyID_FileStreamUtil";

    static String readFile(String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[64];
            int len = in.read(buffer);
            return len > 0 ? new String(buffer, 0, len, StandardCharsets.US_ASCII) : "";
        } catch (IOException e) {
            Log.w(TAG, "Read " + path + ": " + e.getMessage());
            return "";
        }
    }

    static void writeFile(String path, String value) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(value.getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            Log.w(TAG, "Write " + path + ": " + e.getMessage());
        }
    }
}
