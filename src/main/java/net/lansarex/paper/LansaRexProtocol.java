package net.lansarex.paper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Binary protocol for the LansaRex Paper plugin channel.
 *
 * <p>Variable-length fields are capped on read; a length prefix that exceeds its
 * cap or runs off the end of the buffer throws {@link IllegalArgumentException}.
 * A buffer too short to hold a length prefix reads as empty.</p>
 *
 * <p>Wire format (per message):</p>
 * <pre>
 *   message: [byte packetId] [field]*
 *   string : [short length][utf8 bytes]   (length ≤ {@link #MAX_STRING_BYTES})
 *   strlist: [short count][string]*       (count ≤ {@link #MAX_LIST_ELEMENTS})
 *   bool   : [byte 0|1]            (0 = false, non-zero = true)
 * </pre>
 */
public final class LansaRexProtocol {

    /**
     * Only static members; never instantiated.
     */
    private LansaRexProtocol() {}

    // --- Hard limits — a lying length can NEVER exceed these ---
    /** Max bytes inside a single string. Anything bigger is rejected. */
    public static final int MAX_STRING_BYTES = 32_000;
    /** Max elements in a string list. */
    public static final int MAX_LIST_ELEMENTS = 1_000;
    /** Max total payload bytes for a single plugin-channel message. */
    public static final int MAX_PAYLOAD_BYTES = 65_535;

    // --- Packet IDs ---
    public static final byte HANDSHAKE          = 0x01;
    public static final byte CREATE_REQUEST     = 0x02;
    public static final byte JOIN_REQUEST       = 0x03;
    public static final byte LEAVE_REQUEST      = 0x04;
    public static final byte INVITE_REQUEST     = 0x05;
    public static final byte KICK_REQUEST       = 0x06;
    public static final byte BAN_REQUEST        = 0x07;
    public static final byte PROMOTE_REQUEST    = 0x08;
    public static final byte DISBAND_REQUEST    = 0x09;
    public static final byte CHANGE_PASSWORD    = 0x0A;
    public static final byte CHAT_MIRROR        = 0x0B;
    public static final byte ACCEPT_INVITE      = 0x0C;
    public static final byte MUTE_REQUEST       = 0x0D;
    public static final byte PLAYER_LIST_REQUEST = 0x0E;
    public static final byte CHAT_LIST_REQUEST  = 0x0F;

    public static final byte MESSAGE              = 0x10;
    public static final byte PLAYER_LIST_RESPONSE = 0x11;
    public static final byte CHAT_LIST_RESPONSE   = 0x12;
    public static final byte CHAT_STATE           = 0x13;
    public static final byte MUTED_LIST           = 0x14;

    // --- Chat types ---
    public static final String CHAT_GLOBAL = "global";
    public static final String CHAT_GROUP_PUBLIC = "group_public";
    public static final String CHAT_GROUP_PRIVATE = "group_private";
    public static final String CHAT_NORMAL_MIRROR = "normal_mirror";

    // --- Always-safe byte builder ---

    /** Growable byte buffer for writing payloads. Throws nothing — caller decides cap. */
    public static final class Builder {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream(64);

        /**
         * Only the low 8 bits are written, e.g. 0x1FF becomes 0xFF.
         */
        public Builder writeByte(int b) { out.write(b & 0xFF); return this; }

        public Builder writeString(String s) {
            // A null string is written as length 0 and reads back as "".
            byte[] data = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
            int len = Math.min(data.length, LansaRexProtocol.MAX_PAYLOAD_BYTES);
            // The length is a big-endian unsigned 16-bit prefix; a 300-byte string gives 0x01
            // 0x2C.
            out.write((len >> 8) & 0xFF);
            out.write(len & 0xFF);
            out.write(data, 0, len);
            return this;
        }

        public Builder writeBool(boolean b) { out.write(b ? 1 : 0); return this; }

        /** Writes a list with a 16-bit count prefix; anything over 65535 elements is truncated. */
        public Builder writeStringList(List<String> list) {
            // A null list writes count 0 and no elements.
            int count = list == null ? 0 : Math.min(list.size(), LansaRexProtocol.MAX_PAYLOAD_BYTES);
            out.write((count >> 8) & 0xFF);
            out.write(count & 0xFF);
            if (list != null) {
                for (int i = 0; i < count; i++) writeString(list.get(i));
            }
            return this;
        }

        public byte[] toBytes() { return out.toByteArray(); }
    }

    // --- Always-safe reader front-end ---

    /**
     * Reads a string with hard caps. Returns {@code ""} if the buffer is null or too
     * small to hold the 2-byte length prefix, or if the length is zero.
     * Throws {@link IllegalArgumentException} if the length exceeds
     * {@link LansaRexProtocol#MAX_STRING_BYTES} or runs off the end of the buffer.
     */
    public static String readString(byte[] buf, AtomicInteger pos) {
        // With fewer than two bytes left, pos is not advanced and "" is returned.
        if (buf == null || pos.get() + 2 > buf.length) return "";
        // The prefix is consumed before the cap checks, so pos has already moved when this throws.
        int len = readShort(buf, pos);
        if (len < 0 || len > MAX_STRING_BYTES) {
            throw new IllegalArgumentException("string too long: " + len);
        }
        // A zero length returns before the bounds check, so it cannot throw at the end of the
        // buffer.
        if (len == 0) return "";
        if (pos.get() + len > buf.length) {
            throw new IllegalArgumentException("string overflows buffer");
        }
        String s = new String(buf, pos.get(), len, StandardCharsets.UTF_8);
        pos.addAndGet(len);
        return s;
    }

    public static int readShort(byte[] buf, AtomicInteger pos) {
        // No bounds check here; callers must make sure two bytes remain. The result is 0 to 65535,
        // e.g. 0xFF 0xFF gives 65535.
        int hi = buf[pos.get()] & 0xFF;
        int lo = buf[pos.get() + 1] & 0xFF;
        pos.addAndGet(2);
        return (hi << 8) | lo;
    }

    public static boolean readBool(byte[] buf, AtomicInteger pos) {
        // Reading past the end returns false and leaves pos unchanged.
        if (buf == null || pos.get() >= buf.length) return false;
        boolean b = buf[pos.get()] != 0;
        pos.incrementAndGet();
        return b;
    }

    /**
     * Reads a list of strings with caps. Returns an empty list if the buffer cannot hold
     * the count prefix; throws {@link IllegalArgumentException} if the count exceeds
     * {@link LansaRexProtocol#MAX_LIST_ELEMENTS}.
     */
    public static List<String> readStringList(byte[] buf, AtomicInteger pos) {
        if (buf == null || pos.get() + 2 > buf.length) return new ArrayList<>();
        int count = readShort(buf, pos);
        // The cap limits only the count. If the buffer ends early, the remaining elements read as
        // "" through readString.
        if (count < 0 || count > MAX_LIST_ELEMENTS) {
            throw new IllegalArgumentException("list too big: " + count);
        }
        if (count == 0) return new ArrayList<>();
        // The list is sized from count only after the cap check, so at most 1000 slots are
        // reserved.
        List<String> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            out.add(readString(buf, pos));
        }
        return out;
    }
}
