/*
 * Builds byte frames that end in a 16-bit checksum: do_crc runs the input through a 16-entry
 * lookup table, and concatCrc16 uses concatAll to append that result, high byte first.
 */
package com.bririvo.plugins.ukey;

import java.util.Arrays;

public class CRCUtil {
    /**
     * Returns a new array with first, then each array of rest in order. Arrays.copyOf sizes it to
     * the total length with a zero-filled tail, which the loop below then overwrites.
     */
    public static byte[] concatAll(byte[] first, byte[]... rest) {
        int totalLength = first.length;
        for (byte[] array : rest) {
            totalLength += array.length;
        }
       byte[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
    /**
     * Each byte is handled as two 4-bit halves, high half first, starting from 0, so an empty
     * array gives 0. E.g. the single byte 0x01 looks up index 0, then index 1, and returns 0x1021.
     */
    public static int do_crc(byte[] ptr) {
        int[] crc_table = { 0x0000, 0x1021, 0x2042, 0x3063, 0x4084,
                0x50a5, 0x60c6, 0x70e7, 0x8108, 0x9129, 0xa14a, 0xb16b,
                0xc18c, 0xd1ad, 0xe1ce, 0xf1ef,};
        int len = ptr.length;
        int crc = 0;
        short da;
        int i = 0;
        while(len-- != 0)
        {
            // Masks the signed byte to 0..255, so 0xFF is read as 255 rather than -1.
            da = (short) (((short) (ptr[i++])) & 0x00FF );
            // crc stays within 16 bits, so shifting right by 12 leaves its top nibble. XOR with a
            // nibble of da keeps the index in 0..15.
            crc = crc_table[((short) (crc >> 8 >> 4) & 0x0f) ^ (da >> 4)] ^ (crc << 4 & 0xffff);
            crc = crc_table[((short) (crc >> 8 >> 4) & 0x0f) ^ (da & 0x0f)] ^ (crc << 4 & 0xffff);
        }
        return crc  & 0xFFFF;
    }

    /**
     * The bytes followed by their do_crc, high byte first: the frame that UKeySyncer.writeData
     * and the Aike plugins send, e.g. AA 4B gives AA 4B plus two CRC bytes.
     */
    public static byte[] concatCrc16(byte[] bytes) {
        int crc = do_crc(bytes);
        return concatAll(bytes, new byte[] {(byte) (crc >> 8 & 0xFF), (byte) (crc & 0xFF)});
    }

}
