/*
 * Represents one Wi-Fi scan observation of an access point identified by a numeric BSSID, with
 * signal strength, timestamp, source and an optional channel, SSID and beacon interval. Packets
 * can be sorted chronologically through compareTo, stored with Java serialization and converted
 * into a SessionInfo protobuf message that omits the optional fields when they are zero or null.
 */
package com.norlavik.wifi.packets;

import com.google.protobuf.GeneratedMessageLite;
import com.norlavik.dispatch.Packet;
import com.norlavik.util.BssidFormatter;

import java.io.Serializable;

/**
 * Ordered by timestamp, then bssid. Equality and hash use bssid, channel, timestamp and
 * producer, but not strength or ssid.
 */
public class WifiPacket
  implements Packet, Serializable, Comparable
{
  /**
   * Pins the serialization identity; changing it makes previously serialized packets fail to
   * deserialize.
   */
  private static final long serialVersionUID = -5824315004569887214L;
  public int beaconInterval;
  public final long bssid;
  public int channel;
  private long producer;

  public String source;
  public String ssid;
  public final int strength;
  public final long timestamp;

  public WifiPacket(long producer, String source, long timestamp, long bssid, int strength)
  {
    channel = 0;
    beaconInterval = 0;
    this.producer = producer;
    this.source = source;
    this.timestamp = timestamp;
    this.bssid = bssid;
    this.strength = strength;
  }

  /**
   * Same as the five-argument constructor but also sets the beacon interval, overwriting the
   * earlier zero assignment.
   */
  public WifiPacket(long producer, String source, long timestamp, long bssid, int strength, int beaconInterval)
  {
    channel = 0;
    this.beaconInterval = 0;
    this.producer = producer;
    this.source = source;
    this.timestamp = timestamp;
    this.bssid = bssid;
    this.strength = strength;
    this.beaconInterval = beaconInterval;
  }

  public int compareByTime(WifiPacket other)
  {
    // Orders by the sign of the timestamp difference: timestamps 100 and 250 give -150 and thus
    // -1. Equal timestamps fall back to the sign of the BSSID difference.
    int result = Long.signum(timestamp - other.timestamp);
    if (result == 0)
      result = Long.signum(bssid - other.bssid);
    return result;
  }

  @Override
  public int compareTo(Object obj)
  {
    // The cast throws ClassCastException when obj is not a WifiPacket.
    return compareByTime((WifiPacket)obj);
  }

  @Override
  public boolean equals(Object obj)
  {
    boolean result = true;
    if (this != obj)
    {
      if (obj == null)
      {
        result = false;
      } else
      if (getClass() != obj.getClass())
      {
        result = false;
      } else
      {
        WifiPacket other = (WifiPacket)obj;
        if (bssid != other.bssid)
          result = false;
        else if (channel != other.channel)
          result = false;
        else if (timestamp != other.timestamp)
          result = false;
        else if (producer != other.producer)
          result = false;
      }
    }
    return result;
  }

  public long getProducer()
  {
    return producer;
  }

  @Override
  public int hashCode()
  {
    // Folds each long into an int by XORing its high and low halves, then combines bssid, channel,
    // timestamp and producer in the usual multiply-by-31 chain, covering the same fields that
    // equals compares.
    return (31 * (31 * (31 * (31 + (int)(bssid ^ bssid >>> 32)) + channel) + (int)(timestamp ^ timestamp >>> 32)) + (int)(producer ^ producer >>> 32));
  }

  public void setChannel(int channel)
  {
    this.channel = channel;
  }

  public void setSsid(String ssid)
  {
    this.ssid = ssid;
  }

  @Override
  public GeneratedMessageLite toMessage()
  {
    return toProto();
  }

  public EventProtos.SessionInfo toProto()
  {
    EventProtos.SessionInfo.SessionInfoBuilder builder = EventProtos.SessionInfo.newBuilder();
    // Source, BSSID, strength and timestamp are always written, while the beacon interval,
    // channel, SSID and producer are omitted when zero or null.
    builder.setSource(source);
    if (beaconInterval != 0)
      builder.setBeaconInterval(beaconInterval);
    builder.setBssid(bssid);
    if (channel != 0)
      builder.setChannel(channel);
    if (ssid != null)
      builder.setSsid(ssid);
    builder.setStrength(strength);
    builder.setTimestamp(timestamp);
    if (producer != 0L)
      builder.setProducer(producer);
    return builder.build();
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("WifiPacket [source=").append(source).append(", timestamp=").append(timestamp).append(", bssid=").append(BssidFormatter.format(bssid)).append(", ssid=").append(ssid == null ? "<EMPTY>" : ssid).append(", strength=").append(strength).append(", channel=").append(channel).append(", beaconInterval=").append(beaconInterval).append("]");
    return builder.toString();
  }
}
