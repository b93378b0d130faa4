package com.norlavik.service;

/**
 * Constants shared by the service classes.
 */
public final class Constants {

    /**
     * Tag for the service's log output.
     */
    public static final String logTag = "NorlavikService";

    private Constants() {
    }
}
