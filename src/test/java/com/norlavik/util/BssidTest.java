/*
 * Checks that BssidParser and BssidFormatter convert between colon-separated hex addresses and
 * 48-bit long values in both directions, and that formatting rejects wider values.
 */
package com.norlavik.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BssidTest {

    @Test
    public void parsesAndFormatsTheSameAddress() {
        // A leading 00 octet vanishes from the number: 00:12:34:56:78:90 is 0x1234567890.
        assertEquals(0x1234567890L, BssidParser.parseBssid("00:12:34:56:78:90"));
        assertEquals(0xa0b1c2d3e4f5L, BssidParser.parseBssid("a0:b1:c2:d3:e4:f5"));
        assertEquals("00:12:34:56:78:90", BssidFormatter.format(0x1234567890L));
        assertEquals("0a:0b:0c:0d:0e:0f", BssidFormatter.format(BssidParser.parseBssid("0a:0b:0c:0d:0e:0f")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void formatRejectsMoreThan48Bits() {
        // 1L << 48 is the smallest value that needs a 49th bit.
        BssidFormatter.format(1L << 48);
    }
}
