/*
 * Reads a whole file into a String, copying it through a 4 KB buffer.
 */
package com.quadavan.privilege.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    /**
     * The file's text in the given charset, or "" when it cannot be read.
     */
    public static String readString(String path, String charset) {
        // try-with-resources closes the stream on both success and error.
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // An unknown charset name throws UnsupportedEncodingException, which is an
            // IOException, so it also yields "".
            return out.toString(charset);
        } catch (IOException e) {
            return "";
        }
    }
}
