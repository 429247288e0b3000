/*
 * Computes checksums over a byte array while skipping the positions listed in excludeIndices: an
 * 8-bit additive sum, a bytewise XOR, and a CRC-16 in the Modbus form. All three use the same skip
 * test, comparing each index against every excluded index. The CRC method relies on
 * ByteNumUtil.intTo2Byte to split its 16-bit result. With no bytes left to process, the sum and
 * XOR give 0 and the CRC gives 0xFF, 0xFF.
 */
package com.cj;

public class ByteCheckUtil {
    public static byte getDCChecksum(byte[] byteArray, int... excludeIndices) {
        int checksum = 0;

        for (int i = 0; i < byteArray.length; i++) {
            boolean exclude = false;

            for (int excludeIndex : excludeIndices) {
                if (i == excludeIndex) {
                    exclude = true;
                    break;
                }
            }
            if (!exclude) {
                // Bytes are signed, so 0xFF adds -1, but the low 8 bits match unsigned addition:
                // 0x80 + 0x80 gives -256, and masking that yields 0.
                checksum += byteArray[i];
            }
        }
        return (byte) (checksum & 0xFF);
    }

    public static byte getXORChecksum(byte[] byteArray, int... excludeIndices) {
        byte checksum = 0;

        for (int i = 0; i < byteArray.length; i++) {
            boolean exclude = false;

            for (int excludeIndex : excludeIndices) {
                if (i == excludeIndex) {
                    exclude = true;
                    break;
                }
            }
            if (!exclude) {
                checksum ^= byteArray[i];
            }
        }
        return checksum;
    }

    public static byte[] getCrc16Modbus(byte[] byteArray, int... excludeIndices) {
        int wCRCin = 0xFFFF;
        int POLYNOMIAL = 0xA001;

        for (int i = 0; i < byteArray.length; i++) {
            byte next = byteArray[i];
            boolean exclude = false;

            for (int excludeIndex : excludeIndices) {
                if (i == excludeIndex) {
                    exclude = true;
                    break;
                }
            }
            if (exclude) {
                continue;
            }
            // Masking stops a negative byte from sign-extending and flipping the register's upper
            // bits.
            wCRCin ^= next & 0xFF;

            // Reflected CRC: each bit shifts right and XORs in 0xA001 when the dropped low bit was
            // 1, so the register never exceeds 0xFFFF.
            for (int j = 0; j < 8; j++) {
                if ((wCRCin & 0x0001) != 0) {
                    wCRCin >>= 1;
                    wCRCin ^= POLYNOMIAL;
                } else {
                    wCRCin >>= 1;
                }
            }
        }
        // Keeps the value within the 0..65535 range that intTo2Byte accepts.
        wCRCin = wCRCin & 0xFFFF;
        byte[] wCRCinByte = ByteNumUtil.intTo2Byte(wCRCin);
        // Modbus sends the CRC low byte first
        byte[] res = new byte[2];
        res[0] = wCRCinByte[1];
        res[1] = wCRCinByte[0];
        return res;
    }

}
