package com.norlavik.service.rest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The licence check of a client's key: {@code GET <base>/license} with the key in the
 * {@code X-License-Key} header. The server answers 200 with
 * {@code {"expiry": <epoch ms>, "features": ["Routing", "LocalMaps"]}} for a valid key,
 * 404 for a key it does not know and 403 for a key whose licence is used up.
 */
public class ResponseWrapper extends RestClient.Request<ResponseWrapper.License> {

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * The licence the server grants a key.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class License {
        public long expiry;
        public List<String> features = new ArrayList<String>();
    }

    public ResponseWrapper(RestClient.Request.ResultListener<License> callback) {
        super(callback);
    }

    @Override
    protected String getPath() {
        return "/license";
    }

    @Override
    protected License parse(HttpURLConnection connection) throws IOException {
        License license = mapper.readValue(RestClient.readBody(connection), License.class);
        if (license == null) {
            throw new IOException("empty license answer");
        }
        return license;
    }
}
