/*
 * Checks that an Envelope, a SessionInfo built from a WifiPacket and a TransitionEvent built from
 * a WifiMetaPacket, written length-delimited into one buffer, read back in the same order with
 * their fields intact. Each mergeDelimitedFrom consumes exactly one message, so the reader must
 * know the sequence and read the envelope before the payload it announces.
 */
package com.norlavik.wifi.packets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class EventProtosTest {

    @Test
    public void delimitedMessagesAreReadBackInOrder() throws Exception {
        // The constructor arguments come back as producer 42, source, timestamp, BSSID and
        // strength, as the asserts below show.
        WifiPacket packet = new WifiPacket(42L, "phone:one", 1234567L, 0x1234567890L, -71);
        packet.setChannel(6);
        packet.setSsid("guest");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EventProtos.Envelope.newBuilder().setType(EventProtos.PayloadType.DATA).build().writeDelimitedTo(out);
        packet.toMessage().writeDelimitedTo(out);
        new WifiMetaPacket(EventProtos.TransitionEvent.State.PRODUCER_LEFT).toMessage().writeDelimitedTo(out);

        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        EventProtos.Envelope.EnvelopeBuilder envelope = EventProtos.Envelope.newBuilder();
        assertTrue(envelope.mergeDelimitedFrom(in));
        assertEquals(EventProtos.PayloadType.DATA, envelope.build().getType());

        EventProtos.SessionInfo.SessionInfoBuilder info = EventProtos.SessionInfo.newBuilder();
        assertTrue(info.mergeDelimitedFrom(in));
        EventProtos.SessionInfo read = info.build();
        assertEquals(1234567L, read.getTimestamp());
        assertEquals(0x1234567890L, read.getBssid());
        assertEquals(-71, read.getStrength());
        assertEquals(6, read.getChannel());
        assertEquals("guest", read.getSsid());
        assertEquals("phone:one", read.getSource());
        assertEquals(42L, read.getProducer());
        // No beacon interval was set on the packet, so the optional field is absent rather than
        // zero.
        assertFalse(read.hasBeaconInterval());

        EventProtos.TransitionEvent.TransitionEventBuilder event = EventProtos.TransitionEvent.newBuilder();
        assertTrue(event.mergeDelimitedFrom(in));
        assertEquals(EventProtos.TransitionEvent.State.PRODUCER_LEFT, event.build().getState());
        // All three messages have been consumed, so a further read hits end of stream and returns
        // false.
        assertFalse(EventProtos.Envelope.newBuilder().mergeDelimitedFrom(in));
    }
}
