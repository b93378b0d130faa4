/*
 * Stand-in for the crash-reporting SDK the service was started with. The reporting service it
 * talked to no longer exists, so this stand-in reports nowhere: it only logs that a session was
 * asked for and that crashes stay with the platform's own handling.
 */
package com.bugsense.trace;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BugSenseHandler {

    private static final Logger logger = LoggerFactory.getLogger(BugSenseHandler.class);

    private BugSenseHandler() {
    }

    /**
     * Logs the session request; nothing is installed and nothing is sent.
     */
    public static void initAndStartSession(Context context, String apiKey) {
        logger.info("crash reporting is not available, session for "
                + (context != null ? context.getPackageName() : null) + " not started");
    }
}
