/*
 * Carries a Wi-Fi transition state with an optional producer id and source string, and turns them
 * into a TransitionEvent protobuf message. Equality and hashing depend on the state alone, so two
 * packets holding the same state instance but different producer or source values are equal.
 */
package com.norlavik.wifi.packets;

import com.google.protobuf.GeneratedMessageLite;
import com.norlavik.dispatch.Packet;

public class WifiMetaPacket
  implements Packet
{
  private long producer;
  private String source;
  public final EventProtos.TransitionEvent.State wifiMetadata;

  public WifiMetaPacket(EventProtos.TransitionEvent.State state)
  {
    // Only enforced when assertions are enabled; hashCode still handles a null state.
    assert state != null;
    wifiMetadata = state;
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
        WifiMetaPacket other = (WifiMetaPacket)obj;
        // metadata instances are compared by reference
        if (wifiMetadata != other.wifiMetadata)
          result = false;
      }
    }
    return result;
  }

  public long getProducer()
  {
    return producer;
  }

  public String getSource()
  {
    return source;
  }

  @Override
  public int hashCode()
  {
    int i;
    if (wifiMetadata == null)
      i = 0;
    else
      i = wifiMetadata.hashCode();
    // Packets that are equal hold the same state reference and so get the same state hash plus 31;
    // a null state yields 31.
    return i + 31;
  }

  public void setProducer(long producer)
  {
    this.producer = producer;
  }

  public void setSource(String source)
  {
    this.source = source;
  }

  @Override
  public GeneratedMessageLite toMessage()
  {
    EventProtos.TransitionEvent.TransitionEventBuilder builder = EventProtos.TransitionEvent.newBuilder();
    builder.setState(wifiMetadata);
    // Zero means unset: a producer of 0 is never written.
    if (producer != 0L)
      builder.setProducer(producer);
    // A null source is left unset in the message rather than written.
    if (source != null)
      builder.setSource(source);
    return builder.build();
  }

  @Override
  public String toString()
  {
    return (new StringBuilder()).append("WifiMetaPacket [wifiMetadata=").append(wifiMetadata).append(", producer=").append(producer).append(", source=").append(source).append("]").toString();
  }
}
