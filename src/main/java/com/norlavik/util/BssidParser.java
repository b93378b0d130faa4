package com.norlavik.util;

/**
 * Parses access point hardware addresses (aka BSSIDs) to their conceptual long
 * representation. It assumes that the string is formulated similar to the
 * formatting method of BssidFormatter.format(long).
 * 
 * 
 */
public final class BssidParser {

    /**
     * parses the long from the string
     * 
     * @param bssid the MAC address
     * @return conceptual long representation.
     */
    public static long parseBssid(String bssid) {
        // The first of the six hex groups becomes the top byte, so "00:12:34:56:78:90" gives
        // 0x1234567890. Fewer than six groups throws; groups after the sixth are ignored.
        long result = 0;
        String[] parts = bssid.split(":");
        for (int i = 0; i < 6; i++) {
            result += (Long.parseLong(parts[i], 16) << 8 * (6 - i - 1));
        }
        return result;
    }
}
