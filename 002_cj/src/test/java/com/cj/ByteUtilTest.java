/*
 * Checks the byte helpers with worked values: checksums over a frame minus one index, int and byte
 * conversions, array merging and hex text.
 */
package com.cj;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ByteUtilTest {

    // A Modbus read request with a trailing byte that each check leaves out.
    private final byte[] frame = ByteNumUtil.buildByteArray(0x01, 0x03, 0x00, 0x00, 0x00, 0x0A, 0xFF);

    @Test
    void checksumsSkipTheExcludedIndex() {
        // The frame's first six bytes sum to 0x0E, and adding the 0xFF too gives 0x10D, whose low
        // byte is 0x0D; the XOR of the first six bytes is 01^03^0A = 0x08.
        assertEquals((byte) 0x0E, ByteCheckUtil.getDCChecksum(frame, 6));
        assertEquals((byte) 0x0D, ByteCheckUtil.getDCChecksum(frame));
        assertEquals((byte) 0x08, ByteCheckUtil.getXORChecksum(frame, 6));
        assertArrayEquals(ByteNumUtil.buildByteArray(0xC5, 0xCD), ByteCheckUtil.getCrc16Modbus(frame, 6));
    }

    @Test
    void numberConversions() {
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF}, ByteNumUtil.intTo2Byte(65535));
        assertThrows(IllegalArgumentException.class, () -> ByteNumUtil.intTo2Byte(65536));
        // The end index is inclusive: bytes 4 to 6 are 00 0A FF, giving 0x0AFF, while 0 to 4 spans
        // five bytes, too many for an int; buildByteArray keeps only each value's low 8 bits.
        assertEquals(0x000A_FF, ByteNumUtil.byteArrayToInt(frame, 4, 6));
        assertThrows(IllegalArgumentException.class, () -> ByteNumUtil.byteArrayToInt(frame, 0, 4));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF, 0x00}, ByteNumUtil.buildByteArray(255, -1, 0x100));
    }

    @Test
    void mergerStartsFromAnEmptyOrHeldBuffer() {
        byte[] chunk = {3, 4};
        byte[] alone = ByteArrayUtil.byteArrayMerger(null, chunk);
        assertArrayEquals(chunk, alone);
        // Writing into the result leaves chunk unchanged, so even with a null first the merger
        // returns a copy.
        alone[0] = 9;
        assertEquals(3, chunk[0]);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, ByteArrayUtil.byteArrayMerger(new byte[]{1, 2}, chunk));
    }

    @Test
    void hexTextWithInterval() {
        assertEquals("01 AB ", ByteStringUtil.bytes2strWithInterval(new byte[]{0x01, (byte) 0xAB}));
    }
}
