/*
 * Wraps a task-request priority plus an optional producer id and converts them into a TaskRequest
 * protobuf message when sent as a Packet.
 */
package com.norlavik.wifi.packets;

import com.google.protobuf.GeneratedMessageLite;
import com.norlavik.dispatch.Packet;

public class ProducerPacket
  implements Packet
{
  private final EventProtos.TaskRequest.Priority metadata;
  private long producer;

  public ProducerPacket(EventProtos.TaskRequest.Priority priority)
  {
    metadata = priority;
    // Checked only when the JVM runs with assertions enabled; otherwise a null priority is stored
    // as given.
    assert metadata != null;
  }

  public long getProducer()
  {
    return producer;
  }

  public EventProtos.TaskRequest.Priority getMetadata()
  {
    return metadata;
  }

  public void setProducer(long producer)
  {
    this.producer = producer;
  }

  @Override
  public GeneratedMessageLite toMessage()
  {
    EventProtos.TaskRequest.TaskRequestBuilder builder = EventProtos.TaskRequest.newBuilder();
    builder.setPriority(metadata);
    // A zero producer is left out.
    if (producer != 0L)
      builder.setProducer(producer);
    return builder.build();
  }
}
