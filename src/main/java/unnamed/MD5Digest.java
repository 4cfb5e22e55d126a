/*
 * Computes an MD5 digest from bytes fed to it four at a time. processBlock packs each group of
 * four into the next little-endian word, and once 16 words are buffered it runs the 64-step
 * compression in finishBlock, which folds them into four chaining values. appendLength puts a
 * 64-bit length into the last two words of the block. finishDigest calls the inherited finish,
 * writes the chaining values out as 16 little-endian bytes, then resets. The chaining values, the
 * word buffer and wordCount carry over between calls, so one message's calls must share one
 * instance until finishDigest or reset.
 */
package unnamed;

final
    public
        class MD5Digest extends BlockDigest
{
    /**
     * Chaining values: seeded by reset, added to by every finishBlock, and written out by
     * finishDigest as the result.
     */
    private int
        stateA,
        stateB,
        stateC,
        stateD;

    /**
     * Buffer for one block of 16 words; entries not yet filled stay zero because reset and
     * finishBlock clear it.
     */
    private int[]
        words       = new int[16];

    /**
     * Number of words buffered, 0..15 between calls; reaching 16 triggers compression at once.
     */
    private int
        wordCount;

    /**
     * The value 16 equals words.length, the number of words in one block.
     */
    public static
        int getBlockLength()
    {
        return 16;
    }

    public
        MD5Digest()
    {
        reset();
    }

    /**
     * Reads dataBuffer[index] through dataBuffer[index + 3], so all four must exist; the
     * pre-increments change only the local copy of index. The bytes 0x01, 0x02, 0x03, 0x04 become
     * the word 0x04030201.
     */
    public final void processBlock(final byte[] dataBuffer, int index)
    {
        // little-endian word from four bytes
        words[wordCount++] =
                                (dataBuffer[index] & 0xFF)
            |   ( ( dataBuffer[++index] & 0xFF )<< 8 )
            |   ( ( dataBuffer[++index] & 0xFF )<<16 )
            |   ( ( dataBuffer[++index] & 0xFF )<<24 );

        // Compressing as soon as the sixteenth word arrives keeps wordCount a valid index for the
        // next call.
        if ( wordCount == words.length )
        {
            finishBlock();
        }
    }

    /**
     * When 15 words are buffered, word 14 is taken, so that block is compressed and cleared first
     * and the length goes into a fresh, all-zero block. With 14 or fewer words, the length shares
     * the current block.
     */
    public final void appendLength(final long messageLength)
    {
        if ( wordCount > 14 )
        {
            finishBlock();
        }

        // The literal 0xFFFFFFFF is the int -1, which widens to the long -1, so the mask keeps
        // every bit and the int cast is what keeps the low 32 bits. The high half goes to word 15.
        words[14] =  (int) (messageLength & 0xFFFFFFFF);
        words[15] =  (int) (messageLength >>> 32);
    }

    /**
     * Writes the lowest byte first, so 0x67452301 is stored as 0x01, 0x23, 0x45, 0x67 at index
     * through index + 3.
     */
    private static
        void writeIntLE(
            final int value,
            final byte[] dataBuffer,
            int index)
    {
            dataBuffer[index] = (byte) value;

            dataBuffer[++index] = (byte) ( value >>>  8 );
            dataBuffer[++index] = (byte) ( value >>> 16 );
            dataBuffer[++index] = (byte) ( value >>> 24 );
    }

    /**
     * dataBuffer needs 16 bytes from index. Integer.SIZE / Byte.SIZE is 32 / 8 = 4, so A, B, C and
     * D land at index, index + 4, index + 8 and index + 12. The return value is the number of
     * bytes written.
     */
    public final int finishDigest(
        final byte[] dataBuffer,
        int index)
    {
        finish();

        writeIntLE(stateA, dataBuffer, index                );
        writeIntLE(stateB, dataBuffer, index += Integer.SIZE / Byte.SIZE);
        writeIntLE(stateC, dataBuffer, index += Integer.SIZE / Byte.SIZE);
        writeIntLE(stateD, dataBuffer, index += Integer.SIZE / Byte.SIZE);

        // Resetting after output lets the same object start a new message straight away.
        reset();

        return 16;
    }

    /**
     * Calls super.reset first, then seeds the chaining values. The negative literals are the
     * two's-complement ints 0xEFCDAB89 and 0x98BADCFE.
     */
    public final void reset()
    {
        super.reset();

        stateA  =  0x67452301;
        stateB  = -0x10325477;
        stateC  = -0x67452302;
        stateD  =  0x10325476;

        // Clearing wordCount and words throws away any partly fed block.
        wordCount = 0;

        for (int index = 0; index != words.length; index++)
        {
            words[index] = 0;
        }
    }

    /**
     * Bits shifted out on the left come back on the right, and the unsigned >>> stops sign bits
     * from filling in. rotateLeft(0x80000001, 1) gives 0x00000003; the counts used here run from 4
     * to 23.
     */
    private static
        int rotateLeft(final int value, final int count)
    {
        return
                value << count
            |   value >>> (Integer.SIZE - count);
    }

    /**
     * For each bit it takes y where x is 1 and z where x is 0: x 0xF0, y 0xAA, z 0x55 gives 0xA0 |
     * 0x05 = 0xA5.
     */
    private static
        int funcF(
            final int x,
            final int y,
            final int z)
    {
        return
            (x & y) | (~x & z);
    }

    /**
     * The same bitwise choice, steered by z: it takes x where z is 1 and y where z is 0.
     */
    private static
        int funcG(
            final int x,
            final int y,
            final int z)
    {
        return
            (x & z) | (y & ~z);
    }

    /**
     * Each result bit is 1 when an odd number of the three input bits are 1.
     */
    private static
        int funcH(
            final int x,
            final int y,
            final int z)
    {
        return
            x ^ y ^ z;
    }

    /**
     * Computes y XOR (x OR NOT z); with z all ones and x zero, the OR is zero and the result is y.
     */
    private static
        int funcI(
            final int x,
            final int y,
            final int z)
    {
        return
            (y ^ (x | ~z) );
    }

    /**
     * Compresses the 16 buffered words into the chaining values in four rounds of 16 steps. Each
     * step computes previous + rotateLeft(value from four steps earlier + f(...) + word +
     * constant, shift), replacing A, D, C and B in turn, as the trailing notes mark.
     */
    public final void finishBlock()
    {
        // These locals shadow the fields, so all 64 steps start from the values as they were
        // before this block.
        final int
            stateA  = this.stateA,
            stateB  = this.stateB,
            stateC  = this.stateC,
            stateD  = this.stateD;

        //
        // round 1
        //

        int tmp01 = //stateA

                stateB + rotateLeft(
                    (stateA + funcF(stateB, stateC, stateD) +   words[0]    -   0x28955B88),   7);

        // Round 1 uses funcF with words 0 to 15 in order and shifts 7, 12, 17, 22 repeating. A
        // subtracted constant wraps to the same 32-bit sum as an added one: words[0] - 0x28955B88
        // equals words[0] + 0xD76AA478 modulo 2^32.
        int tmp02 = //stateD
                tmp01 + rotateLeft(
                    (stateD + funcF(tmp01, stateB, stateC)  +   words[1]    -   0x173848AA),  12);

        int tmp03 = //stateC
                tmp02 + rotateLeft(
                    (stateC + funcF(tmp02, tmp01,  stateB)  +   words[2]                    + 0x242070DB), 17);

        int tmp04 = //stateB
                tmp03 + rotateLeft(
                    (stateB + funcF(tmp03, tmp02,  tmp01)   +   words[3]    -   0x3E423112), 22);

        int tmp05 = //stateA
                tmp04 + rotateLeft(
                    (tmp01  + funcF(tmp04, tmp03,  tmp02)   +   words[4]    -   0x0A83F051),   7);

        int tmp06 = //stateD
                tmp05 + rotateLeft(
                    (tmp02  + funcF(tmp05, tmp04,  tmp03)   +   words[5]                    + 0x4787C62A), 12);

        int tmp07 = //stateC
                tmp06 + rotateLeft(
                    (tmp03  + funcF(tmp06, tmp05,  tmp04)   +   words[6]    -   0x57CFB9ED), 17);

        int tmp08 = //stateB
                tmp07 + rotateLeft(
                    (tmp04  + funcF(tmp07, tmp06,  tmp05)   +   words[7]    -   0x02B96AFF), 22);

        int tmp09 = //stateA
                tmp08 + rotateLeft(
                    (tmp05  + funcF(tmp08, tmp07,  tmp06)   +   words[8]                    + 0x698098D8),   7);

        int tmp10 = //stateD
                tmp09 + rotateLeft(
                    (tmp06  + funcF(tmp09, tmp08,  tmp07)   +   words[9]    -   0x74BB0851),  12);

        int tmp11 = //stateC
                tmp10 + rotateLeft(
                    (tmp07  + funcF(tmp10, tmp09,  tmp08)   +   words[10]   -   0x0000A44F), 17);

        int tmp12 = //stateB
                tmp11 + rotateLeft(
                    (tmp08  + funcF(tmp11, tmp10,  tmp09)   +   words[11]   -   0x76A32842), 22);

        int tmp13 = //stateA
                tmp12 + rotateLeft(
                    (tmp09  + funcF(tmp12, tmp11,  tmp10)   +   words[12]   +   0x6B901122),   7);

        int tmp14 = //stateD
                tmp13 + rotateLeft(
                    (tmp10  + funcF(tmp13, tmp12,  tmp11)   +   words[13]   -   0x02678E6D),  12);

        int tmp15 = //stateC
                tmp14 + rotateLeft(
                    (tmp11  + funcF(tmp14, tmp13,  tmp12)   +   words[14]   -   0x5986BC72), 17);

        int tmp16 = //stateB
                tmp15 + rotateLeft(
                    (tmp12  + funcF(tmp15, tmp14,  tmp13)   +   words[15]   +   0x49B40821), 22);

        //
        // round 2
        //
        int tmp17 = //stateA
                tmp16 + rotateLeft(
                    (tmp13  + funcG(tmp16, tmp15,  tmp14)   +   words[1]    -   0x09E1DA9E),  5);

        // Round 2 uses funcG and takes words in the order (1 + 5i) mod 16: 1, 6, 11, 0, 5, and so
        // on, with shifts 5, 9, 14, 20.
        int tmp18 = //stateD
                tmp17 + rotateLeft(
                    (tmp14  + funcG(tmp17, tmp16,  tmp15)   +   words[6]    -   0x3FBF4CC0),  9);

        int tmp19 = //stateC
                tmp18 + rotateLeft(
                    (tmp15  + funcG(tmp18, tmp17,  tmp16)   +   words[11]                   + 0x265E5A51), 14);

        int tmp20 = //stateB
                tmp19 + rotateLeft(
                    (tmp16  + funcG(tmp19, tmp18,  tmp17)   +   words[0]    -   0x16493856), 20);

        int tmp21 = //stateA
                tmp20 + rotateLeft(
                    (tmp17  + funcG(tmp20, tmp19,  tmp18)   +   words[5]    -   0x29D0EFA3),  5);

        int tmp22 = //stateD
                tmp21 + rotateLeft(
                    (tmp18  + funcG(tmp21, tmp20,  tmp19)   +   words[10]                   + 0x02441453),  9);

        int tmp23 = //stateC
                tmp22 + rotateLeft(
                    (tmp19  + funcG(tmp22, tmp21,  tmp20)   +   words[15]   -   0x275E197F), 14);

        int tmp24 = //stateB
                tmp23 + rotateLeft(
                    (tmp20  + funcG(tmp23, tmp22,  tmp21)   +   words[4]    -   0x182C0438), 20);

        int tmp25 = //stateA
                tmp24 + rotateLeft(
                    (tmp21  + funcG(tmp24, tmp23,  tmp22)   +   words[9]                    + 0x21E1CDE6),   5);

        int tmp26 = //stateD
                tmp25 + rotateLeft(
                    (tmp22  + funcG(tmp25, tmp24,  tmp23)   +   words[14]   -   0x3CC8F82A),   9);

        int tmp27 = //stateC
                tmp26 + rotateLeft(
                    (tmp23  + funcG(tmp26, tmp25,  tmp24)   +   words[3]    -   0x0B2AF279),  14);

        int tmp28 = //stateB

                tmp27+  rotateLeft(
                         (tmp24 + funcG(tmp27, tmp26,  tmp25)   +   words[8]   + 0x455A14ED  ),  20);

        int tmp29 =//stateA
                tmp28 + rotateLeft(
                    (tmp25  + funcG(tmp28, tmp27,  tmp26)   +   words[13]   -   0x561C16FB),  5);

        int tmp30 = //stateD
                tmp29 + rotateLeft(
                    (tmp26  + funcG(tmp29, tmp28,  tmp27)   +   words[2]    -   0x03105C08),  9);

        int tmp31 = //stateC
                tmp30 + rotateLeft(
                    (tmp27  + funcG(tmp30, tmp29,  tmp28)   +   words[7]                    + 0x676F02D9), 14);

        int tmp32 = //stateB
                tmp31 + rotateLeft(
                    (tmp28  + funcG(tmp31, tmp30,  tmp29)   +   words[12]   -   0x72D5B376), 20);

        //
        // round 3
        //

        tmp01 = //stateA
                tmp32 + rotateLeft(
                    (tmp29 + funcH(tmp32, tmp31, tmp30)     +   words[5]                    - 0x0005C6BE),  4);

        // Round 3 uses funcH and takes words in the order (5 + 3i) mod 16: 5, 8, 11, 14, 1, and so
        // on. tmp01 to tmp16 are reused as storage, since their round 1 values are no longer
        // needed.
        tmp02 = //stateD
                tmp01 + rotateLeft(
                    (tmp30 + funcH(tmp01, tmp32, tmp31)     +   words[8]    -   0x788E097F), 11);

        tmp03 = //stateC
                tmp02 + rotateLeft(
                    (tmp31 + funcH(tmp02, tmp01, tmp32)     +   words[11]   +   0x6D9D6122), 16);

        tmp04 = //stateB
                tmp03 + rotateLeft(
                    (tmp32 + funcH(tmp03, tmp02, tmp01)     +   words[14]   -   0x021AC7F4), 23);

        tmp05 = //stateA
                tmp04 + rotateLeft(
                    (tmp01 + funcH(tmp04, tmp03, tmp02)     +   words[1]    -   0x5B4115BC),  4);

        tmp06 = //stateD
                tmp05 + rotateLeft(
                    (tmp02 + funcH(tmp05, tmp04, tmp03)     +   words[4]                    + 0x4BDECFA9), 11);

        tmp07 = //stateC
                tmp06 + rotateLeft(
                    (tmp03 + funcH(tmp06, tmp05, tmp04)     +   words[7]    -   0x0944B4A0), 16);

        tmp08 = //stateB
                tmp07 + rotateLeft(
                    (tmp04 + funcH(tmp07, tmp06, tmp05)     +   words[10]   -   0x41404390), 23);

        tmp09 = //stateA
                tmp08 + rotateLeft(
                    (tmp05 + funcH(tmp08, tmp07, tmp06)     +   words[13]                   + 0x289B7EC6),   4);

        tmp10 = //stateD
                tmp09 + rotateLeft(
                    (tmp06 + funcH(tmp09, tmp08, tmp07)     +   words[0]    -   0x155ED806),  11);

        tmp11 = //stateC
                tmp10 + rotateLeft(
                    (tmp07 + funcH(tmp10, tmp09, tmp08)     +   words[3]    -   0x2B10CF7B),  16);

        tmp12 = //stateB
                tmp11 + rotateLeft(
                    (tmp08 + funcH(tmp11, tmp10, tmp09)     +   words[6]                    + 0x04881D05), 23);

        tmp13 = //stateA
                tmp12 + rotateLeft(
                    (tmp09 + funcH(tmp12, tmp11, tmp10)     +   words[9]    -   0x262B2FC7),   4);

        tmp14 = //stateD
                tmp13 + rotateLeft(
                    (tmp10 + funcH(tmp13, tmp12, tmp11)     +   words[12]   -   0x1924661B),  11);

        tmp15 = //stateC
                tmp14 + rotateLeft(
                    (tmp11 + funcH(tmp14, tmp13, tmp12)     +   words[15]   +   0x1FA27CF8), 16);

        tmp16 = //stateB
                tmp15 + rotateLeft(
                    (tmp12 + funcH(tmp15, tmp14, tmp13)     +   words[2]    -   0x3B53A99B), 23);

        //
        // round 4
        //

        tmp17 = //stateA
                tmp16 + rotateLeft(
                    (tmp13 + funcI(tmp16, tmp15, tmp14)     +   words[0]    -   0x0BD6DDBC),  6);

        // Round 4 uses funcI and takes words in the order 7i mod 16: 0, 7, 14, 5, 12, and so on,
        // with shifts 6, 10, 15, 21.
        tmp18 = //stateD
                tmp17 + rotateLeft(
                    (tmp14 + funcI(tmp17, tmp16, tmp15)     +   words[7]                    + 0x432AFF97), 10);

        tmp19 = //stateC
                tmp18 + rotateLeft(
                    (tmp15 + funcI(tmp18, tmp17, tmp16)     +   words[14]   -   0x546BDC59), 15);

        tmp20 = //stateB
                tmp19 + rotateLeft(
                    (tmp16 + funcI(tmp19, tmp18, tmp17)     +   words[5]    -   0x036C5FC7), 21);

        tmp21 = //stateA
                tmp20 + rotateLeft(
                    (tmp17 + funcI(tmp20, tmp19, tmp18)     +   words[12]                   + 0x655B59C3),   6);

        tmp22 = //stateD
                tmp21 + rotateLeft(
                    (tmp18 + funcI(tmp21, tmp20, tmp19)     +   words[3]    -   0x70F3336E),  10);

        tmp23 = //stateC
                tmp22 + rotateLeft(
                    (tmp19 + funcI(tmp22, tmp21, tmp20)     +   words[10]   -   0x00100B83), 15);

        tmp24 = //stateB
                tmp23 + rotateLeft(
                    (tmp20 + funcI(tmp23, tmp22, tmp21)     +   words[1]    -   0x7A7BA22F), 21);

        tmp25 = //stateA
                tmp24 + rotateLeft(
                    (tmp21 + funcI(tmp24, tmp23, tmp22)     +   words[8]                    + 0x6FA87E4F),   6);

        tmp26 = //stateD
                tmp25 + rotateLeft(
                    (tmp22 + funcI(tmp25, tmp24, tmp23)     +   words[15]   -   0x01D31920),  10);

        tmp27 = //stateC
                tmp26 + rotateLeft(
                    (tmp23 + funcI(tmp26, tmp25, tmp24)     +   words[6]    -   0x5CFEBCEC),  15);

        tmp28 = //stateB
                tmp27 + rotateLeft(
                    (tmp24 + funcI(tmp27, tmp26, tmp25)     +   words[13]                   + 0x4E0811A1), 21);

        tmp29 = //stateA
                tmp28 + rotateLeft(
                    (tmp25 + funcI(tmp28, tmp27, tmp26)     +   words[4]    -   0x08AC817E),   6);

        tmp30 = //stateD
                tmp29 + rotateLeft(
                    (tmp26 + funcI(tmp29, tmp28, tmp27)     +   words[11]   -   0x42C50DCB),  10);

        tmp31 = //stateC
                tmp30 + rotateLeft(
                    (tmp27 + funcI(tmp30, tmp29, tmp28)     +   words[2]                    + 0x2AD7D2BB), 15);

        tmp32 = //stateB
                tmp31 + rotateLeft(
                    (tmp28 + funcI(tmp31, tmp30, tmp29)     +   words[9]    -   0x14792C6F), 21);

        // tmp29, tmp32, tmp31 and tmp30 are the final A, B, C and D. "this." is needed because the
        // locals shadow the fields, and the sums wrap modulo 2^32.
        this.stateA  += tmp29;
        this.stateB  += tmp32;
        this.stateC  += tmp31;
        this.stateD  += tmp30;

        // Zeroing the buffer means the next block's unused words, including those beside an
        // appended length, read as zero.
        wordCount = 0;

        for (int index = 0; index != words.length; index++)
        {
            words[index] = 0;
        }
    }
}
