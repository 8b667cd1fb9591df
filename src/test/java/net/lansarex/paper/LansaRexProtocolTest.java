/*
 * Checks the LansaRexProtocol Builder against its readers as a client uses them. Values written in
 * order come back in that order through one shared AtomicInteger cursor, and reading past the end
 * gives empty values. The string and list readers accept lengths exactly at MAX_STRING_BYTES and
 * MAX_LIST_ELEMENTS and throw IllegalArgumentException one over.
 */
package net.lansarex.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The Builder and the capped readers, as a client uses them. */
class LansaRexProtocolTest {

    @Test
    void readersGiveBackWhatTheBuilderWrote() {
        // 0x113 is written as 0x13, and each null writes as an empty value: writeString(null)
        // reads back as "" and writeStringList(null) as an empty list.
        byte[] b = new LansaRexProtocol.Builder().writeByte(0x113).writeString("Grüße 🙂").writeString(null)
                .writeBool(true).writeStringList(List.of("a", "", "c")).writeStringList(null).toBytes();
        assertEquals(0x13, b[0]);
        AtomicInteger pos = new AtomicInteger(1);
        assertEquals("Grüße 🙂", LansaRexProtocol.readString(b, pos));
        assertEquals("", LansaRexProtocol.readString(b, pos));
        assertEquals(true, LansaRexProtocol.readBool(b, pos));
        assertEquals(List.of("a", "", "c"), LansaRexProtocol.readStringList(b, pos));
        assertEquals(List.of(), LansaRexProtocol.readStringList(b, pos));
        // The cursor ends exactly at the array's end, so the writers add no unread bytes.
        assertEquals(b.length, pos.get());
        // Past the end: empty values, and the cursor stays.
        assertEquals("", LansaRexProtocol.readString(b, pos));
        assertFalse(LansaRexProtocol.readBool(b, pos));
        assertEquals(b.length, pos.get());
    }

    @Test
    void readersRejectLengthsOverTheirCaps() {
        // x is one UTF-8 byte, so this string sits exactly at the byte cap and must read back,
        // while one more x must throw.
        String atCap = "x".repeat(LansaRexProtocol.MAX_STRING_BYTES);
        byte[] ok = new LansaRexProtocol.Builder().writeString(atCap).toBytes();
        assertEquals(atCap, LansaRexProtocol.readString(ok, new AtomicInteger()));
        byte[] tooLong = new LansaRexProtocol.Builder().writeString(atCap + "x").toBytes();
        assertThrows(IllegalArgumentException.class, () -> LansaRexProtocol.readString(tooLong, new AtomicInteger()));

        List<String> list = new ArrayList<>();
        // Using <= makes MAX_LIST_ELEMENTS + 1 elements; the Builder writes them without
        // complaint, so only the reader enforces the cap.
        for (int i = 0; i <= LansaRexProtocol.MAX_LIST_ELEMENTS; i++) list.add("");
        byte[] tooMany = new LansaRexProtocol.Builder().writeStringList(list).toBytes();
        assertThrows(IllegalArgumentException.class, () -> LansaRexProtocol.readStringList(tooMany, new AtomicInteger()));
        byte[] atListCap = new LansaRexProtocol.Builder().writeStringList(list.subList(1, list.size())).toBytes();
        assertEquals(LansaRexProtocol.MAX_LIST_ELEMENTS, LansaRexProtocol.readStringList(atListCap, new AtomicInteger()).size());
    }
}
