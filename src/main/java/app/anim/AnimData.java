/*
 * Flat short-array tables for one sprite's animations, stored as fixed-width records that
 * AnimSprite.load fills and that AnimSprite's drawing and timing code index; readUnsigned is the
 * big-endian reader load uses.
 */
package app.anim;

public class AnimData {
   public short boxCount;
    public short[] boxes;
    public short[] pieces;
    public short animationCount;
    public short[] animations;
    public short frameMapLength;
    public short[] frameMap;
    public short pointCount;
    public short pairCount;
    public short pieceCount;
    public short[] points;
    public short[] frameDurations;

    public AnimData() {
    }

    // Reads length bytes starting at offset as a big-endian unsigned value
    public static int readUnsigned(byte[] bytes, int offset, int length) {
        int value = 0;

        for(int index = 0; index < length; ++index) {
            // Bytes 0x01,0x02 with length 2 give (1 << 8) + 2 = 258.
            value = (value << 8) + Math.abs(bytes[offset + index] & 255);
        }

        return value;
    }
}
