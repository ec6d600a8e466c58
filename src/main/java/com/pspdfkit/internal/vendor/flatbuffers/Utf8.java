/*
 * Provides a lazily created shared codec instance, a DefaultUtf8, with abstract encode, length and
 * decode operations. Static helpers decode one to four UTF-8 bytes into UTF-16 chars, rejecting
 * malformed lead or trailing bytes with IllegalArgumentException.
 */
package com.pspdfkit.internal.vendor.flatbuffers;

import java.nio.ByteBuffer;

public abstract class Utf8 {
  private static Utf8 instance;

  public static Utf8 getInstance() {
    if (instance == null) {
      instance = new DefaultUtf8();
    }
    return instance;
  }

  public abstract int encodedLength(CharSequence in);

  public abstract void encodeUtf8(CharSequence in, ByteBuffer out);

  public abstract String decodeUtf8(ByteBuffer buffer, int offset, int length);

  static class Utf8Helper {

    private static char highSurrogate(int codePoint) {
        return  (char)( (codePoint >>> 10)
                        + (Character.MIN_HIGH_SURROGATE
                        - (Character.MIN_SUPPLEMENTARY_CODE_POINT >>> 10)) );
    }

    private static char lowSurrogate(int codePoint) {
        return  (char)( (codePoint & 0x3ff) + Character.MIN_LOW_SURROGATE );
    }
    
    private static boolean isNotTrailing(byte b) {
      // Bytes are signed, so (byte) 0xBF is -65, and any byte outside the 0x80 to 0xBF
      // continuation range compares greater.
      return b > (byte) 0xBF;
    }

    private static int trailingValue(byte b) {
      return b & 0x3F;
    }

    static boolean isOneByte(byte b) {
      return b >= 0;
    }

    static boolean isTwoByteLead(byte b) {
      // Only meaningful once isOneByte is false: leads 0x80 to 0xDF are -128 to -33, all below
      // (byte) 0xE0.
      return b < (byte) 0xE0;
    }

    static boolean isThreeByteLead(byte b) {
      return b < (byte) 0xF0;
    }

    static void decodeOneByte(byte byte1, char[] result, int offset) {
        result[offset] = (char) byte1;
    }

    static void decodeTwoBytes(byte byte1, byte byte2, char[] result, int offset)
      throws IllegalArgumentException {
      if (byte1 < (byte) 0xC2) {
        throw new IllegalArgumentException("Invalid UTF-8: Illegal leading byte in 2 bytes utf");
      }
      if (isNotTrailing(byte2)) {
        throw new IllegalArgumentException("Invalid UTF-8: Illegal trailing byte in 2 bytes utf");
      } 
      result[offset] = (char) (((byte1 & 0x1F) << 6) | trailingValue(byte2));
    }

    static void decodeThreeBytes(byte byte1, byte byte2, byte byte3, char[] result, int offset) throws IllegalArgumentException {
      if (isNotTrailing(byte2)
          // overlong
          || (byte1 == (byte) 0xE0 && byte2 < (byte) 0xA0)
          // check for illegal surrogate codepoints
          || (byte1 == (byte) 0xED && byte2 >= (byte) 0xA0)
          || isNotTrailing(byte3)) {
        throw new IllegalArgumentException("Invalid UTF-8");
      }

      result[offset] = (char) (((byte1 & 0x0F) << 12) | (trailingValue(byte2) << 6) | trailingValue(byte3));
  }

    static void decodeFourBytes(byte byte1, byte byte2, byte byte3, byte byte4, char[] result, int offset) throws IllegalArgumentException {
      // For F0 90 the two terms are 0 and 0, so the shift gives 0. F0 80 gives -16 and F4 90 gives
      // 2^30, and both are nonzero after >> 30.
      if (isNotTrailing(byte2)
          // Check that 1 <= plane <= 16: rejects invalid leading bytes, overlong encodings
          // and code points above U+10FFFF in one expression.
          || (byte1 << 28) + (byte2 - (byte) 0x90) >> 30 != 0
          || isNotTrailing(byte3)
          || isNotTrailing(byte4)) {
        throw new IllegalArgumentException("Invalid UTF-8");
    }
    int codepoint =
        ((byte1 & 0x07) << 18) | (trailingValue(byte2) << 12)
        | (trailingValue(byte3) << 6) | trailingValue(byte4);
      // The code point exceeds one char, so it fills two result slots; callers must leave room at
      // offset + 1.
      result[offset] = highSurrogate(codepoint);
      result[offset + 1] = lowSurrogate(codepoint);
    }
  }
}
