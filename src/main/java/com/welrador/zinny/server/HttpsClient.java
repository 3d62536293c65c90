/*
 * Builds a JSON message {"header", "body"} from a ServerRequest, POSTs it to the given URL and
 * turns the reply into a ServerResult without ever throwing to the caller. Input and output
 * failures become code 1001, and anything else becomes 4001: an unparsable reply, a reply that is
 * not an object, or a field of the wrong type. A well-formed object reply is read by
 * ServerResult.fromJSON. The request's URI is not sent; only the url argument decides where the
 * message goes, and the connection is always disconnected in the finally block.
 */
package com.welrador.zinny.server;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.util.json.JSONObject;
import com.welrador.zinny.util.json.JSONValue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a ServerRequest's header and body as JSON to a server address and reads its reply.
 */
public final class HttpsClient {

    private static final String TAG = "HttpsClient";

    private HttpsClient() {
    }

    /** A network failure is 1001; a reply that is not the platform's JSON is 4001. */
    public static ServerResult post(String url, ServerRequest request, long timeoutMillis) {
        HttpURLConnection connection = null;
        try {
            JSONObject message = new JSONObject();
            message.put("header", request.getHeader());
            message.put("body", request.getBody());
            byte[] data = message.toJSONString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(url).openConnection();
            // Each limit applies on its own, to connecting and to each read, so the whole call can
            // take longer than timeoutMillis.
            connection.setConnectTimeout((int) timeoutMillis);
            connection.setReadTimeout((int) timeoutMillis);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();

            int status = connection.getResponseCode();
            // Replies with status 400 or above are still read, from the error stream, so a JSON
            // result sent with an error status still reaches fromJSON; getErrorStream can return
            // null, which leaves the buffer empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (in != null) {
                byte[] chunk = new byte[4096];
                // read returns -1 at the end of the stream and never 0 with a 4096-byte chunk, so
                // the loop ends only at the end of the reply.
                for (int n; (n = in.read(chunk)) > 0; ) {
                    buffer.write(chunk, 0, n);
                }
                in.close();
            }
            // Bytes are decoded only after the whole body is read, so a multi-byte UTF-8 character
            // split across chunks stays intact; JSONValue builds this package's JSONObject, which
            // the instanceof check below relies on.
            Object reply = JSONValue.parse(buffer.toString("UTF-8"));
            if (!(reply instanceof JSONObject)) {
                return new ServerResult(4001, "unexpected reply from " + url + ": HTTP " + status, null);
            }
            return ServerResult.fromJSON((JSONObject) reply);
        } catch (java.io.IOException e) {
            NZLog.e(TAG, e.toString(), e);
            // Connection, timeout and stream failures are IOException subclasses and land here as
            // 1001; this catch must stay before the general one.
            return new ServerResult(1001, e.toString(), null);
        } catch (Exception e) {
            // A ParseException from JSONValue or a ClassCastException from fromJSON lands here as
            // 4001, the same code as a reply that is not an object.
            NZLog.e(TAG, e.toString(), e);
            return new ServerResult(4001, e.toString(), null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
