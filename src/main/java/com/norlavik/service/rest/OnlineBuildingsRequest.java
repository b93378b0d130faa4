/*
 * Fetches the building list with a GET and maps the JSON body to Building objects with a Jackson
 * mapper shared by all instances.
 */
package com.norlavik.service.rest;

import com.norlavik.model.Building;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * The buildings available to the client's key: {@code GET <base>/buildings}, answered with a JSON
 * array of buildings, e.g. {@code [{"id": 1001, "name": "Hall 1"}]}.
 */
public class OnlineBuildingsRequest extends RestClient.Request<ArrayList<Building>> {

    /**
     * One mapper serves every request, configured once in the static block below.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        // JSON fields that Building does not declare are skipped instead of failing the whole
        // list.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public OnlineBuildingsRequest(RestClient.Request.ResultListener<ArrayList<Building>> listener) {
        super(listener);
    }

    @Override
    protected String getPath() {
        return "/buildings";
    }

    @Override
    protected ArrayList<Building> parse(HttpURLConnection connection) throws IOException {
        ArrayList<Building> buildings = mapper.readValue(RestClient.readBody(connection),
                new TypeReference<ArrayList<Building>>() {
                });
        // Jackson returns null for a body of "null", so the listener receives an empty list
        // instead of null.
        return buildings != null ? buildings : new ArrayList<Building>();
    }
}
