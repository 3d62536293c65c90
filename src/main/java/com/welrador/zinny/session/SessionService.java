package com.welrador.zinny.session;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.server.ServerRequest;
import com.welrador.zinny.server.ServerResult;
import com.welrador.zinny.util.MutexLock;
import com.welrador.zinny.util.json.JSONObject;
import com.welrador.zinny.util.json.JSONValue;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The player's session with the platform over a WebSocket: each request is a JSON message
 * {"id", "uri", "header", "body"} answered by {"id", "code", "description", "content"} within the
 * session timeout. A heartbeat keeps the session alive.
 */
public final class SessionService {

    private static final String TAG = "SessionService";

    /**
     * Ids only grow, so two requests waiting at the same time never share an id.
     */
    private static final AtomicLong requestIds = new AtomicLong();

    /**
     * volatile because requestSession is not synchronized and must see the client that open set or
     * close cleared.
     */
    private static volatile Client client;
    /**
     * Wait for each session reply, 10 000 ms until open sets another value; open changes it before
     * connecting, even when the connection then fails.
     */
    private static volatile long timeout = 10 * 1000L;
    /**
     * Read and written only inside the synchronized open and close.
     */
    private static ScheduledExecutorService heartbeat;

    private SessionService() {
    }

    /** Connects to the session server and opens the session of the access token. */
    public static synchronized ServerResult open(String url, String accessToken, long timeoutMillis, long heartbeatInterval) {
        // Any earlier connection and heartbeat go first, so reopening never leaves two heartbeats
        // running.
        close();
        timeout = timeoutMillis;
        try {
            Client newClient = new Client(new URI(url));
            // 0 turns off the WebSocket library's own lost-connection ping, which leaves liveness
            // to the heartbeat below.
            newClient.setConnectionLostTimeout(0);
            // connectBlocking waits up to timeoutMillis for the handshake; on false the client
            // field stays null.
            if (!newClient.connectBlocking(timeoutMillis, TimeUnit.MILLISECONDS)) {
                return new ServerResult(1001, "session server is not reachable: " + url, null);
            }
            // The client is published only after the connection is open, so requestSession never
            // sends on a socket that has not finished connecting.
            client = newClient;
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            return new ServerResult(1001, e.toString(), null);
        }

        ServerRequest request = new ServerRequest("session://v2/open");
        request.putBody("accessToken", accessToken);
        // This runs while open still holds the class lock; requestSession does not take that lock,
        // so the call does not deadlock.
        ServerResult result = requestSession(request);
        if (!result.isSuccess()) {
            // A refused open drops the connection again, leaving isOpen false.
            close();
            return result;
        }

        heartbeat = Executors.newSingleThreadScheduledExecutor();
        // The first beat comes heartbeatInterval ms after a successful open; a failing beat is
        // only logged and does not close the session.
        heartbeat.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                ServerResult beat = requestSession(new ServerRequest("session://v2/heartbeat"));
                NZLog.v(TAG, "heartbeat: " + beat);
            }
        }, heartbeatInterval, heartbeatInterval, TimeUnit.MILLISECONDS);
        return result;
    }

    /** Closes the session and stops its heartbeat. */
    public static synchronized void close() {
        if (heartbeat != null) {
            // shutdownNow interrupts a beat that is waiting for its reply; MutexLock then returns
            // false and that beat ends with 4001.
            heartbeat.shutdownNow();
            heartbeat = null;
        }
        if (client != null) {
            // Closing the client leads to onClose, which releases any request still waiting on it
            // with 1001.
            client.close();
            client = null;
        }
    }

    public static boolean isOpen() {
        // A single read of the volatile field, so the null check and isOpen test the same object
        // even if close runs in between.
        Client current = client;
        return current != null && current.isOpen();
    }

    /** Sends the request over the open session and waits for its reply within the timeout. */
    public static ServerResult requestSession(ServerRequest request) {
        NZLog.d(TAG, "requestSession: " + request);
        // The reply is awaited on this connection even if open replaces the client meanwhile.
        Client current = client;
        if (current == null || !current.isOpen()) {
            return new ServerResult(3002, "session is not open", null);
        }
        long id = requestIds.incrementAndGet();
        MutexLock<ServerResult> lock = MutexLock.createLock();
        // The lock is registered before sending, so a reply that arrives at once still finds its
        // waiter.
        current.pending.put(id, lock);
        try {
            JSONObject message = new JSONObject();
            message.put("id", id);
            message.put("uri", request.getUri());
            message.put("header", request.getHeader());
            message.put("body", request.getBody());
            current.send(message.toJSONString());
            // A reply that never comes gives 4001 after timeout ms; an interrupt while waiting
            // also returns false and gives the same 4001.
            if (!lock.lock(timeout)) {
                return new ServerResult(4001, "session request timed out: " + request.getUri(), null);
            }
            return lock.getContent();
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            return new ServerResult(1001, e.toString(), null);
        } finally {
            // Always removed, so a late reply to a timed-out id finds no lock and is dropped.
            current.pending.remove(id);
        }
    }

    /**
     * Each Client has its own pending map, so closing one connection releases only the requests
     * sent over it.
     */
    private static class Client extends WebSocketClient {

        /** The requests of this connection that wait for their reply. */
        final Map<Long, MutexLock<ServerResult>> pending = new ConcurrentHashMap<Long, MutexLock<ServerResult>>();

        Client(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            NZLog.d(TAG, "onOpen: " + getURI());
        }

        @Override
        public void onMessage(String message) {
            try {
                JSONObject reply = (JSONObject) JSONValue.parse(message);
                // A message that is not an object or has no numeric id throws and is only logged;
                // its waiter then runs into the timeout.
                MutexLock<ServerResult> lock = pending.get(((Number) reply.get("id")).longValue());
                if (lock != null) {
                    // Content is set before unlock, so the woken waiter reads the result and never
                    // null.
                    lock.setContent(ServerResult.fromJSON(reply));
                    lock.unlock();
                }
            } catch (Exception e) {
                NZLog.e(TAG, e.toString(), e);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            NZLog.d(TAG, "onClose: " + code + " : " + reason);
            // Every request still waiting on this connection is woken at once with 1001 instead of
            // waiting out its timeout.
            for (MutexLock<ServerResult> lock : pending.values()) {
                lock.setContent(new ServerResult(1001, "session closed: " + reason, null));
                lock.unlock();
            }
        }

        @Override
        public void onError(Exception e) {
            NZLog.e(TAG, e.toString(), e);
        }
    }
}
