package com.norlavik.util;

/**
 * Converts access point hardware addresses (aka BSSIDs) to their
 * conventional string representation.
 * 
 *
 */
public class BssidFormatter {

	/**
	 * Formats the address to the hex format. For example
	 * 0x1234567890 will be formated to 00:12:34:56:78:90
	 * 
	 * @param bssidAsLong the bssd that should be formated
	 * @return the formated string in hex format
	 */
    public static String format(long bssidAsLong) {
        // Only the low 48 bits may be set. A value with any of the top 16 bits set is rejected,
        // not truncated.
        if ((bssidAsLong & ~0x0000ffffffffffffL) != 0) {
            throw new IllegalArgumentException("bssidAsLong (2most significant bytes have to be zero) "+bssidAsLong);
        }

        StringBuilder stringBuilder = new StringBuilder();
        final int NUM_BYTES = 6;
        for (int i = 0; i < NUM_BYTES; i++) {
            // Bytes come out most significant first: i = 0 shifts by 40 bits, i = 5 by none.
            long byteValue = (bssidAsLong >>> (8 * (NUM_BYTES - i - 1))) & 255L;
            // toHexString drops leading zeros, so without this pad 0x0a would print as "a" instead
            // of "0a".
            if (byteValue < 16) {
                stringBuilder.append('0');
            }
            stringBuilder.append(Long.toHexString(byteValue));
            if (i != NUM_BYTES - 1) {
                stringBuilder.append(':');
            }
        }
        return stringBuilder.toString();
    }

}
