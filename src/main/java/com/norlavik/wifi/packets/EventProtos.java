/*
 * Defines protocol buffer lite messages and their enums, each built through a nested builder and
 * written or read in the protobuf wire format. A builder's setters store a value and raise a bit
 * in its presenceBits. buildPartial copies the values and bits into a new message, and build also
 * rejects a message whose required fields have no bit. A message's writeTo first runs
 * getSerializedSize, which caches the byte count and turns String fields into encoded bytes, and
 * then writes only the fields whose bit is set. Parsing runs the other way: a builder's stream
 * mergeFrom reads tags until the end of input, setting bits and values as it goes.
 */
package com.norlavik.wifi.packets;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;

import java.io.IOException;

/**
 * Holds only nested types; all behaviour lives in the message classes, their builders and their
 * enums.
 */
public final class EventProtos {

    /**
     * Enum stored in Envelope.type. Its constants carry the wire numbers 1, 2 and 3, and no
     * constant has number 0, so each wire number is its ordinal plus one.
     */
    public enum PayloadType implements Internal.EnumLite {
        DATA(1), META_DATA(2), PRIORITY_META_DATA(3);

        /**
         * The value written to and read from the wire. Writers call getNumber, never ordinal, so
         * the encoding depends only on this number.
         */
        private final int number;

        private PayloadType(int number) {
            this.number = number;
        }

        public final int getNumber() {
            return (number);
        }

        /**
         * Reverse of getNumber, used by the parser: 2 gives META_DATA, while 0, 4 or any negative
         * number gives null, which the Envelope parser treats as leaving the field unset.
         */
        public static PayloadType forNumber(int number) {
            switch(number) {
                case 1: return DATA;
                case 2: return META_DATA;
                case 3: return PRIORITY_META_DATA;
                default: return null;
            }
        }

        /**
         * Exposes forNumber through the protobuf EnumLiteMap interface, so a lookup through it
         * gives the same null for numbers outside 1 to 3.
         */
        private static Internal.EnumLiteMap<PayloadType> internalValueMap =
                new Internal.EnumLiteMap<PayloadType>() {
                    public PayloadType findValueByNumber(int number) {
                        return PayloadType.forNumber(number);
                    }
                };
    }


    /**
     * Message with one required enum field, type, tracked by bit 0x1 of presenceBits. The message
     * has no setters; to change one, call toBuilder, set fields and build a new message.
     */
    public static final class Envelope extends GeneratedMessageLite {

        private static final long serialVersionUID = 0L;

        private Envelope() {
        }

        /**
         * Called from buildPartial, which then assigns type and presenceBits directly.
         */
        private Envelope(EnvelopeBuilder builder) {
            super(builder);
        }

        /**
         * Tri-state cache for isInitialized: -1 means not yet checked, 0 means a required field
         * was missing, and 1 means all were present. The value is stored on the first call and
         * never cleared.
         */
        private byte memoizedIsInitialized = -1;

        /**
         * Returns true only when type has its presence bit. The default instance fails this check,
         * because its static block gives type a value but never sets the bit.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) return isInitialized == 1;

            if (!hasType()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        // Bit flags of the fields that have been set
        private int presenceBits;

        /**
         * Meaningful only when bit 0x1 is set; otherwise it holds DATA, copied from the builder's
         * starting value or set by the static block.
         */
        private PayloadType type;

        @Override
        public final void writeTo(CodedOutputStream output)
                                            throws IOException {
            // The size pass comes first so that memoizedSerializedSize is filled before any bytes
            // go out; with only an enum field here, no string needs encoding.
            getSerializedSize();
            int bits = presenceBits;
            // An unset field writes nothing, so a message without type encodes to zero bytes. For
            // META_DATA the output is tag byte 8 (field 1 shifted left by three, with varint wire
            // type 0) followed by value byte 2.
            if ((bits & 0x00000001) == 0x00000001) {
                output.writeEnum(1, type.getNumber());
            }
        }

        /**
         * -1 marks a size not yet computed. A built message has no setters, so once stored the
         * size matches the fields for the message's lifetime.
         */
        private int memoizedSerializedSize = -1;

        @Override
        public final int getSerializedSize() {
            // Reads the cache once into a local; when it is -1, the size is summed from the fields
            // whose bits are set and then stored. For type DATA, computeEnumSize(1, 1) gives 1 tag
            // byte plus 1 value byte, so the result is 2.
            int size = memoizedSerializedSize;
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

        /**
         * Shared instance with presenceBits at 0, returned by getDefaultInstance and compared by
         * identity in mergeFrom; hasType on it is false.
         */
        private static final Envelope DEFAULT_INSTANCE =
                new Envelope();

        static {
            // Gives getType something to return on the default instance, even though hasType
            // reports false.
            DEFAULT_INSTANCE.type = PayloadType.DATA;
        }

        public static Envelope getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Each call makes a fresh builder with no bits set and type at DATA.
         */
        public static EnvelopeBuilder newBuilder() {
            return EnvelopeBuilder.create();
        }

        /**
         * Tests bit 0x1 instead of comparing type with null or DATA, so an explicitly set DATA can
         * be told apart from an unset field.
         */
        public final boolean hasType() {
            return ((presenceBits & 0x00000001) == 0x00000001);
        }

        /**
         * Returns the stored value whether or not the field is set; check hasType to tell a real
         * DATA from the fallback.
         */
        public final PayloadType getType() {
            return type;
        }

        @Override
        protected final Object writeReplace() throws java.io.ObjectStreamException {
            // Java serialization is delegated to GeneratedMessageLite's writeReplace, so the
            // object written out is whatever that base method returns.
            return super.writeReplace();
        }

        public final Envelope getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Returns an empty builder, not one seeded with this message's values; toBuilder does
         * that.
         */
        public final EnvelopeBuilder newBuilderForType() {
            return newBuilder();
        }

        public final EnvelopeBuilder toBuilder() {
            // Starts from an empty builder and copies only the fields whose bit is set, so an
            // unset type stays unset in the new builder.
            return newBuilder().mergeFrom(this);
        }

        /**
         * Mutable counterpart of Envelope. Setters and the stream mergeFrom change its state, and
         * each build or buildPartial call takes a snapshot of that state in a new message.
         */
        public static final class EnvelopeBuilder extends
                GeneratedMessageLite.Builder<Envelope, EnvelopeBuilder> {

            private EnvelopeBuilder() {}

            /**
             * The only way to get an instance, reached through Envelope.newBuilder, since the
             * constructor is private.
             */
            private static EnvelopeBuilder create() {
                return new EnvelopeBuilder();
            }

            public final EnvelopeBuilder copy() {
                // Round-trips through buildPartial, so only fields with a presence bit reach the
                // new builder, which can then change without affecting this one.
                return new EnvelopeBuilder().mergeFrom(buildPartial());
            }

            /**
             * Throws when the required field is missing. buildPartial returns the message
             * without this check.
             */
            public final Envelope build() {
                // The check runs on the freshly built message's isInitialized, so the exception
                // receives exactly the message that failed.
                Envelope     result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public Envelope buildPartial() {
                // Each call allocates a separate message; two calls give two distinct objects with
                // equal field values.
                Envelope     result   = new Envelope    (this);

                // Bits are copied one at a time instead of assigning the whole int, so bits the
                // message does not define never reach it. For Envelope only 0x1 can pass: a
                // builder value of 0x1 gives 0x1, and 0 gives 0.
                int     from_bitField0_ = presenceBits;
                int        to_bitField0_ = 0;

                if ((from_bitField0_ & 0x00000001) == 0x00000001) {
                    to_bitField0_ |= 0x00000001;
                }
                // The value is copied even when the bit is clear; the message then holds the
                // builder's DATA while hasType stays false.
                result.type = type;
                result.presenceBits = to_bitField0_;
                return result;
            }

            public EnvelopeBuilder mergeFrom(Envelope other) {
                // The default instance has no bits, so merging it would change nothing; the
                // identity check just returns early.
                if (other == Envelope.getDefaultInstance()) return this;
                // Only a set field overwrites; an unset type in other leaves this builder's type
                // and bit as they were.
                if (other.hasType()) {
                    setType(other.getType());
                }
                return this;
            }

            /**
             * Parses encoded fields into this builder, merging over values already set: a later
             * field 1 overwrites an earlier one, and input with no field 1 leaves type as it was.
             */
            public final EnvelopeBuilder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry) throws IOException {

                // Reads fields until the end of input or a field that cannot be skipped
                for (;;) {
                    // readTag returns 0 at the end of input, which the case 0 branch uses to stop.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:

                            return this;
                        default: {
                            // Other fields, and field 1 with a wire type other than varint, arrive
                            // here and are skipped by parseUnknownField; a false result, such as
                            // for an end-group tag, ends parsing.
                            if (!parseUnknownField(input, extensionRegistry, tag)) {

                                return this;
                            }
                            break;
                        }
                        // Tag 8 is field 1 with varint wire type 0. An enum number outside 1 to 3,
                        // such as 7, makes forNumber return null, and the value is dropped with
                        // the bit left as it was.
                        case 8: {
                            int rawValue = input.readEnum();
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
             * Starting value that buildPartial copies into messages whose type was never set.
             */
            private PayloadType type = PayloadType.DATA;

            /**
             * Rejects null before touching any state, so a failed call leaves both the bit and the
             * old value unchanged.
             */
            public final EnvelopeBuilder setType(PayloadType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                presenceBits |= 0x00000001;
                type = value;
                return this;
            }

            @Override
            public final EnvelopeBuilder clone() {
                // Same as copy: a new builder holding only the set fields.
                return copy();
            }

            public final Envelope getDefaultInstanceForType() {
                return Envelope.getDefaultInstance();
            }

            public final boolean isInitialized() {
                // Builds a throwaway message on every call, so the builder caches nothing and a
                // later setType shows up at once.
                return buildPartial().isInitialized();
            }

        }
    }

    /**
     * Message with five fields numbered 1 to 5, each tracked by one presenceBits bit in field
     * order: timestamp 0x1, source 0x2, state 0x4, producer 0x8 and errorCode 0x10.
     */
    public static final class TransitionEvent extends GeneratedMessageLite {

        private static final long serialVersionUID = 0L;

        private TransitionEvent() {
        }

        private TransitionEvent(TransitionEventBuilder builder) {
            super(builder);
        }

        /**
         * Caches the isInitialized answer: -1 until the first check, then 0 or 1 for the life of
         * the message.
         */
        private byte memoizedIsInitialized = -1;

        /**
         * Returns false for the default instance, whose presenceBits are 0 even though its state
         * holds SCAN_FINISHED.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) return isInitialized == 1;

            // state is the only required field. timestamp, source, producer and errorCode may be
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

        /**
         * Written as fixed64, so it always costs 8 value bytes on the wire whatever its value, 0
         * included.
         */
        private long timestamp;

        // Holds either a String or its encoded bytes
        private Object source;

        /**
         * Meaningful only with bit 0x4; without it, it holds SCAN_FINISHED copied from the builder
         * or set by the static block.
         */
        private State state;

        /**
         * Another fixed64 field, field 4, always 9 bytes with its tag when set.
         */
        private long producer;

        /**
         * Written as fixed32, so a set errorCode costs 5 bytes, 1 tag byte and 4 value bytes, even
         * for -1 or 0.
         */
        private int errorCode;

        @Override
        public final void writeTo(CodedOutputStream output)
                                            throws IOException {
            // The size pass runs before writing. It also passes source through getSourceBytes,
            // which stores the encoded bytes in source, so the write below reuses them.
            getSerializedSize();
            // Local copy of the bits; fields are written in ascending field-number order, 1
            // through 5, the same order the size pass counts them.
            int bits = presenceBits;
            if ((bits & 0x00000001) == 0x00000001) {
                output.writeFixed64(1, timestamp);
            }
            if ((bits & 0x00000002) == 0x00000002) {
                output.writeBytes(2, getSourceBytes());
            }
            if ((bits & 0x00000004) == 0x00000004) {
                // The enum goes out as its wire number: PRODUCER_FAILURE writes 5, not its ordinal
                // 3.
                output.writeEnum(3, state.getNumber());
            }
            if ((bits & 0x00000008) == 0x00000008) {
                output.writeFixed64(4, producer);
            }
            if ((bits & 0x00000010) == 0x00000010) {
                output.writeFixed32(5, errorCode);
            }
        }

        /**
         * -1 until getSerializedSize first runs; the stored sum then serves every later call,
         * including the one inside writeTo.
         */
        private int memoizedSerializedSize = -1;

        @Override
        public final int getSerializedSize() {
            // Worked sum with timestamp, source "ab" and state SWITCHED set: 9 for the fixed64, 1
            // tag plus 1 length plus 2 data bytes for source, and 2 for the enum, 15 in total.
            int size = memoizedSerializedSize;
            if (size == -1) {
                size = 0;

                if ((presenceBits & 0x00000001) == 0x00000001) {
                    size += CodedOutputStream
                            .computeFixed64Size(1, timestamp);
                }
                // Calling getSourceBytes here swaps a String source for its UTF-8 bytes, so a
                // later getSource call decodes once more.
                if ((presenceBits & 0x00000002) == 0x00000002) {
                    size += CodedOutputStream
                            .computeBytesSize(2, getSourceBytes());
                }
                if ((presenceBits & 0x00000004) == 0x00000004) {
                    size += CodedOutputStream
                            .computeEnumSize(3, state.getNumber());
                }
                if ((presenceBits & 0x00000008) == 0x00000008) {
                    size += CodedOutputStream
                            .computeFixed64Size(4, producer);
                }
                if ((presenceBits & 0x00000010) == 0x00000010) {
                    size += CodedOutputStream
                            .computeFixed32Size(5, errorCode);
                }
                memoizedSerializedSize = size;
            }
            return size;
        }

        /**
         * Shared instance with presenceBits 0; mergeFrom compares against it by identity, and
         * every has method on it returns false.
         */
        private static final TransitionEvent DEFAULT_INSTANCE =
                new TransitionEvent();

        static {
            // Values only; no bit is set, so these are what the getters return while every has
            // method reports false.
            DEFAULT_INSTANCE.timestamp = 0L;
            DEFAULT_INSTANCE.source = "";
            DEFAULT_INSTANCE.state = State.SCAN_FINISHED;
            DEFAULT_INSTANCE.producer = 0L;
            DEFAULT_INSTANCE.errorCode = 0;
        }

        /**
         * Returns the same object on each call, so identity comparisons such as the one in
         * mergeFrom hold.
         */
        public static TransitionEvent getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Fresh builder whose unset fields start at the same values as the default instance and
         * whose presenceBits are 0.
         */
        public static TransitionEventBuilder newBuilder() {
            return TransitionEventBuilder.create();
        }

        // Encodes the source once and keeps the bytes
        private ByteString getSourceBytes() {
            Object ref = source;
            ByteString bs;
            // A String is encoded with copyFromUtf8 and the result replaces it in the field; a
            // ByteString, which is what parsing stores, is returned as is.
            if (ref instanceof String) {
                bs = ByteString.copyFromUtf8((String) ref);
                source = bs;
            } else {
                bs = (ByteString) ref;
            }
            return bs;
        }

        /**
         * Tests bit 0x1 only, so a timestamp explicitly set to 0 still reports true.
         */
        public final boolean hasTimestamp() {
            return ((presenceBits & 0x00000001) == 0x00000001);
        }

        /**
         * Returns 0 when the field is unset, the same as an explicit 0; hasTimestamp tells the two
         * apart.
         */
        public final long getTimestamp() {
            return timestamp;
        }

        /**
         * Bit 0x2; true after setSource or after parsing tag 18, even for a zero-length value.
         */
        public final boolean hasSource() {
            return ((presenceBits & 0x00000002) == 0x00000002);
        }

        /**
         * The decoded String replaces the stored bytes only when Internal.isValidUtf8(bs) returns true. Otherwise
         * every call decodes again and the field stays in bytes form.
         */
        public final String getSource() {
            Object ref = source;
            // A bytes-form field comes either from parsing or from an earlier getSourceBytes call
            // during a size pass.
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (Internal.isValidUtf8(bs)) {
                    source = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * Bit 0x4, set by setState or by parsing tag 24 with a known State number.
         */
        public final boolean hasState() {
            return ((presenceBits & 0x00000004) == 0x00000004);
        }

        /**
         * Returns SCAN_FINISHED when unset; combine it with hasState to tell that from a real
         * SCAN_FINISHED.
         */
        public final State getState() {
            return state;
        }

        public final boolean hasProducer() {
            return ((presenceBits & 0x00000008) == 0x00000008);
        }

        /**
         * Zero when unset, as with timestamp.
         */
        public final long getProducer() {
            return producer;
        }

        /**
         * Bit 0x10, the highest bit this message uses.
         */
        public final boolean hasErrorCode() {
            return ((presenceBits & 0x00000010) == 0x00000010);
        }

        public final int getErrorCode() {
            return errorCode;
        }

        @Override
        protected final Object writeReplace() throws java.io.ObjectStreamException {
            // Delegates Java serialization to GeneratedMessageLite, as Envelope does.
            return super.writeReplace();
        }

        public final TransitionEvent getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Empty builder; use toBuilder to start from this message's values.
         */
        public final TransitionEventBuilder newBuilderForType() {
            return newBuilder();
        }

        public final TransitionEventBuilder toBuilder() {
            // Copies only set fields. A set source goes through getSource, so a bytes-form value
            // is decoded to a String here before setSource stores it.
            return newBuilder().mergeFrom(this);
        }

        /**
         * Mutable builder for TransitionEvent. Every setter raises the matching bit, and
         * buildPartial or build takes a snapshot of the current values in a new message.
         */
        public static final class TransitionEventBuilder extends
                GeneratedMessageLite.Builder<TransitionEvent, TransitionEventBuilder> {

            private TransitionEventBuilder() {}

            private static TransitionEventBuilder create() {
                return new TransitionEventBuilder();
            }

            public final TransitionEventBuilder copy() {
                // Goes through buildPartial, so a builder missing state can still be copied; the
                // check in build is not applied.
                return new TransitionEventBuilder().mergeFrom(buildPartial());
            }

            /**
             * Throws when state has no bit: a builder with only timestamp and source set fails
             * here, while buildPartial succeeds.
             */
            public final TransitionEvent build() {
                TransitionEvent     result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Each field's bit and value are carried across separately. Values travel even with a
             * clear bit, so the message's getters return the builder's starting values for unset
             * fields.
             */
            public TransitionEvent buildPartial() {
                TransitionEvent     result   = new TransitionEvent    (this);

                // With bits 0x1, 0x4 and 0x10 set in the builder, to_bitField0_ ends as 0x15, and
                // the message reports hasTimestamp, hasState and hasErrorCode.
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
                // bytes. Both forms are accepted, because the getters and getSourceBytes convert
                // on demand.
                result.source = source;
                if ((from_bitField0_ & 0x00000004) == 0x00000004) {
                    to_bitField0_ |= 0x00000004;
                }
                result.state = state;
                if ((from_bitField0_ & 0x00000008) == 0x00000008) {
                    to_bitField0_ |= 0x00000008;
                }
                result.producer = producer;
                if ((from_bitField0_ & 0x00000010) == 0x00000010) {
                    to_bitField0_ |= 0x00000010;
                }
                result.errorCode = errorCode;
                result.presenceBits = to_bitField0_;
                return result;
            }

            public TransitionEventBuilder mergeFrom(TransitionEvent other) {
                // Identity shortcut: the default instance has no bits, so merging it would change
                // nothing anyway.
                if (other == TransitionEvent.getDefaultInstance()) return this;
                if (other.hasTimestamp()) {
                    setTimestamp(other.getTimestamp());
                }
                // getSource may decode bytes; the builder then stores a String whichever form
                // other held.
                if (other.hasSource()) {
                    setSource(other.getSource());
                }
                // Fields set in other override this builder's values; fields unset in other leave
                // this builder untouched.
                if (other.hasState()) {
                    setState(other.getState());
                }
                if (other.hasProducer()) {
                    setProducer(other.getProducer());
                }
                if (other.hasErrorCode()) {
                    setErrorCode(other.getErrorCode());
                }
                return this;
            }

            /**
             * Merges encoded fields into this builder; when a field repeats, each occurrence
             * overwrites the one before, so the last timestamp on the wire wins.
             */
            public final TransitionEventBuilder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry) throws IOException {

                // Reads fields until the end of input or a field that cannot be skipped
                for (;;) {
                    // A 0 from readTag means the end of input and ends the loop through case 0.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:

                            return this;
                        default: {
                            // Any tag not matched below, including a known field number with an
                            // unexpected wire type, is skipped by parseUnknownField; a false
                            // return stops parsing.
                            if (!parseUnknownField(input, extensionRegistry, tag)) {

                                return this;
                            }
                            break;
                        }
                        // Tag 9 is field 1 with wire type 1: eight little-endian bytes read by
                        // readFixed64.
                        case 9: {
                            presenceBits |= 0x00000001;
                            timestamp = input.readFixed64();
                            break;
                        }
                        // Tag 18 is field 2, length-delimited. The raw bytes are stored without a
                        // UTF-8 check, and getSource decodes them later.
                        case 18: {
                            presenceBits |= 0x00000002;
                            source = input.readBytes();
                            break;
                        }
                        // Tag 24 is field 3 as a varint. State has no constant for 4, so a wire
                        // value of 4 maps to null and is dropped, leaving state and bit 0x4 as
                        // they were.
                        case 24: {
                            int rawValue = input.readEnum();
                            State value = State.forNumber(rawValue);
                            if (value != null) {
                                presenceBits |= 0x00000004;
                                state = value;
                            }
                            break;
                        }
                        // Tag 33 is field 4 with wire type 1: 4 shifted left by 3 is 32, plus 1.
                        case 33: {
                            presenceBits |= 0x00000008;
                            producer = input.readFixed64();
                            break;
                        }
                        // Tag 45 is field 5 with wire type 5, a fixed32: 40 plus 5.
                        case 45: {
                            presenceBits |= 0x00000010;
                            errorCode = input.readFixed32();
                            break;
                        }
                    }
                }
            }

            private int presenceBits;

            /**
             * Zero until setTimestamp or a parsed field 1 changes it.
             */
            private long timestamp ;

            public final TransitionEventBuilder setTimestamp(long value) {
                presenceBits |= 0x00000001;
                timestamp = value;
                return this;
            }

            /**
             * Either a String from setSource or a ByteString from parsing; buildPartial passes on
             * whichever it holds.
             */
            private Object source = "";

            /**
             * A null argument throws before either the bit or the value changes.
             */
            public final TransitionEventBuilder setSource(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                presenceBits |= 0x00000002;
                source = value;
                return this;
            }

            /**
             * Starting value; build still fails until setState or parsing sets bit 0x4, even
             * though this value is not null.
             */
            private State state = State.SCAN_FINISHED;

            /**
             * Rejects null, so once bit 0x4 is set, the state.getNumber() call in writeTo has an
             * object to work on.
             */
            public final TransitionEventBuilder setState(State value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                presenceBits |= 0x00000004;
                state = value;
                return this;
            }

            private long producer ;

            /**
             * Any long is stored, and fixed64 encoding costs the same 9 bytes for every value.
             */
            public final TransitionEventBuilder setProducer(long value) {
                presenceBits |= 0x00000008;
                producer = value;
                return this;
            }

            private int errorCode ;

            /**
             * Any int is stored, negatives included; fixed32 writes the 32 bits unchanged, so -1
             * reads back as -1.
             */
            public final TransitionEventBuilder setErrorCode(int value) {
                presenceBits |= 0x00000010;
                errorCode = value;
                return this;
            }

            @Override
            public final TransitionEventBuilder clone() {
                // Same result as copy.
                return copy();
            }

            public final TransitionEvent getDefaultInstanceForType() {
                return TransitionEvent.getDefaultInstance();
            }

            public final boolean isInitialized() {
                // Builds a new message on every call, so the answer always reflects the current
                // state bit.
                return buildPartial().isInitialized();
            }

        }

        /**
         * Wire numbers for TransitionEvent.state. No constant has number 4, so from
         * PRODUCER_FAILURE on, number and ordinal diverge by two: PRODUCER_FAILURE is number 5 at
         * ordinal 3.
         */
        public enum State implements Internal.EnumLite {
            SCAN_FINISHED(1), SWITCHING(2), SWITCHED(3),  PRODUCER_FAILURE(5), PRODUCER_ARRIVED(6), PRODUCER_LEFT(7);

            private final int number;

            private State(int number) {
                this.number = number;
            }

            public final int getNumber() {
                return (number);
            }

            /**
             * Inverse of getNumber: 4, 0 and anything above 7 return null, which the parser treats
             * as an unknown value and drops.
             */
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

            /**
             * Wraps forNumber in the EnumLiteMap interface, so a lookup of 4 through it also
             * yields null.
             */
            private static Internal.EnumLiteMap<State> internalValueMap =
                    new Internal.EnumLiteMap<TransitionEvent.State>() {
                        public State findValueByNumber(int number) {
                            return State.forNumber(number);
                        }
                    };
        }
    }

    /**
     * Session message with three required fields, timestamp, bssid and strength, plus six
     * optional ones.
     */
    public static final class SessionInfo extends GeneratedMessageLite {

        private static final long serialVersionUID = 0L;

        private SessionInfo() {
        }

        private SessionInfo(SessionInfoBuilder builder) {
            super(builder);
        }

        /**
         * -1 until checked, then 0 or 1, so the three required-field tests run at most once per
         * message.
         */
        private byte memoizedIsInitialized = -1;

        /**
         * Example: a message with timestamp and strength but no bssid fails at the second test and
         * caches 0.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) return isInitialized == 1;

            // timestamp, bssid and strength are required. The check stops at the first one
            // missing and caches false.
            if (!hasTimestamp()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasBssid()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasStrength()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        // Bit flags of the fields that have been set
        private int presenceBits;

        /**
         * fixed64, field 1: always 9 bytes with its tag when set.
         */
        private long timestamp;

        /**
         * Written as an unsigned varint, so small values are short and a negative long takes the
         * full 10 bytes; a value below 2^48 needs at most 7 value bytes.
         */
        private long bssid;

        /**
         * Written with sint32 zigzag coding, which keeps negative values short: -60 becomes 119
         * and fits in one varint byte.
         */
        private int strength;

        /**
         * Written as an unsigned 32-bit varint; channel 11 takes one value byte, but a negative
         * int takes 5.
         */
        private int channel;

        /**
         * Same unsigned varint coding as channel: values up to 127 take one byte, and 128 to 16383
         * take two.
         */
        private int beaconInterval;

        // Holds either a String or its encoded bytes
        private Object ssid;

        // Holds either a String or its encoded bytes
        private Object source;

        /**
         * fixed64 like timestamp, here as field 8.
         */
        private long producer;

        /**
         * fixed32, field 9: always 5 bytes with its tag, for any value.
         */
        private int retries;

        @Override
        public final void writeTo(CodedOutputStream output)
                                            throws IOException {
            // The size pass runs first and leaves ssid and source in their encoded form,
            // so the writes below do not encode them a second time.
            getSerializedSize();
            // Fields go out in field-number order, 1 to 9, each only when its bit is set.
            int bits = presenceBits;
            if ((bits & 0x00000001) == 0x00000001) {
                output.writeFixed64(1, timestamp);
            }
            if ((bits & 0x00000002) == 0x00000002) {
                // Example: bssid 300 writes tag byte 16, then varint bytes 0xAC 0x02.
                output.writeUInt64(2, bssid);
            }
            if ((bits & 0x00000004) == 0x00000004) {
                // strength -1 zigzags to 1, so tag byte 24 and value byte 1 are written.
                output.writeSInt32(3, strength);
            }
            if ((bits & 0x00000008) == 0x00000008) {
                output.writeUInt32(4, channel);
            }
            if ((bits & 0x00000010) == 0x00000010) {
                output.writeUInt32(5, beaconInterval);
            }
            if ((bits & 0x00000020) == 0x00000020) {
                output.writeBytes(6, getSsidBytes());
            }
            if ((bits & 0x00000040) == 0x00000040) {
                output.writeBytes(7, getSourceBytes());
            }
            if ((bits & 0x00000080) == 0x00000080) {
                output.writeFixed64(8, producer);
            }
            if ((bits & 0x00000100) == 0x00000100) {
                output.writeFixed32(9, retries);
            }
        }

        /**
         * -1 until computed; the one stored sum serves later calls, including the one inside
         * writeTo.
         */
        private int memoizedSerializedSize = -1;

        @Override
        public final int getSerializedSize() {
            // Worked example with only timestamp, bssid 300 and strength -60 set: 9 + (1 + 2) + (1
            // + 1) = 14.
            int size = memoizedSerializedSize;
            if (size == -1) {
                size = 0;

                if ((presenceBits & 0x00000001) == 0x00000001) {
                    size += CodedOutputStream
                            .computeFixed64Size(1, timestamp);
                }
                if ((presenceBits & 0x00000002) == 0x00000002) {
                    size += CodedOutputStream
                            .computeUInt64Size(2, bssid);
                }
                if ((presenceBits & 0x00000004) == 0x00000004) {
                    size += CodedOutputStream
                            .computeSInt32Size(3, strength);
                }
                if ((presenceBits & 0x00000008) == 0x00000008) {
                    size += CodedOutputStream
                            .computeUInt32Size(4, channel);
                }
                if ((presenceBits & 0x00000010) == 0x00000010) {
                    size += CodedOutputStream
                            .computeUInt32Size(5, beaconInterval);
                }
                if ((presenceBits & 0x00000020) == 0x00000020) {
                    // An ssid of 5 ASCII characters costs 1 tag byte, 1 length byte and 5 data
                    // bytes, 7 in total.
                    size += CodedOutputStream
                            .computeBytesSize(6, getSsidBytes());
                }
                if ((presenceBits & 0x00000040) == 0x00000040) {
                    size += CodedOutputStream
                            .computeBytesSize(7, getSourceBytes());
                }
                if ((presenceBits & 0x00000080) == 0x00000080) {
                    size += CodedOutputStream
                            .computeFixed64Size(8, producer);
                }
                if ((presenceBits & 0x00000100) == 0x00000100) {
                    size += CodedOutputStream
                            .computeFixed32Size(9, retries);
                }
                memoizedSerializedSize = size;
            }
            return size;
        }

        /**
         * Shared instance; mergeFrom's identity check returns early for it.
         */
        private static final SessionInfo DEFAULT_INSTANCE =
                new SessionInfo();

        static {
            // Values only; no presence bit is set. The default instance therefore fails
            // isInitialized, since timestamp, bssid and strength are required.
            DEFAULT_INSTANCE.timestamp = 0L;
            DEFAULT_INSTANCE.bssid = 0L;
            DEFAULT_INSTANCE.strength = 0;
            DEFAULT_INSTANCE.channel = 0;
            DEFAULT_INSTANCE.beaconInterval = 0;
            DEFAULT_INSTANCE.ssid = "";
            DEFAULT_INSTANCE.source = "";
            DEFAULT_INSTANCE.producer = 0L;
            DEFAULT_INSTANCE.retries = 0;
        }

        public static SessionInfo getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Fresh builder with all nine values at their starting values and no bits set.
         */
        public static SessionInfoBuilder newBuilder() {
            return SessionInfoBuilder.create();
        }

        // Encodes the session id once and keeps the bytes
        private ByteString getSsidBytes() {
            Object ref = ssid;
            ByteString bs;
            if (ref instanceof String) {
                bs = ByteString.copyFromUtf8((String) ref);
                // After this, ssid holds bytes until getSsid turns it back into a
                // String.
                ssid = bs;
            } else {
                // Bytes come from parsing or from an earlier call of this method and are returned
                // without copying.
                bs = (ByteString) ref;
            }
            return bs;
        }

        // Encodes the device model once and keeps the bytes
        private ByteString getSourceBytes() {
            Object ref = source;
            ByteString bs;
            if (ref instanceof String) {
                bs = ByteString.copyFromUtf8((String) ref);
                // After this, source holds bytes until getSource turns it back into a
                // String.
                source = bs;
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

        /**
         * Bit 0x2, one of the three bits isInitialized requires.
         */
        public final boolean hasBssid() {
            return ((presenceBits & 0x00000002) == 0x00000002);
        }

        /**
         * 0 when unset; a message from build always has bit 0x2, while one from buildPartial may
         * not.
         */
        public final long getBssid() {
            return bssid;
        }

        /**
         * Bit 0x4, the last of the three required bits.
         */
        public final boolean hasStrength() {
            return ((presenceBits & 0x00000004) == 0x00000004);
        }

        /**
         * Returns the decoded int, so a parsed strength of -60 comes back as -60, not in its
         * zigzag form.
         */
        public final int getStrength() {
            return strength;
        }

        public final boolean hasChannel() {
            return ((presenceBits & 0x00000008) == 0x00000008);
        }

        /**
         * Read back as a signed int, so a channel written from a negative int comes back negative.
         */
        public final int getChannel() {
            return channel;
        }

        public final boolean hasBeaconInterval() {
            return ((presenceBits & 0x00000010) == 0x00000010);
        }

        public final int getBeaconInterval() {
            return beaconInterval;
        }

        /**
         * Bit 0x20; true after setSsid or after parsing tag 50.
         */
        public final boolean hasSsid() {
            return ((presenceBits & 0x00000020) == 0x00000020);
        }

        /**
         * Decoded text is kept only when Internal.isValidUtf8(bs) returns true. Otherwise each call decodes the
         * bytes again.
         */
        public final String getSsid() {
            Object ref = ssid;
            // A bytes-form ssid comes from parsing tag 50 or from getSsidBytes during a size pass.
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (Internal.isValidUtf8(bs)) {
                    ssid = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * Bit 0x40, set by setSource or by parsing tag 58.
         */
        public final boolean hasSource() {
            return ((presenceBits & 0x00000040) == 0x00000040);
        }

        /**
         * Same rule as getSsid: the String is cached only when Internal.isValidUtf8(bs) returns true.
         */
        public final String getSource() {
            Object ref = source;
            // A bytes-form source comes from parsing tag 58 or from getSourceBytes during a size
            // pass.
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (Internal.isValidUtf8(bs)) {
                    source = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * Bit 0x80.
         */
        public final boolean hasProducer() {
            return ((presenceBits & 0x00000080) == 0x00000080);
        }

        public final long getProducer() {
            return producer;
        }

        /**
         * Bit 0x100, the highest one in use, so presenceBits uses nine of its 32 bits.
         */
        public final boolean hasRetries() {
            return ((presenceBits & 0x00000100) == 0x00000100);
        }

        public final int getRetries() {
            return retries;
        }

        @Override
        protected final Object writeReplace() throws java.io.ObjectStreamException {
            // Delegates to the base class, as the other messages do.
            return super.writeReplace();
        }

        public final SessionInfo getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public final SessionInfoBuilder newBuilderForType() {
            return newBuilder();
        }

        public final SessionInfoBuilder toBuilder() {
            // Copies only set fields into a new builder; the string fields pass through getSsid
            // and getSource, so they arrive as Strings.
            return newBuilder().mergeFrom(this);
        }

        /**
         * Builder for SessionInfo. Its fields start at their initial values with presenceBits 0,
         * so build fails until timestamp, bssid and strength are set.
         */
        public static final class SessionInfoBuilder extends
                GeneratedMessageLite.Builder<SessionInfo, SessionInfoBuilder> {

            private SessionInfoBuilder() {}

            private static SessionInfoBuilder create() {
                return new SessionInfoBuilder();
            }

            public final SessionInfoBuilder copy() {
                // Round-trips through buildPartial, which skips the required-field check, so
                // copying an incomplete builder works.
                return new SessionInfoBuilder().mergeFrom(buildPartial());
            }

            /**
             * Needs bits 0x1, 0x2 and 0x4; any of the other six fields may be missing.
             */
            public final SessionInfo build() {
                SessionInfo     result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies the nine values and their bits. A clear bit still carries the builder's
             * starting value, so getters on the message return that initial value for unset
             * fields.
             */
            public SessionInfo buildPartial() {
                SessionInfo     result   = new SessionInfo    (this);

                // With only the three required bits set, to_bitField0_ ends as 0x7; adding ssid
                // makes it 0x27.
                int     from_bitField0_ = presenceBits;
                int        to_bitField0_ = 0;

                if ((from_bitField0_ & 0x00000001) == 0x00000001) {
                    to_bitField0_ |= 0x00000001;
                }
                result.timestamp = timestamp;
                if ((from_bitField0_ & 0x00000002) == 0x00000002) {
                    to_bitField0_ |= 0x00000002;
                }
                result.bssid = bssid;
                if ((from_bitField0_ & 0x00000004) == 0x00000004) {
                    to_bitField0_ |= 0x00000004;
                }
                result.strength = strength;
                if ((from_bitField0_ & 0x00000008) == 0x00000008) {
                    to_bitField0_ |= 0x00000008;
                }
                result.channel = channel;
                if ((from_bitField0_ & 0x00000010) == 0x00000010) {
                    to_bitField0_ |= 0x00000010;
                }
                result.beaconInterval = beaconInterval;
                if ((from_bitField0_ & 0x00000020) == 0x00000020) {
                    to_bitField0_ |= 0x00000020;
                }
                // The String or ByteString reference is shared with the builder; a later setSsid
                // replaces the builder's field and leaves the message's reference alone.
                result.ssid = ssid;
                if ((from_bitField0_ & 0x00000040) == 0x00000040) {
                    to_bitField0_ |= 0x00000040;
                }
                result.source = source;
                if ((from_bitField0_ & 0x00000080) == 0x00000080) {
                    to_bitField0_ |= 0x00000080;
                }
                result.producer = producer;
                if ((from_bitField0_ & 0x00000100) == 0x00000100) {
                    to_bitField0_ |= 0x00000100;
                }
                result.retries = retries;
                result.presenceBits = to_bitField0_;
                return result;
            }

            public SessionInfoBuilder mergeFrom(SessionInfo other) {
                // Identity shortcut; the default instance has no bits, so nothing would be copied.
                if (other == SessionInfo.getDefaultInstance()) return this;
                // Each set field in other overwrites this builder's value and unset ones leave it
                // untouched, so merging a message with only channel set changes channel alone.
                if (other.hasTimestamp()) {
                    setTimestamp(other.getTimestamp());
                }
                if (other.hasBssid()) {
                    setBssid(other.getBssid());
                }
                if (other.hasStrength()) {
                    setStrength(other.getStrength());
                }
                if (other.hasChannel()) {
                    setChannel(other.getChannel());
                }
                if (other.hasBeaconInterval()) {
                    setBeaconInterval(other.getBeaconInterval());
                }
                // getSsid decodes a bytes-form ssid, so the builder receives a String from here.
                if (other.hasSsid()) {
                    setSsid(other.getSsid());
                }
                if (other.hasSource()) {
                    setSource(other.getSource());
                }
                if (other.hasProducer()) {
                    setProducer(other.getProducer());
                }
                if (other.hasRetries()) {
                    setRetries(other.getRetries());
                }
                return this;
            }

            /**
             * Merges encoded fields into this builder; when a field repeats on the wire, the last
             * occurrence wins.
             */
            public final SessionInfoBuilder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry) throws IOException {

                // Reads fields until the end of input or a field that cannot be skipped
                for (;;) {
                    // A tag of 0 means the input is exhausted, and the case 0 branch returns.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:

                            return this;
                        default: {
                            // Unmatched tags, including a known field with a different wire type,
                            // are skipped; a false result stops parsing.
                            if (!parseUnknownField(input, extensionRegistry, tag)) {

                                return this;
                            }
                            break;
                        }
                        // Tag 9 is field 1 with wire type 1, a fixed64.
                        case 9: {
                            presenceBits |= 0x00000001;
                            timestamp = input.readFixed64();
                            break;
                        }
                        // Tag 16 is field 2 with wire type 0, read as an unsigned varint into a
                        // long.
                        case 16: {
                            presenceBits |= 0x00000002;
                            bssid = input.readUInt64();
                            break;
                        }
                        // Tag 24 is field 3 as a varint; readSInt32 undoes the zigzag coding, so
                        // 119 on the wire becomes -60.
                        case 24: {
                            presenceBits |= 0x00000004;
                            strength = input.readSInt32();
                            break;
                        }
                        // Tag 32 is field 4 as a varint, read as unsigned 32 bits into an int.
                        case 32: {
                            presenceBits |= 0x00000008;
                            channel = input.readUInt32();
                            break;
                        }
                        // Tag 40 is field 5 as a varint.
                        case 40: {
                            presenceBits |= 0x00000010;
                            beaconInterval = input.readUInt32();
                            break;
                        }
                        // Tag 50 is field 6, length-delimited: 6 shifted left by 3 is 48, plus
                        // wire type 2. The bytes stay undecoded until getSsid.
                        case 50: {
                            presenceBits |= 0x00000020;
                            ssid = input.readBytes();
                            break;
                        }
                        // Tag 58 is field 7, length-delimited: 56 plus 2.
                        case 58: {
                            presenceBits |= 0x00000040;
                            source = input.readBytes();
                            break;
                        }
                        // Tag 65 is field 8, fixed64: 64 plus 1.
                        case 65: {
                            presenceBits |= 0x00000080;
                            producer = input.readFixed64();
                            break;
                        }
                        // Tag 77 is field 9, fixed32: 72 plus 5.
                        case 77: {
                            presenceBits |= 0x00000100;
                            retries = input.readFixed32();
                            break;
                        }
                    }
                }
            }

            /**
             * Same bit layout as the message's presenceBits, so buildPartial can copy it bit for
             * bit.
             */
            private int presenceBits;

            private long timestamp ;

            /**
             * Any long is stored; setting it satisfies the first required field.
             */
            public final SessionInfoBuilder setTimestamp(long value) {
                presenceBits |= 0x00000001;
                timestamp = value;
                return this;
            }

            private long bssid ;

            /**
             * Any long is stored, negatives included; on the wire a negative value takes 10 varint
             * bytes.
             */
            public final SessionInfoBuilder setBssid(long value) {
                presenceBits |= 0x00000002;
                bssid = value;
                return this;
            }

            private int strength ;

            /**
             * Any int is accepted, 0 included. Setting it satisfies the strength requirement.
             */
            public final SessionInfoBuilder setStrength(int value) {
                presenceBits |= 0x00000004;
                strength = value;
                return this;
            }

            private int channel ;

            /**
             * Any int is stored; negatives cost 5 bytes on the wire with uint32 coding.
             */
            public final SessionInfoBuilder setChannel(int value) {
                presenceBits |= 0x00000008;
                channel = value;
                return this;
            }

            private int beaconInterval ;

            public final SessionInfoBuilder setBeaconInterval(int value) {
                presenceBits |= 0x00000010;
                beaconInterval = value;
                return this;
            }

            /**
             * A String from setSsid or a ByteString from parsing; both forms pass to the message
             * unchanged.
             */
            private Object ssid = "";

            /**
             * Null throws before the bit is raised.
             */
            public final SessionInfoBuilder setSsid(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                presenceBits |= 0x00000020;
                ssid = value;
                return this;
            }

            private Object source = "";

            /**
             * Null throws, leaving source and bit 0x40 as they were.
             */
            public final SessionInfoBuilder setSource(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                presenceBits |= 0x00000040;
                source = value;
                return this;
            }

            private long producer ;

            public final SessionInfoBuilder setProducer(long value) {
                presenceBits |= 0x00000080;
                producer = value;
                return this;
            }

            private int retries ;

            /**
             * fixed32 on the wire, so every value costs the same 5 bytes.
             */
            public final SessionInfoBuilder setRetries(int value) {
                presenceBits |= 0x00000100;
                retries = value;
                return this;
            }

            @Override
            public final SessionInfoBuilder clone() {
                // Same as copy.
                return copy();
            }

            public final SessionInfo getDefaultInstanceForType() {
                return SessionInfo.getDefaultInstance();
            }

            public final boolean isInitialized() {
                // Builds a new message on every call; nothing is cached on the builder.
                return buildPartial().isInitialized();
            }

        }
    }

    /**
     * Message with the same tags as TransitionEvent (9, 18, 24, 33 and 45), but field 2 is label
     * and field 3 is a Priority; isInitialized requires only priority.
     */
    public static final class TaskRequest extends GeneratedMessageLite {

        private static final long serialVersionUID = 0L;

        private TaskRequest() {
        }

        private TaskRequest(TaskRequestBuilder builder) {
            super(builder);
        }

        private byte memoizedIsInitialized = -1;

        /**
         * Caches false on the first call when bit 0x4 is missing; the default instance, with no
         * bits, returns false.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) return isInitialized == 1;

            if (!hasPriority()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        // Bit flags of the fields that have been set
        private int presenceBits;

        /**
         * fixed64, 9 bytes with its tag when set.
         */
        private long timestamp;

        // Holds either a String or its encoded bytes
        private Object label;

        private Priority priority;

        /**
         * fixed64 as well, field 4.
         */
        private long producer;

        /**
         * fixed32, 5 bytes with its tag when set, for any value.
         */
        private int retryCount;

        @Override
        public final void writeTo(CodedOutputStream output)
                                            throws IOException {
            // The size pass runs first: it fills memoizedSerializedSize and, through
            // getLabelBytes, leaves a String label stored as encoded bytes for the write below.
            getSerializedSize();
            int bits = presenceBits;
            if ((bits & 0x00000001) == 0x00000001) {
                output.writeFixed64(1, timestamp);
            }
            if ((bits & 0x00000002) == 0x00000002) {
                output.writeBytes(2, getLabelBytes());
            }
            if ((bits & 0x00000004) == 0x00000004) {
                // Writes the Priority's wire number, so PRIORITY_OFF writes 5.
                output.writeEnum(3, priority.getNumber());
            }
            if ((bits & 0x00000008) == 0x00000008) {
                output.writeFixed64(4, producer);
            }
            if ((bits & 0x00000010) == 0x00000010) {
                output.writeFixed32(5, retryCount);
            }
        }

        /**
         * -1 until the first getSerializedSize call.
         */
        private int memoizedSerializedSize = -1;

        @Override
        public final int getSerializedSize() {
            // Example: with only priority PRIORITY_NORMAL and retryCount 3 set, the sum is 2 for
            // the enum plus 5 for the fixed32, 7 in total.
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
                            .computeFixed64Size(4, producer);
                }
                if ((presenceBits & 0x00000010) == 0x00000010) {
                    size += CodedOutputStream
                            .computeFixed32Size(5, retryCount);
                }
                memoizedSerializedSize = size;
            }
            return size;
        }

        /**
         * Shared instance with no bits set; mergeFrom skips it by identity.
         */
        private static final TaskRequest DEFAULT_INSTANCE =
                new TaskRequest();

        static {
            DEFAULT_INSTANCE.timestamp = 0L;
            DEFAULT_INSTANCE.label = "";
            // Gives getPriority a value on the default instance, though hasPriority is false.
            DEFAULT_INSTANCE.priority = Priority.PRIORITY_HIGH;
            DEFAULT_INSTANCE.producer = 0L;
            DEFAULT_INSTANCE.retryCount = 0;
        }

        public static TaskRequest getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Fresh builder with priority at PRIORITY_HIGH but bit 0x4 clear, so build fails until
         * setPriority is called.
         */
        public static TaskRequestBuilder newBuilder() {
            return TaskRequestBuilder.create();
        }

        // Encodes the label once and keeps the bytes
        private ByteString getLabelBytes() {
            Object ref = label;
            ByteString bs;
            // A String is encoded to UTF-8 and stored back; a ByteString from parsing is returned
            // unchanged.
            if (ref instanceof String) {
                bs = ByteString.copyFromUtf8((String) ref);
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

        /**
         * Bit 0x2, set by setLabel or by parsing tag 18.
         */
        public final boolean hasLabel() {
            return ((presenceBits & 0x00000002) == 0x00000002);
        }

        /**
         * The decoded label is kept only when Internal.isValidUtf8(bs) returns true. Otherwise each call decodes
         * again.
         */
        public final String getLabel() {
            Object ref = label;
            // Bytes come from parsing or from an earlier getLabelBytes call during a size pass.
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

        /**
         * Bit 0x4, the only one isInitialized tests.
         */
        public final boolean hasPriority() {
            return ((presenceBits & 0x00000004) == 0x00000004);
        }

        /**
         * PRIORITY_HIGH when unset; only hasPriority tells it apart from an explicit
         * PRIORITY_HIGH.
         */
        public final Priority getPriority() {
            return priority;
        }

        public final boolean hasProducer() {
            return ((presenceBits & 0x00000008) == 0x00000008);
        }

        public final long getProducer() {
            return producer;
        }

        public final boolean hasRetryCount() {
            return ((presenceBits & 0x00000010) == 0x00000010);
        }

        /**
         * 0 when unset, the same as an explicit 0.
         */
        public final int getRetryCount() {
            return retryCount;
        }

        @Override
        protected final Object writeReplace() throws java.io.ObjectStreamException {
            // Delegates Java serialization to the base class.
            return super.writeReplace();
        }

        public final TaskRequest getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public final TaskRequestBuilder newBuilderForType() {
            return newBuilder();
        }

        public final TaskRequestBuilder toBuilder() {
            // Copies only set fields; label passes through getLabel, so it arrives as a String.
            return newBuilder().mergeFrom(this);
        }

        /**
         * Builder for TaskRequest; setters raise bits, and build requires bit 0x4.
         */
        public static final class TaskRequestBuilder extends
                GeneratedMessageLite.Builder<TaskRequest, TaskRequestBuilder> {

            private TaskRequestBuilder() {}

            private static TaskRequestBuilder create() {
                return new TaskRequestBuilder();
            }

            public final TaskRequestBuilder copy() {
                // Goes through buildPartial, so there is no required-field check and incomplete
                // builders can be copied.
                return new TaskRequestBuilder().mergeFrom(buildPartial());
            }

            /**
             * Throws when priority was never set, even though the builder's priority field already
             * holds PRIORITY_HIGH.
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

                // Copies bits one by one; with label and priority set, to_bitField0_ becomes 0x6.
                int     from_bitField0_ = presenceBits;
                int        to_bitField0_ = 0;

                if ((from_bitField0_ & 0x00000001) == 0x00000001) {
                    to_bitField0_ |= 0x00000001;
                }
                result.timestamp = timestamp;
                if ((from_bitField0_ & 0x00000002) == 0x00000002) {
                    to_bitField0_ |= 0x00000002;
                }
                // Shares the builder's String or ByteString reference with the message.
                result.label = label;
                if ((from_bitField0_ & 0x00000004) == 0x00000004) {
                    to_bitField0_ |= 0x00000004;
                }
                result.priority = priority;
                if ((from_bitField0_ & 0x00000008) == 0x00000008) {
                    to_bitField0_ |= 0x00000008;
                }
                result.producer = producer;
                if ((from_bitField0_ & 0x00000010) == 0x00000010) {
                    to_bitField0_ |= 0x00000010;
                }
                result.retryCount = retryCount;
                result.presenceBits = to_bitField0_;
                return result;
            }

            public TaskRequestBuilder mergeFrom(TaskRequest other) {
                // Identity shortcut; the default instance has no bits to copy.
                if (other == TaskRequest.getDefaultInstance()) return this;
                if (other.hasTimestamp()) {
                    setTimestamp(other.getTimestamp());
                }
                // Set fields in other overwrite this builder's values; unset ones leave them
                // alone.
                if (other.hasLabel()) {
                    setLabel(other.getLabel());
                }
                if (other.hasPriority()) {
                    setPriority(other.getPriority());
                }
                if (other.hasProducer()) {
                    setProducer(other.getProducer());
                }
                if (other.hasRetryCount()) {
                    setRetryCount(other.getRetryCount());
                }
                return this;
            }

            /**
             * Merges encoded fields into this builder; the last occurrence of a repeated field
             * wins.
             */
            public final TaskRequestBuilder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry) throws IOException {

                // Reads fields until the end of input or a field that cannot be skipped
                for (;;) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:

                            return this;
                        default: {
                            // Unknown tags are skipped; a false result ends parsing.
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
                        // Tag 18 is field 2, length-delimited; there is no UTF-8 check until
                        // getLabel.
                        case 18: {
                            presenceBits |= 0x00000002;
                            label = input.readBytes();
                            break;
                        }
                        // Tag 24 is a varint enum. Numbers outside 1 to 5, such as 0 or 6, map to
                        // null and are dropped, with bit 0x4 unchanged.
                        case 24: {
                            int rawValue = input.readEnum();
                            Priority value = Priority.forNumber(rawValue);
                            if (value != null) {
                                presenceBits |= 0x00000004;
                                priority = value;
                            }
                            break;
                        }
                        // Tag 33 is field 4, fixed64.
                        case 33: {
                            presenceBits |= 0x00000008;
                            producer = input.readFixed64();
                            break;
                        }
                        // Tag 45 is field 5, fixed32.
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

            /**
             * A String or a ByteString, passed as is to the message.
             */
            private Object label = "";

            /**
             * Null throws before any state changes.
             */
            public final TaskRequestBuilder setLabel(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                presenceBits |= 0x00000002;
                label = value;
                return this;
            }

            /**
             * Initial value copied into messages whose priority was never set; on its own it does
             * not satisfy build.
             */
            private Priority priority = Priority.PRIORITY_HIGH;

            /**
             * Null is rejected, so once the bit is set, the priority.getNumber() call in writeTo
             * has a value to work on.
             */
            public final TaskRequestBuilder setPriority(Priority value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                presenceBits |= 0x00000004;
                priority = value;
                return this;
            }

            private long producer ;

            public final TaskRequestBuilder setProducer(long value) {
                presenceBits |= 0x00000008;
                producer = value;
                return this;
            }

            private int retryCount ;

            /**
             * Any int is stored, written as fixed32 on the wire.
             */
            public final TaskRequestBuilder setRetryCount(int value) {
                presenceBits |= 0x00000010;
                retryCount = value;
                return this;
            }

            @Override
            public final TaskRequestBuilder clone() {
                // Same result as copy.
                return copy();
            }

            public final TaskRequest getDefaultInstanceForType() {
                return TaskRequest.getDefaultInstance();
            }

            public final boolean isInitialized() {
                // Builds a throwaway message on every call.
                return buildPartial().isInitialized();
            }

        }

        /**
         * Wire numbers 1 to 5 for TaskRequest.priority. They are contiguous, so each number is its
         * ordinal plus one.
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

            /**
             * Inverse of getNumber; 0, negatives and anything above 5 return null.
             */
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

            /**
             * EnumLiteMap wrapper over forNumber, so out-of-range numbers give null through it
             * too.
             */
            private static Internal.EnumLiteMap<Priority> internalValueMap =
                    new Internal.EnumLiteMap<TaskRequest.Priority>() {
                        public Priority findValueByNumber(int number) {
                            return Priority.forNumber(number);
                        }
                    };
        }
    }
}
