package com.norlavik.wifi.packets;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;

import java.io.IOException;

public final class EventProtos {

    /**
     * getNumber is the value written for Envelope.type. forNumber maps it back when reading.
     */
    public enum PayloadType implements Internal.EnumLite {
        DATA(1), META_DATA(2), PRIORITY_META_DATA(3);

        private final int number;

        private PayloadType(int number) {
            this.number = number;
        }

        public final int getNumber() {
            return (number);
        }

        /**
         * Unknown numbers give null instead of throwing. The parsers treat null as "drop the
         * value".
         */
        public static PayloadType forNumber(int number) {
            switch(number) {
                case 1: return DATA;
                case 2: return META_DATA;
                case 3: return PRIORITY_META_DATA;
                default: return null;
            }
        }

        private static Internal.EnumLiteMap<PayloadType> internalValueMap =
                new Internal.EnumLiteMap<PayloadType>() {
                    public PayloadType findValueByNumber(int number) {
                        return PayloadType.forNumber(number);
                    }
                };
    }


    /**
     * A message with one required enum field. The constructors are private, so instances come only
     * from the builder or getDefaultInstance.
     */
    public static final class Envelope extends GeneratedMessageLite {

        private static final long serialVersionUID = 0L;

        private Envelope() {
        }

        private Envelope(EnvelopeBuilder builder) {
            super(builder);
        }

        private byte memoizedIsInitialized = -1;

        public final boolean isInitialized() {
            // -1 means not yet checked; 0 and 1 are the cached answer. Caching is valid because
            // the message's fields do not change after buildPartial returns.
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) return isInitialized == 1;

            // type is the only required field.
            if (!hasType()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        // Bit flags of the fields that have been set
        private int presenceBits;

        private PayloadType type;

        @Override
        public final void writeTo(CodedOutputStream output)
                                            throws IOException {
            // The size is computed and cached before any field is written.
            getSerializedSize();
            int bits = presenceBits;
            if ((bits & 0x00000001) == 0x00000001) {
                output.writeEnum(1, type.getNumber());
            }
        }

        private int memoizedSerializedSize = -1;

        @Override
        public final int getSerializedSize() {
            int size = memoizedSerializedSize;
            // -1 means not yet computed. The cache is never cleared. This holds because message
            // fields are assigned only inside buildPartial, before the message is handed out, and
            // the message has no setters.
            if (size == -1) {
                size = 0;

                if ((presenceBits & 0x00000001) == 0x00000001) {
                    size += CodedOutputStream
                            .computeEnumSize(1, type.getNumber());
                }
                memoizedSerializedSize = size;
            }
            return size;
        }

        private static final Envelope DEFAULT_INSTANCE =
                new Envelope();

        static {
            // Only the value is set. presenceBits stays 0, so the default instance reports hasType
            // false, fails isInitialized, and writes nothing (size 0).
            DEFAULT_INSTANCE.type = PayloadType.DATA;
        }

        public static Envelope getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static EnvelopeBuilder newBuilder() {
            return EnvelopeBuilder.create();
        }

        public final boolean hasType() {
            return ((presenceBits & 0x00000001) == 0x00000001);
        }

        public final PayloadType getType() {
            return type;
        }

        @Override
        protected final Object writeReplace() throws java.io.ObjectStreamException {
            return super.writeReplace();
        }

        public final Envelope getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public final EnvelopeBuilder newBuilderForType() {
            return newBuilder();
        }

        public final EnvelopeBuilder toBuilder() {
            return newBuilder().mergeFrom(this);
        }

        public static final class EnvelopeBuilder extends
                GeneratedMessageLite.Builder<Envelope, EnvelopeBuilder> {

            private EnvelopeBuilder() {}

            private static EnvelopeBuilder create() {
                return new EnvelopeBuilder();
            }

            /**
             * Goes through buildPartial and then mergeFrom, so only fields with their bit set
             * carry over. Unset fields fall back to the new builder's defaults, which are the same
             * here.
             */
            public final EnvelopeBuilder copy() {
                return new EnvelopeBuilder().mergeFrom(buildPartial());
            }

            /**
             * Throws when the required field is missing. buildPartial returns the message
             * without this check.
             */
            public final Envelope build() {
                Envelope     result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public Envelope buildPartial() {
                Envelope     result   = new Envelope    (this);

                // Known bits are copied one by one, so a bit outside the known set never reaches
                // the message. Values are copied whether or not their bit is set, so an absent
                // field still reads as the builder's current value.
                int     from_bitField0_ = presenceBits;
                int        to_bitField0_ = 0;

                if ((from_bitField0_ & 0x00000001) == 0x00000001) {
                    to_bitField0_ |= 0x00000001;
                }
                result.type = type;
                result.presenceBits = to_bitField0_;
                return result;
            }

            public EnvelopeBuilder mergeFrom(Envelope other) {
                // An identity check only. Merging the default instance changes nothing, which
                // matches merging any message with no presence bits.
                if (other == Envelope.getDefaultInstance()) return this;
                if (other.hasType()) {
                    setType(other.getType());
                }
                return this;
            }

            public final EnvelopeBuilder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry) throws IOException {

                // Reads fields until the end of input or a field that cannot be skipped
                for (;;) {
                    int tag = input.readTag();
                    // Tag 8 is field 1 with wire type 0 (1 << 3 | 0). A second type value
                    // overwrites the first.
                    switch (tag) {
                        case 0:

                            return this;
                        default: {
                            if (!parseUnknownField(input, extensionRegistry, tag)) {

                                return this;
                            }
                            break;
                        }
                        case 8: {
                            int rawValue = input.readEnum();
                            // A number outside 1 to 3 comes back null and is dropped without
                            // setting the presence bit. A stream whose only type value is unknown
                            // leaves hasType false, and build rejects the result.
                            PayloadType value = PayloadType.forNumber(rawValue);
                            if (value != null) {
                                presenceBits |= 0x00000001;
                                type = value;
                            }
                            break;
                        }
                    }
                }
            }

            private int presenceBits;

            /**
             * DATA is only what getType returns while the field is unset; it does not set the
             * presence bit. newBuilder().build() therefore throws until setType is called.
             */
            private PayloadType type = PayloadType.DATA;

            public final EnvelopeBuilder setType(PayloadType value) {
                // The null check comes before the bit is set, so a failed call leaves the builder
                // unchanged.
                if (value == null) {
                    throw new NullPointerException();
                }
                presenceBits |= 0x00000001;
                type = value;
                return this;
            }

            @Override
            public final EnvelopeBuilder clone() {
                return copy();
            }

            public final Envelope getDefaultInstanceForType() {
                return Envelope.getDefaultInstance();
            }

            public final boolean isInitialized() {
                return buildPartial().isInitialized();
            }

        }
    }

    /**
     * Event message with one required field, state. The constructors are private; build through
     * TransitionEventBuilder.
     */
    public static final class TransitionEvent extends GeneratedMessageLite {

        private static final long serialVersionUID = 0L;

        private TransitionEvent() {
        }

        private TransitionEvent(TransitionEventBuilder builder) {
            super(builder);
        }

        private byte memoizedIsInitialized = -1;

        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) return isInitialized == 1;

            // state is the only required field. timestamp, producer, duration and errorCode may be
            // absent.
            if (!hasState()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        // Bit flags of the fields that have been set
        private int presenceBits;

        private long timestamp;

        // Holds either a String or its encoded bytes
        private Object producer;

        private State state;

        private long duration;

        private int errorCode;

        @Override
        public final void writeTo(CodedOutputStream output)
                                            throws IOException {
            // The size pass runs before writing. It also passes producer through getProducerBytes,
            // which stores the encoded bytes in producer, so the write below reuses them.
            getSerializedSize();
            int bits = presenceBits;
            if ((bits & 0x00000001) == 0x00000001) {
                output.writeFixed64(1, timestamp);
            }
            if ((bits & 0x00000002) == 0x00000002) {
                output.writeBytes(2, getProducerBytes());
            }
            if ((bits & 0x00000004) == 0x00000004) {
                output.writeEnum(3, state.getNumber());
            }
            if ((bits & 0x00000008) == 0x00000008) {
                output.writeFixed64(4, duration);
            }
            if ((bits & 0x00000010) == 0x00000010) {
                output.writeFixed32(5, errorCode);
            }
        }

        private int memoizedSerializedSize = -1;

        @Override
        public final int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size == -1) {
                size = 0;

                if ((presenceBits & 0x00000001) == 0x00000001) {
                    size += CodedOutputStream
                            .computeFixed64Size(1, timestamp);
                }
                if ((presenceBits & 0x00000002) == 0x00000002) {
                    size += CodedOutputStream
                            .computeBytesSize(2, getProducerBytes());
                }
                if ((presenceBits & 0x00000004) == 0x00000004) {
                    size += CodedOutputStream
                            .computeEnumSize(3, state.getNumber());
                }
                if ((presenceBits & 0x00000008) == 0x00000008) {
                    size += CodedOutputStream
                            .computeFixed64Size(4, duration);
                }
                if ((presenceBits & 0x00000010) == 0x00000010) {
                    size += CodedOutputStream
                            .computeFixed32Size(5, errorCode);
                }
                memoizedSerializedSize = size;
            }
            return size;
        }

        private static final TransitionEvent DEFAULT_INSTANCE =
                new TransitionEvent();

        static {
            // Values only; no presence bit is set. getters on the default instance return these,
            // but every has method returns false and isInitialized is false, because state is
            // required.
            DEFAULT_INSTANCE.timestamp = 0L;
            DEFAULT_INSTANCE.producer = "";
            DEFAULT_INSTANCE.state = State.SCAN_FINISHED;
            DEFAULT_INSTANCE.duration = 0L;
            DEFAULT_INSTANCE.errorCode = 0;
        }

        public static TransitionEvent getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static TransitionEventBuilder newBuilder() {
            return TransitionEventBuilder.create();
        }

        // Encodes the producer once and keeps the bytes
        private ByteString getProducerBytes() {
            Object ref = producer;
            ByteString bs;
            if (ref instanceof String) {
                bs = ByteString.copyFromUtf8((String) ref);
                // Replaces the String in place, so later size and write passes reuse this bytes
                // object.
                producer = bs;
            } else {
                bs = (ByteString) ref;
            }
            return bs;
        }

        public final boolean hasTimestamp() {
            return ((presenceBits & 0x00000001) == 0x00000001);
        }

        public final long getTimestamp() {
            return timestamp;
        }

        public final boolean hasProducer() {
            return ((presenceBits & 0x00000002) == 0x00000002);
        }

        /**
         * The decoded String replaces the stored bytes only when Internal.isValidUtf8(bs) returns true. Otherwise
         * every call decodes again and the field stays in bytes form.
         */
        public final String getProducer() {
            Object ref = producer;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (Internal.isValidUtf8(bs)) {
                    producer = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }

        public final boolean hasState() {
            return ((presenceBits & 0x00000004) == 0x00000004);
        }

        public final State getState() {
            return state;
        }

        public final boolean hasDuration() {
            return ((presenceBits & 0x00000008) == 0x00000008);
        }

        public final long getDuration() {
            return duration;
        }

        public final boolean hasErrorCode() {
            return ((presenceBits & 0x00000010) == 0x00000010);
        }

        public final int getErrorCode() {
            return errorCode;
        }

        @Override
        protected final Object writeReplace() throws java.io.ObjectStreamException {
            return super.writeReplace();
        }

        public final TransitionEvent getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public final TransitionEventBuilder newBuilderForType() {
            return newBuilder();
        }

        public final TransitionEventBuilder toBuilder() {
            return newBuilder().mergeFrom(this);
        }

        public static final class TransitionEventBuilder extends
                GeneratedMessageLite.Builder<TransitionEvent, TransitionEventBuilder> {

            private TransitionEventBuilder() {}

            private static TransitionEventBuilder create() {
                return new TransitionEventBuilder();
            }

            /**
             * Only present fields survive the round trip. Absent ones get the fresh builder's
             * defaults.
             */
            public final TransitionEventBuilder copy() {
                return new TransitionEventBuilder().mergeFrom(buildPartial());
            }

            /**
             * Rejects a message without state. Use buildPartial to get an unchecked result.
             */
            public final TransitionEvent build() {
                TransitionEvent     result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public TransitionEvent buildPartial() {
                TransitionEvent     result   = new TransitionEvent    (this);

                // Only bits 0x01 to 0x10 are carried over. Every value is copied regardless, so a
                // message without a field reports the builder's value or default from its getter.
                int     from_bitField0_ = presenceBits;
                int        to_bitField0_ = 0;

                if ((from_bitField0_ & 0x00000001) == 0x00000001) {
                    to_bitField0_ |= 0x00000001;
                }
                result.timestamp = timestamp;
                if ((from_bitField0_ & 0x00000002) == 0x00000002) {
                    to_bitField0_ |= 0x00000002;
                }
                // The message gets the same reference the builder holds, a String or encoded
                // bytes. Both forms are accepted, because the getters and getProducerBytes convert
                // on demand.
                result.producer = producer;
                if ((from_bitField0_ & 0x00000004) == 0x00000004) {
                    to_bitField0_ |= 0x00000004;
                }
                result.state = state;
                if ((from_bitField0_ & 0x00000008) == 0x00000008) {
                    to_bitField0_ |= 0x00000008;
                }
                result.duration = duration;
                if ((from_bitField0_ & 0x00000010) == 0x00000010) {
                    to_bitField0_ |= 0x00000010;
                }
                result.errorCode = errorCode;
                result.presenceBits = to_bitField0_;
                return result;
            }

            /**
             * Only fields whose bit is set in other are copied, and they overwrite the builder's
             * values. Fields absent in other keep the builder's values and bits.
             */
            public TransitionEventBuilder mergeFrom(TransitionEvent other) {
                if (other == TransitionEvent.getDefaultInstance()) return this;
                if (other.hasTimestamp()) {
                    setTimestamp(other.getTimestamp());
                }
                if (other.hasProducer()) {
                    setProducer(other.getProducer());
                }
                if (other.hasState()) {
                    setState(other.getState());
                }
                if (other.hasDuration()) {
                    setDuration(other.getDuration());
                }
                if (other.hasErrorCode()) {
                    setErrorCode(other.getErrorCode());
                }
                return this;
            }

            public final TransitionEventBuilder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry) throws IOException {

                // Reads fields until the end of input or a field that cannot be skipped
                for (;;) {
                    int tag = input.readTag();
                    // Each tag is the field number shifted left by 3, plus the wire type. 9 = 1 <<
                    // 3 | 1, 18 = 2 << 3 | 2, 24 = 3 << 3 | 0, 33 = 4 << 3 | 1, 45 = 5 << 3 | 5. A
                    // field seen twice is overwritten, so the last occurrence wins.
                    switch (tag) {
                        case 0:

                            return this;
                        default: {
                            if (!parseUnknownField(input, extensionRegistry, tag)) {

                                return this;
                            }
                            break;
                        }
                        case 9: {
                            presenceBits |= 0x00000001;
                            timestamp = input.readFixed64();
                            break;
                        }
                        case 18: {
                            presenceBits |= 0x00000002;
                            producer = input.readBytes();
                            break;
                        }
                        case 24: {
                            int rawValue = input.readEnum();
                            // A State number with no constant, including 4, which the enum skips,
                            // comes back null. The value is then dropped and the presence bit is
                            // not set. A stream whose only state is unknown leaves hasState false,
                            // and build rejects the result. If an earlier state was read, that
                            // earlier state is kept.
                            State value = State.forNumber(rawValue);
                            if (value != null) {
                                presenceBits |= 0x00000004;
                                state = value;
                            }
                            break;
                        }
                        case 33: {
                            presenceBits |= 0x00000008;
                            duration = input.readFixed64();
                            break;
                        }
                        case 45: {
                            presenceBits |= 0x00000010;
                            errorCode = input.readFixed32();
                            break;
                        }
                    }
                }
            }

            private int presenceBits;

            private long timestamp ;

            /**
             * The bit is set even for 0, so an explicit 0 is written, while a timestamp never set
             * is left out.
             */
            public final TransitionEventBuilder setTimestamp(long value) {
                presenceBits |= 0x00000001;
                timestamp = value;
                return this;
            }

            private Object producer = "";

            public final TransitionEventBuilder setProducer(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                presenceBits |= 0x00000002;
                producer = value;
                return this;
            }

            /**
             * SCAN_FINISHED is only the unset value. Without setState, build throws, because state
             * is required.
             */
            private State state = State.SCAN_FINISHED;

            public final TransitionEventBuilder setState(State value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                presenceBits |= 0x00000004;
                state = value;
                return this;
            }

            private long duration ;

            public final TransitionEventBuilder setDuration(long value) {
                presenceBits |= 0x00000008;
                duration = value;
                return this;
            }

            private int errorCode ;

            public final TransitionEventBuilder setErrorCode(int value) {
                presenceBits |= 0x00000010;
                errorCode = value;
                return this;
            }

            @Override
            public final TransitionEventBuilder clone() {
                return copy();
            }

            public final TransitionEvent getDefaultInstanceForType() {
                return TransitionEvent.getDefaultInstance();
            }

            public final boolean isInitialized() {
                return buildPartial().isInitialized();
            }

        }

        public enum State implements Internal.EnumLite {
            /**
             * Number 4 is not assigned here. forNumber(4) returns null, so a 4 read from input is
             * discarded like any other unknown number.
             */
            SCAN_FINISHED(1), SWITCHING(2), SWITCHED(3),  PRODUCER_FAILURE(5), PRODUCER_ARRIVED(6), PRODUCER_LEFT(7);

            private final int number;

            private State(int number) {
                this.number = number;
            }

            public final int getNumber() {
                return (number);
            }

            public static State forNumber(int number) {
                switch(number) {
                    case 1: return SCAN_FINISHED;
                    case 2: return SWITCHING;
                    case 3: return SWITCHED;
                    case 5: return PRODUCER_FAILURE;
                    case 6: return PRODUCER_ARRIVED;
                    case 7: return PRODUCER_LEFT;
                    default: return null;
                }
            }

            private static Internal.EnumLiteMap<State> internalValueMap =
                    new Internal.EnumLiteMap<TransitionEvent.State>() {
                        public State findValueByNumber(int number) {
                            return State.forNumber(number);
                        }
                    };
        }
    }

    /**
     * Session message with three required fields, startTime, endTime and eventCount, plus six
     * optional ones.
     */
    public static final class SessionInfo extends GeneratedMessageLite {

        private static final long serialVersionUID = 0L;

        private SessionInfo() {
        }

        private SessionInfo(SessionInfoBuilder builder) {
            super(builder);
        }

        private byte memoizedIsInitialized = -1;

        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) return isInitialized == 1;

            // startTime, endTime and eventCount are required. The check stops at the first one
            // missing and caches false.
            if (!hasStartTime()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasEndTime()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasEventCount()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        // Bit flags of the fields that have been set
        private int presenceBits;

        private long startTime;

        private long endTime;

        private int eventCount;

        private int batchSize;

        private int flags;

        // Holds either a String or its encoded bytes
        private Object sessionId;

        // Holds either a String or its encoded bytes
        private Object deviceModel;

        private long bytesSent;

        private int retries;

        @Override
        public final void writeTo(CodedOutputStream output)
                                            throws IOException {
            // The size pass runs first and leaves sessionId and deviceModel in their encoded form,
            // so the writes below do not encode them a second time.
            getSerializedSize();
            int bits = presenceBits;
            if ((bits & 0x00000001) == 0x00000001) {
                output.writeFixed64(1, startTime);
            }
            if ((bits & 0x00000002) == 0x00000002) {
                output.writeUInt64(2, endTime);
            }
            if ((bits & 0x00000004) == 0x00000004) {
                output.writeSInt32(3, eventCount);
            }
            if ((bits & 0x00000008) == 0x00000008) {
                output.writeUInt32(4, batchSize);
            }
            if ((bits & 0x00000010) == 0x00000010) {
                output.writeUInt32(5, flags);
            }
            if ((bits & 0x00000020) == 0x00000020) {
                output.writeBytes(6, getSessionIdBytes());
            }
            if ((bits & 0x00000040) == 0x00000040) {
                output.writeBytes(7, getDeviceModelBytes());
            }
            if ((bits & 0x00000080) == 0x00000080) {
                output.writeFixed64(8, bytesSent);
            }
            if ((bits & 0x00000100) == 0x00000100) {
                output.writeFixed32(9, retries);
            }
        }

        private int memoizedSerializedSize = -1;

        @Override
        public final int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size == -1) {
                size = 0;

                if ((presenceBits & 0x00000001) == 0x00000001) {
                    size += CodedOutputStream
                            .computeFixed64Size(1, startTime);
                }
                if ((presenceBits & 0x00000002) == 0x00000002) {
                    size += CodedOutputStream
                            .computeUInt64Size(2, endTime);
                }
                if ((presenceBits & 0x00000004) == 0x00000004) {
                    size += CodedOutputStream
                            .computeSInt32Size(3, eventCount);
                }
                if ((presenceBits & 0x00000008) == 0x00000008) {
                    size += CodedOutputStream
                            .computeUInt32Size(4, batchSize);
                }
                if ((presenceBits & 0x00000010) == 0x00000010) {
                    size += CodedOutputStream
                            .computeUInt32Size(5, flags);
                }
                if ((presenceBits & 0x00000020) == 0x00000020) {
                    size += CodedOutputStream
                            .computeBytesSize(6, getSessionIdBytes());
                }
                if ((presenceBits & 0x00000040) == 0x00000040) {
                    size += CodedOutputStream
                            .computeBytesSize(7, getDeviceModelBytes());
                }
                if ((presenceBits & 0x00000080) == 0x00000080) {
                    size += CodedOutputStream
                            .computeFixed64Size(8, bytesSent);
                }
                if ((presenceBits & 0x00000100) == 0x00000100) {
                    size += CodedOutputStream
                            .computeFixed32Size(9, retries);
                }
                memoizedSerializedSize = size;
            }
            return size;
        }

        private static final SessionInfo DEFAULT_INSTANCE =
                new SessionInfo();

        static {
            // Values only; no presence bit is set. The default instance therefore fails
            // isInitialized, since startTime, endTime and eventCount are required.
            DEFAULT_INSTANCE.startTime = 0L;
            DEFAULT_INSTANCE.endTime = 0L;
            DEFAULT_INSTANCE.eventCount = 0;
            DEFAULT_INSTANCE.batchSize = 0;
            DEFAULT_INSTANCE.flags = 0;
            DEFAULT_INSTANCE.sessionId = "";
            DEFAULT_INSTANCE.deviceModel = "";
            DEFAULT_INSTANCE.bytesSent = 0L;
            DEFAULT_INSTANCE.retries = 0;
        }

        public static SessionInfo getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static SessionInfoBuilder newBuilder() {
            return SessionInfoBuilder.create();
        }

        // Encodes the session id once and keeps the bytes
        private ByteString getSessionIdBytes() {
            Object ref = sessionId;
            ByteString bs;
            if (ref instanceof String) {
                bs = ByteString.copyFromUtf8((String) ref);
                // After this, sessionId holds bytes until getSessionId turns it back into a
                // String.
                sessionId = bs;
            } else {
                bs = (ByteString) ref;
            }
            return bs;
        }

        // Encodes the device model once and keeps the bytes
        private ByteString getDeviceModelBytes() {
            Object ref = deviceModel;
            ByteString bs;
            if (ref instanceof String) {
                bs = ByteString.copyFromUtf8((String) ref);
                // After this, deviceModel holds bytes until getDeviceModel turns it back into a
                // String.
                deviceModel = bs;
            } else {
                bs = (ByteString) ref;
            }
            return bs;
        }

        public final boolean hasStartTime() {
            return ((presenceBits & 0x00000001) == 0x00000001);
        }

        public final long getStartTime() {
            return startTime;
        }

        public final boolean hasEndTime() {
            return ((presenceBits & 0x00000002) == 0x00000002);
        }

        public final long getEndTime() {
            return endTime;
        }

        public final boolean hasEventCount() {
            return ((presenceBits & 0x00000004) == 0x00000004);
        }

        public final int getEventCount() {
            return eventCount;
        }

        public final boolean hasBatchSize() {
            return ((presenceBits & 0x00000008) == 0x00000008);
        }

        public final int getBatchSize() {
            return batchSize;
        }

        public final boolean hasFlags() {
            return ((presenceBits & 0x00000010) == 0x00000010);
        }

        public final int getFlags() {
            return flags;
        }

        public final boolean hasSessionId() {
            return ((presenceBits & 0x00000020) == 0x00000020);
        }

        /**
         * Decoded text is kept only when Internal.isValidUtf8(bs) returns true. Otherwise each call decodes the
         * bytes again.
         */
        public final String getSessionId() {
            Object ref = sessionId;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (Internal.isValidUtf8(bs)) {
                    sessionId = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }

        public final boolean hasDeviceModel() {
            return ((presenceBits & 0x00000040) == 0x00000040);
        }

        /**
         * Same rule as getSessionId: the String is cached only when Internal.isValidUtf8(bs) returns true.
         */
        public final String getDeviceModel() {
            Object ref = deviceModel;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (Internal.isValidUtf8(bs)) {
                    deviceModel = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }

        public final boolean hasBytesSent() {
            return ((presenceBits & 0x00000080) == 0x00000080);
        }

        public final long getBytesSent() {
            return bytesSent;
        }

        public final boolean hasRetries() {
            return ((presenceBits & 0x00000100) == 0x00000100);
        }

        public final int getRetries() {
            return retries;
        }

        @Override
        protected final Object writeReplace() throws java.io.ObjectStreamException {
            return super.writeReplace();
        }

        public final SessionInfo getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public final SessionInfoBuilder newBuilderForType() {
            return newBuilder();
        }

        public final SessionInfoBuilder toBuilder() {
            return newBuilder().mergeFrom(this);
        }

        public static final class SessionInfoBuilder extends
                GeneratedMessageLite.Builder<SessionInfo, SessionInfoBuilder> {

            private SessionInfoBuilder() {}

            private static SessionInfoBuilder create() {
                return new SessionInfoBuilder();
            }

            public final SessionInfoBuilder copy() {
                return new SessionInfoBuilder().mergeFrom(buildPartial());
            }

            /**
             * Rejects a message missing any of the three required times or counts. buildPartial
             * skips this check.
             */
            public final SessionInfo build() {
                SessionInfo     result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public SessionInfo buildPartial() {
                SessionInfo     result   = new SessionInfo    (this);

                // Bits 0x001 to 0x100 are carried over one by one. Values are copied even when
                // absent, so getters on the built message return builder defaults for unset
                // fields.
                int     from_bitField0_ = presenceBits;
                int        to_bitField0_ = 0;

                if ((from_bitField0_ & 0x00000001) == 0x00000001) {
                    to_bitField0_ |= 0x00000001;
                }
                result.startTime = startTime;
                if ((from_bitField0_ & 0x00000002) == 0x00000002) {
                    to_bitField0_ |= 0x00000002;
                }
                result.endTime = endTime;
                if ((from_bitField0_ & 0x00000004) == 0x00000004) {
                    to_bitField0_ |= 0x00000004;
                }
                result.eventCount = eventCount;
                if ((from_bitField0_ & 0x00000008) == 0x00000008) {
                    to_bitField0_ |= 0x00000008;
                }
                result.batchSize = batchSize;
                if ((from_bitField0_ & 0x00000010) == 0x00000010) {
                    to_bitField0_ |= 0x00000010;
                }
                result.flags = flags;
                if ((from_bitField0_ & 0x00000020) == 0x00000020) {
                    to_bitField0_ |= 0x00000020;
                }
                result.sessionId = sessionId;
                if ((from_bitField0_ & 0x00000040) == 0x00000040) {
                    to_bitField0_ |= 0x00000040;
                }
                result.deviceModel = deviceModel;
                if ((from_bitField0_ & 0x00000080) == 0x00000080) {
                    to_bitField0_ |= 0x00000080;
                }
                result.bytesSent = bytesSent;
                if ((from_bitField0_ & 0x00000100) == 0x00000100) {
                    to_bitField0_ |= 0x00000100;
                }
                result.retries = retries;
                result.presenceBits = to_bitField0_;
                return result;
            }

            /**
             * Present fields in other overwrite the builder's. Absent ones leave the builder
             * untouched, so two partial messages can be combined.
             */
            public SessionInfoBuilder mergeFrom(SessionInfo other) {
                if (other == SessionInfo.getDefaultInstance()) return this;
                if (other.hasStartTime()) {
                    setStartTime(other.getStartTime());
                }
                if (other.hasEndTime()) {
                    setEndTime(other.getEndTime());
                }
                if (other.hasEventCount()) {
                    setEventCount(other.getEventCount());
                }
                if (other.hasBatchSize()) {
                    setBatchSize(other.getBatchSize());
                }
                if (other.hasFlags()) {
                    setFlags(other.getFlags());
                }
                if (other.hasSessionId()) {
                    setSessionId(other.getSessionId());
                }
                if (other.hasDeviceModel()) {
                    setDeviceModel(other.getDeviceModel());
                }
                if (other.hasBytesSent()) {
                    setBytesSent(other.getBytesSent());
                }
                if (other.hasRetries()) {
                    setRetries(other.getRetries());
                }
                return this;
            }

            public final SessionInfoBuilder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry) throws IOException {

                // Reads fields until the end of input or a field that cannot be skipped
                for (;;) {
                    int tag = input.readTag();
                    // Tags here are 9 = 1 << 3 | 1, 16 = 2 << 3 | 0, 24 = 3 << 3 | 0, 32 = 4 << 3
                    // | 0, 40 = 5 << 3 | 0, 50 = 6 << 3 | 2, 58 = 7 << 3 | 2, 65 = 8 << 3 | 1 and
                    // 77 = 9 << 3 | 5. Changing a field number or its write call means changing
                    // its tag here too.
                    switch (tag) {
                        case 0:

                            return this;
                        default: {
                            if (!parseUnknownField(input, extensionRegistry, tag)) {

                                return this;
                            }
                            break;
                        }
                        case 9: {
                            presenceBits |= 0x00000001;
                            startTime = input.readFixed64();
                            break;
                        }
                        case 16: {
                            presenceBits |= 0x00000002;
                            endTime = input.readUInt64();
                            break;
                        }
                        case 24: {
                            presenceBits |= 0x00000004;
                            eventCount = input.readSInt32();
                            break;
                        }
                        case 32: {
                            presenceBits |= 0x00000008;
                            batchSize = input.readUInt32();
                            break;
                        }
                        case 40: {
                            presenceBits |= 0x00000010;
                            flags = input.readUInt32();
                            break;
                        }
                        case 50: {
                            presenceBits |= 0x00000020;
                            sessionId = input.readBytes();
                            break;
                        }
                        case 58: {
                            presenceBits |= 0x00000040;
                            deviceModel = input.readBytes();
                            break;
                        }
                        case 65: {
                            presenceBits |= 0x00000080;
                            bytesSent = input.readFixed64();
                            break;
                        }
                        case 77: {
                            presenceBits |= 0x00000100;
                            retries = input.readFixed32();
                            break;
                        }
                    }
                }
            }

            /**
             * Same layout as the message's bits: field n uses bit 1 << (n - 1). retries, field 9,
             * is 0x100, so nine bits are in use.
             */
            private int presenceBits;

            private long startTime ;

            /**
             * The bit is set for any value, including 0 or a negative number, so the field then
             * counts as present for isInitialized.
             */
            public final SessionInfoBuilder setStartTime(long value) {
                presenceBits |= 0x00000001;
                startTime = value;
                return this;
            }

            private long endTime ;

            public final SessionInfoBuilder setEndTime(long value) {
                presenceBits |= 0x00000002;
                endTime = value;
                return this;
            }

            private int eventCount ;

            /**
             * Any int is accepted, 0 included. Setting it satisfies the eventCount requirement.
             */
            public final SessionInfoBuilder setEventCount(int value) {
                presenceBits |= 0x00000004;
                eventCount = value;
                return this;
            }

            private int batchSize ;

            public final SessionInfoBuilder setBatchSize(int value) {
                presenceBits |= 0x00000008;
                batchSize = value;
                return this;
            }

            private int flags ;

            public final SessionInfoBuilder setFlags(int value) {
                presenceBits |= 0x00000010;
                flags = value;
                return this;
            }

            private Object sessionId = "";

            /**
             * A null is refused. An empty String is accepted and marks the field present.
             */
            public final SessionInfoBuilder setSessionId(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                presenceBits |= 0x00000020;
                sessionId = value;
                return this;
            }

            private Object deviceModel = "";

            public final SessionInfoBuilder setDeviceModel(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                presenceBits |= 0x00000040;
                deviceModel = value;
                return this;
            }

            private long bytesSent ;

            public final SessionInfoBuilder setBytesSent(long value) {
                presenceBits |= 0x00000080;
                bytesSent = value;
                return this;
            }

            private int retries ;

            public final SessionInfoBuilder setRetries(int value) {
                presenceBits |= 0x00000100;
                retries = value;
                return this;
            }

            @Override
            public final SessionInfoBuilder clone() {
                return copy();
            }

            public final SessionInfo getDefaultInstanceForType() {
                return SessionInfo.getDefaultInstance();
            }

            public final boolean isInitialized() {
                return buildPartial().isInitialized();
            }

        }
    }

    /**
     * Request message whose only required field is priority.
     */
    public static final class TaskRequest extends GeneratedMessageLite {

        private static final long serialVersionUID = 0L;

        private TaskRequest() {
        }

        private TaskRequest(TaskRequestBuilder builder) {
            super(builder);
        }

        private byte memoizedIsInitialized = -1;

        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) return isInitialized == 1;

            // priority is the only required field. The other four may be absent.
            if (!hasPriority()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        // Bit flags of the fields that have been set
        private int presenceBits;

        private long timestamp;

        // Holds either a String or its encoded bytes
        private Object label;

        private Priority priority;

        private long deadline;

        private int retryCount;

        @Override
        public final void writeTo(CodedOutputStream output)
                                            throws IOException {
            // The size pass runs first and leaves label encoded, so the write below reuses the
            // stored bytes.
            getSerializedSize();
            int bits = presenceBits;
            if ((bits & 0x00000001) == 0x00000001) {
                output.writeFixed64(1, timestamp);
            }
            if ((bits & 0x00000002) == 0x00000002) {
                output.writeBytes(2, getLabelBytes());
            }
            if ((bits & 0x00000004) == 0x00000004) {
                output.writeEnum(3, priority.getNumber());
            }
            if ((bits & 0x00000008) == 0x00000008) {
                output.writeFixed64(4, deadline);
            }
            if ((bits & 0x00000010) == 0x00000010) {
                output.writeFixed32(5, retryCount);
            }
        }

        private int memoizedSerializedSize = -1;

        @Override
        public final int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size == -1) {
                size = 0;

                if ((presenceBits & 0x00000001) == 0x00000001) {
                    size += CodedOutputStream
                            .computeFixed64Size(1, timestamp);
                }
                if ((presenceBits & 0x00000002) == 0x00000002) {
                    size += CodedOutputStream
                            .computeBytesSize(2, getLabelBytes());
                }
                if ((presenceBits & 0x00000004) == 0x00000004) {
                    size += CodedOutputStream
                            .computeEnumSize(3, priority.getNumber());
                }
                if ((presenceBits & 0x00000008) == 0x00000008) {
                    size += CodedOutputStream
                            .computeFixed64Size(4, deadline);
                }
                if ((presenceBits & 0x00000010) == 0x00000010) {
                    size += CodedOutputStream
                            .computeFixed32Size(5, retryCount);
                }
                memoizedSerializedSize = size;
            }
            return size;
        }

        private static final TaskRequest DEFAULT_INSTANCE =
                new TaskRequest();

        static {
            // Values only; no presence bit is set. The default instance fails isInitialized,
            // because priority is required.
            DEFAULT_INSTANCE.timestamp = 0L;
            DEFAULT_INSTANCE.label = "";
            DEFAULT_INSTANCE.priority = Priority.PRIORITY_HIGH;
            DEFAULT_INSTANCE.deadline = 0L;
            DEFAULT_INSTANCE.retryCount = 0;
        }

        public static TaskRequest getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static TaskRequestBuilder newBuilder() {
            return TaskRequestBuilder.create();
        }

        // Encodes the label once and keeps the bytes
        private ByteString getLabelBytes() {
            Object ref = label;
            ByteString bs;
            if (ref instanceof String) {
                bs = ByteString.copyFromUtf8((String) ref);
                // After this, label holds bytes until getLabel turns it back into a String.
                label = bs;
            } else {
                bs = (ByteString) ref;
            }
            return bs;
        }

        public final boolean hasTimestamp() {
            return ((presenceBits & 0x00000001) == 0x00000001);
        }

        public final long getTimestamp() {
            return timestamp;
        }

        public final boolean hasLabel() {
            return ((presenceBits & 0x00000002) == 0x00000002);
        }

        /**
         * The decoded label is kept only when Internal.isValidUtf8(bs) returns true. Otherwise each call decodes
         * again.
         */
        public final String getLabel() {
            Object ref = label;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (Internal.isValidUtf8(bs)) {
                    label = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }

        public final boolean hasPriority() {
            return ((presenceBits & 0x00000004) == 0x00000004);
        }

        public final Priority getPriority() {
            return priority;
        }

        public final boolean hasDeadline() {
            return ((presenceBits & 0x00000008) == 0x00000008);
        }

        public final long getDeadline() {
            return deadline;
        }

        public final boolean hasRetryCount() {
            return ((presenceBits & 0x00000010) == 0x00000010);
        }

        public final int getRetryCount() {
            return retryCount;
        }

        @Override
        protected final Object writeReplace() throws java.io.ObjectStreamException {
            return super.writeReplace();
        }

        public final TaskRequest getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public final TaskRequestBuilder newBuilderForType() {
            return newBuilder();
        }

        public final TaskRequestBuilder toBuilder() {
            return newBuilder().mergeFrom(this);
        }

        public static final class TaskRequestBuilder extends
                GeneratedMessageLite.Builder<TaskRequest, TaskRequestBuilder> {

            private TaskRequestBuilder() {}

            private static TaskRequestBuilder create() {
                return new TaskRequestBuilder();
            }

            public final TaskRequestBuilder copy() {
                return new TaskRequestBuilder().mergeFrom(buildPartial());
            }

            /**
             * Rejects a message without priority. buildPartial skips this check.
             */
            public final TaskRequest build() {
                TaskRequest     result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public TaskRequest buildPartial() {
                TaskRequest     result   = new TaskRequest    (this);

                int     from_bitField0_ = presenceBits;
                int        to_bitField0_ = 0;

                if ((from_bitField0_ & 0x00000001) == 0x00000001) {
                    to_bitField0_ |= 0x00000001;
                }
                result.timestamp = timestamp;
                if ((from_bitField0_ & 0x00000002) == 0x00000002) {
                    to_bitField0_ |= 0x00000002;
                }
                result.label = label;
                if ((from_bitField0_ & 0x00000004) == 0x00000004) {
                    to_bitField0_ |= 0x00000004;
                }
                result.priority = priority;
                if ((from_bitField0_ & 0x00000008) == 0x00000008) {
                    to_bitField0_ |= 0x00000008;
                }
                result.deadline = deadline;
                if ((from_bitField0_ & 0x00000010) == 0x00000010) {
                    to_bitField0_ |= 0x00000010;
                }
                result.retryCount = retryCount;
                result.presenceBits = to_bitField0_;
                return result;
            }

            /**
             * Copies only the fields present in other. Merging the default instance returns at
             * once without touching the builder.
             */
            public TaskRequestBuilder mergeFrom(TaskRequest other) {
                if (other == TaskRequest.getDefaultInstance()) return this;
                if (other.hasTimestamp()) {
                    setTimestamp(other.getTimestamp());
                }
                if (other.hasLabel()) {
                    setLabel(other.getLabel());
                }
                if (other.hasPriority()) {
                    setPriority(other.getPriority());
                }
                if (other.hasDeadline()) {
                    setDeadline(other.getDeadline());
                }
                if (other.hasRetryCount()) {
                    setRetryCount(other.getRetryCount());
                }
                return this;
            }

            public final TaskRequestBuilder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry) throws IOException {

                // Reads fields until the end of input or a field that cannot be skipped
                for (;;) {
                    int tag = input.readTag();
                    // Same tag layout as TransitionEvent: 9, 18, 24, 33 and 45 are fields 1 to 5.
                    // A repeated field keeps the last value read.
                    switch (tag) {
                        case 0:

                            return this;
                        default: {
                            if (!parseUnknownField(input, extensionRegistry, tag)) {

                                return this;
                            }
                            break;
                        }
                        case 9: {
                            presenceBits |= 0x00000001;
                            timestamp = input.readFixed64();
                            break;
                        }
                        case 18: {
                            presenceBits |= 0x00000002;
                            label = input.readBytes();
                            break;
                        }
                        case 24: {
                            int rawValue = input.readEnum();
                            // A number outside 1 to 5 comes back null and is dropped. The presence
                            // bit stays clear, so the required priority counts as missing unless
                            // an earlier known value was read.
                            Priority value = Priority.forNumber(rawValue);
                            if (value != null) {
                                presenceBits |= 0x00000004;
                                priority = value;
                            }
                            break;
                        }
                        case 33: {
                            presenceBits |= 0x00000008;
                            deadline = input.readFixed64();
                            break;
                        }
                        case 45: {
                            presenceBits |= 0x00000010;
                            retryCount = input.readFixed32();
                            break;
                        }
                    }
                }
            }

            private int presenceBits;

            private long timestamp ;

            public final TaskRequestBuilder setTimestamp(long value) {
                presenceBits |= 0x00000001;
                timestamp = value;
                return this;
            }

            private Object label = "";

            public final TaskRequestBuilder setLabel(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                presenceBits |= 0x00000002;
                label = value;
                return this;
            }

            /**
             * PRIORITY_HIGH is only the unset value; it does not set the presence bit.
             * newBuilder().build() throws until setPriority is called.
             */
            private Priority priority = Priority.PRIORITY_HIGH;

            public final TaskRequestBuilder setPriority(Priority value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                presenceBits |= 0x00000004;
                priority = value;
                return this;
            }

            private long deadline ;

            public final TaskRequestBuilder setDeadline(long value) {
                presenceBits |= 0x00000008;
                deadline = value;
                return this;
            }

            private int retryCount ;

            public final TaskRequestBuilder setRetryCount(int value) {
                presenceBits |= 0x00000010;
                retryCount = value;
                return this;
            }

            @Override
            public final TaskRequestBuilder clone() {
                return copy();
            }

            public final TaskRequest getDefaultInstanceForType() {
                return TaskRequest.getDefaultInstance();
            }

            public final boolean isInitialized() {
                return buildPartial().isInitialized();
            }

        }

        /**
         * Wire numbers run 1 to 5 with no gaps. Anything else is dropped on read.
         */
        public enum Priority implements Internal.EnumLite {
            PRIORITY_HIGH(1), PRIORITY_NORMAL(2), PRIORITY_BACKGROUND(3), PRIORITY_OPPORTUNISTIC(4), PRIORITY_OFF(5);

            private final int number;

            private Priority(int number) {
                this.number = number;
            }

            public final int getNumber() {
                return (number);
            }

            public static Priority forNumber(int number) {
                switch(number) {
                    case 1: return PRIORITY_HIGH;
                    case 2: return PRIORITY_NORMAL;
                    case 3: return PRIORITY_BACKGROUND;
                    case 4: return PRIORITY_OPPORTUNISTIC;
                    case 5: return PRIORITY_OFF;
                    default: return null;
                }
            }

            private static Internal.EnumLiteMap<Priority> internalValueMap =
                    new Internal.EnumLiteMap<TaskRequest.Priority>() {
                        public Priority findValueByNumber(int number) {
                            return Priority.forNumber(number);
                        }
                    };
        }
    }
}
