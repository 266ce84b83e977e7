/*
 * Fetches a URL with a plain GET and returns the body as text, or null on any I/O error.
 */
package com.selnetro.android.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a page of JSON over HTTP.
 */
public class JsonDownloader {

    /**
     * The page's text, or null when it can't be read.
     */
    public String download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The body is always decoded as UTF-8, whatever charset the server names. A status of
            // 400 or above makes getInputStream throw, which lands in the catch.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, the last included, ends with '\n', so CRLF bodies come back with
                // bare newlines.
                text.append(line).append('\n');
            }
            reader.close();
            return text.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on both the success and the error path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
