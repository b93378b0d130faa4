package com.norlavik.service.rest.batch;

import com.norlavik.service.rest.RestClient;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Uploads one batch: {@code POST <base>/batch} with the batch as its JSON body (see
 * {@link BatchPushTask#takeBatch()}); any 2xx answer takes it.
 */
class BatchRequest extends RestClient.Request<Void> {

    private final String body;

    BatchRequest(String body) {
        super(null);
        this.body = body;
    }

    @Override
    protected String getPath() {
        return "/batch";
    }

    @Override
    protected String getMethod() {
        return "POST";
    }

    @Override
    protected String getBody() {
        return body;
    }

    @Override
    protected Void parse(HttpURLConnection connection) throws IOException {
        return null;
    }
}
