package com.norlavik.service.rest;

import android.os.Handler;
import android.os.Looper;

import com.norlavik.library.DebugSettings;
import com.norlavik.service.ClientSession;
import com.norlavik.service.Worker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.http.client.HttpResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the service's requests to the server. The server is
 * {@code <rest.urlprefix><rest.urlpath><request path>} from the debug settings, with the defaults
 * below where a setting is absent. Every request carries the client's licence key in the
 * {@code X-License-Key} header, and the {@code credentials.apikey} setting, if set, in
 * {@code X-Api-Key}. An answer outside 2xx (and outside what the request accepts itself) is an
 * {@link HttpResponseException} with its status.
 */
public class RestClient {

    private static final Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    static final String defaultUrl = "https://api.vendor.example";

    static final String defaultPath = "/api/v1";

    private static final int connectTimeout = 15000;
    private static final int readTimeout = 30000;

    static final Charset utf8 = Charset.forName("UTF-8");

    /**
     * One kind of request: where it goes, what it sends and how its answer is read.
     */
    public abstract static class Request<T> {

        /**
         * Receives the outcome of an asynchronous request.
         */
        public interface ResultListener<T> {
            void onError(Exception ex);

            void onResult(T result);
        }

        final ResultListener<T> listener;

        protected Request(ResultListener<T> listener) {
            this.listener = listener;
        }

        /**
         * @return the path and query below the server's base path, e.g. "/license"
         */
        protected abstract String getPath();

        protected String getMethod() {
            return "GET";
        }

        /**
         * @return the JSON body to send, null for none
         */
        protected String getBody() {
            return null;
        }

        /**
         * Sets further headers before the request is sent.
         */
        protected void prepare(HttpURLConnection connection) {
        }

        /**
         * @return whether an answer with this status is read by {@link #parse}
         */
        protected boolean accepts(int status) {
            return status / 100 == 2;
        }

        /**
         * Reads an accepted answer.
         */
        protected abstract T parse(HttpURLConnection connection) throws IOException;
    }

    /**
     * Runs the request on the service's executor. Its listener is called on the looper of the
     * calling thread if it has one, else on the executor thread.
     */
    public <T> void request(final ClientSession client, final Request<T> request) {
        Looper looper = Looper.myLooper();
        final Handler handler = looper != null ? new Handler(looper) : null;
        Worker.executor.submit(new Runnable() {
            @Override
            public void run() {
                T result = null;
                Exception error = null;
                try {
                    HttpURLConnection connection = execute(client, request);
                    try {
                        result = request.parse(connection);
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    logger.debug("request " + request.getPath() + " failed: " + e);
                    error = e;
                }
                deliver(handler, request.listener, result, error);
            }
        });
    }

    private static <T> void deliver(Handler handler, final Request.ResultListener<T> listener, final T result,
                                    final Exception error) {
        if (listener == null) {
            return;
        }
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onError(error);
                } else {
                    listener.onResult(result);
                }
            }
        };
        if (handler != null) {
            handler.post(delivery);
        } else {
            delivery.run();
        }
    }

    /**
     * Sends the request on the calling thread.
     *
     * @return the body of the answer
     */
    public String send(ClientSession client, Request<?> request) throws IOException {
        HttpURLConnection connection = execute(client, request);
        try {
            return readBody(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Opens the connection, sends the request and checks the status.
     */
    HttpURLConnection execute(ClientSession client, Request<?> request) throws IOException {
        String base = DebugSettings.getServerUrl();
        if (base == null) {
            base = defaultUrl;
        }
        URL url = new URL(base + DebugSettings.getServerPath(defaultPath) + request.getPath());
        logger.debug(request.getMethod() + " " + url);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestMethod(request.getMethod());
        connection.setRequestProperty("Accept", "application/json");
        if (client != null && client.licenseKey != null) {
            connection.setRequestProperty("X-License-Key", client.licenseKey);
        }
        String apiKey = DebugSettings.getApiKey();
        if (apiKey != null) {
            connection.setRequestProperty("X-Api-Key", apiKey);
        }
        request.prepare(connection);

        String body = request.getBody();
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.getBytes(utf8));
            } finally {
                out.close();
            }
        }

        int status = connection.getResponseCode();
        if (!request.accepts(status)) {
            String message = connection.getResponseMessage();
            connection.disconnect();
            throw new HttpResponseException(status, message != null ? message : "HTTP " + status);
        }
        return connection;
    }

    static String readBody(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int count;
            while ((count = in.read(buf)) != -1) {
                body.write(buf, 0, count);
            }
            return new String(body.toByteArray(), utf8);
        } finally {
            in.close();
        }
    }
}
