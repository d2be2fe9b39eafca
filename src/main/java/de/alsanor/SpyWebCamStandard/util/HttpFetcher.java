/*
 * Performs one HTTP request, sending a referer and a versioned user agent. It sends a POST when
 * postData is non-null and otherwise a GET. It returns the response body, or "ERROR: " followed by
 * the exception message for any failure.
 */
package de.alsanor.SpyWebCamStandard.util;

import de.alsanor.SpyWebCamStandard.SpyWebCam;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

public class HttpFetcher {

    boolean running = false;

    public HttpFetcher() {

    }

    public String request(String urlString, String postData) {
        try {

            URL url = new URL(urlString);

            URLConnection con = url.openConnection();

            con.setRequestProperty("REFERER", "http://www.lumivex.example");
            con.setRequestProperty("USER-AGENT", "SpyWebCam for Android "
                    + SpyWebCam.versionName);

            OutputStreamWriter out = null;
            // Enabling output turns the request into a POST.
            if (postData != null) {
                con.setDoOutput(true);
                out = new OutputStreamWriter(con.getOutputStream());
                out.write(postData);
                out.flush();
            }

            // Getting the input stream sends the request and waits for the response; 50000 is the
            // reader's buffer size in characters.
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    con.getInputStream()), 50000);

            StringBuilder data = new StringBuilder();
            String line;
            // readLine strips line terminators and '\n' is appended again, so every line,
            // including the last, ends in a single LF.
            while ((line = in.readLine()) != null) {
                data.append(line);
                data.append('\n');
            }

            if (out != null)
                out.close();
            in.close();

            return data.toString();
        } catch (final Exception e) {
            e.printStackTrace();
            return "ERROR: " + e.getMessage();
        }
    }

}
