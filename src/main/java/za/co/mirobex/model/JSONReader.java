/*
 * Fetches text over HTTP in two ways. readJSONFeed returns the body of a successful reply, or an
 * empty string otherwise. readJSONFeedForClockings reads the body whether or not the reply
 * succeeded, and wraps the status code and body in a ClockingResponse serialised by Gson, so
 * callers can inspect failures as well. Both methods block on network I/O and must run off
 * Android's main thread, as Inbox's AsyncTask does.
 */
package za.co.mirobex.model;

import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import za.co.mirobex.peopledroid.Constant.LogCatTag;

public class JSONReader {

    public String readJSONFeed(String pURL) {
        StringBuilder stringBuilder = new StringBuilder();

        try {
            URL url = new URL(pURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("GET");

            // getResponseCode sends the request; a non-200 reply leaves the builder empty, so the
            // caller gets an empty string.
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line;

                // readLine drops line terminators, so a multi-line body comes back joined into one
                // line, which does not affect JSON parsing.
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                inputStream.close();
                inputStreamReader.close();
                reader.close();
            }

            urlConnection.disconnect();
        } catch (Exception e) {
            // Any failure, such as a malformed URL or no network, is only logged, and whatever was
            // read before it is returned.
            Log.d("readJSONFeed", String.valueOf(e.getLocalizedMessage()));
        }

        return stringBuilder.toString();
    }

    public String readJSONFeedForClockings(String pURL) {
        StringBuilder stringBuilder = new StringBuilder();
        HttpURLConnection urlConnection;
        try {
            URL url = new URL(pURL);
            urlConnection = (HttpURLConnection) url.openConnection();

            // No request method is set, so HttpURLConnection's default GET is used.
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line;

                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                inputStream.close();
                inputStreamReader.close();
                reader.close();
                // Both branches return the same shape, so callers decode one ClockingResponse and
                // branch on its code.
                ClockingResponse clockingResponse = new ClockingResponse();
                clockingResponse.code = responseCode;
                clockingResponse.response = stringBuilder.toString();
                Gson gson = new Gson();
                urlConnection.disconnect();
                return gson.toJson(clockingResponse, ClockingResponse.class);
            }


            // For a non-200 reply the body comes from the error stream; if the server sent none,
            // getErrorStream returns null, reading then throws, and the catch below leads to an
            // empty string.
            InputStream inputStream = new BufferedInputStream(urlConnection.getErrorStream());
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line;

            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }

            inputStream.close();
            inputStreamReader.close();
            reader.close();
             ClockingResponse clockingResponse = new ClockingResponse();
                clockingResponse.code = responseCode;
                clockingResponse.response = stringBuilder.toString();
                Gson gson = new Gson();
            urlConnection.disconnect();

            return gson.toJson(clockingResponse, ClockingResponse.class);

        } catch (Exception e) {
            Log.e(LogCatTag.CLOCKING_TAG, "Failed to apply clocking to database", e);
        }

        // Reached only after an exception, so an empty string means the request or the reading
        // failed.
        return "";
    }
}
