/*
 * Sends a provider name and text as a JSON POST to a fixed endpoint and returns the trimmed
 * "reply" field of the JSON answer. Each failure (a status other than 200, an oversized or empty
 * reply, or malformed JSON) reaches the caller as IOException, and the connection is disconnected
 * in finally.
 */
package uk.co.cyvovel.auto.ai;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class PharoahAutoAiClient {

    private static final String ENDPOINT = "https://voice-service.example/voice";

    /**
     * Blocks the caller for up to 5 s while connecting and up to 12 s per read stall.
     */
    public String askBlocking(final String provider, final String text) throws IOException {
        HttpURLConnection connection = null;
        try {
            final byte[] requestBytes = new JSONObject()
                    .put("provider", provider)
                    .put("text", text)
                    .toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(12000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The length passed here is the UTF-8 byte count, not the character count, and it must
            // match exactly what is written below.
            connection.setFixedLengthStreamingMode(requestBytes.length);

            try (OutputStream output = connection.getOutputStream()) {
                output.write(requestBytes);
            }

            final int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("AI unavailable: " + status);
            }
            final StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                    // Lines are joined without separators, which JSON tolerates, and the size
                    // check after each line stops reading once more than 32000 characters arrive.
                    if (body.length() > 32000) throw new IOException("Reply too large");
                }
            }
            // A missing or blank "reply" becomes "" and is rejected on the next line.
            final String reply = new JSONObject(body.toString()).optString("reply", "").trim();
            if (reply.isEmpty()) throw new IOException("No AI reply");
            return reply;
        } catch (JSONException error) {
            throw new IOException("Invalid AI reply", error);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
