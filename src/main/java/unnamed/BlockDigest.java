package unnamed;

/**
 * Base class for digests that process their input in 4-byte blocks.
 */
public abstract class BlockDigest
{
    /**
     * The block size is fixed at 4 bytes by the buffer length.
     */
    private byte[] buffer = new byte[4];
    private int bufferPos = 0;
    private long byteCount;

    public final void update(byte b)
    {
        buffer[bufferPos++] = b;

        if (bufferPos == buffer.length)
        {
            processBlock(buffer, 0);
            bufferPos = 0;
        }

        byteCount++;
    }

    public final void updateRange(byte[] bytes, int offset, int len)
    {
        // Add any pending bytes
        while (bufferPos != 0 && len > 0)
        {
            update(bytes[offset]);
            offset++;
            len--;
        }

        // Process whole blocks directly from the input
        while (len > buffer.length)
        {
            processBlock(bytes, offset);
            offset += buffer.length;
            len -= buffer.length;
            byteCount += buffer.length;
        }

        // Store any residual trailing bytes in the buffer
        while (len > 0)
        {
            update(bytes[offset]);
            offset++;
            len--;
        }
    }

    /**
     * Pads with 0x80 and then zeros to a block boundary before the length is appended. For 5
     * bytes, bitLength is 40, and 0x80 plus 2 zeros fill the second block.
     */
    public final void finish()
    {
        // Append a pad including the stop bit
        long bitLength = (byteCount << 3);

        // Word-alignment
        update((byte)0x80);
        while (bufferPos != 0)
        {
            update((byte)0);
        }

        appendLength(bitLength);

        // Compress
        finishBlock();
    }

    /**
     * Subclasses that override this have to call super, or the buffer position and count stay
     * stale.
     */
    public void reset()
    {
        byteCount = 0;
        bufferPos = 0;
        for (int i = 0; i < buffer.length; i++)
        {
            buffer[i] = 0;
        }
    }

    // Override to update the internal state using the contents of the block
    public abstract void processBlock(byte[] bytes, int offset);

    // Override to append the specified bit length
    public abstract void appendLength(long bitLength);

    // Override to finish the digest after padding and length are appended
    public abstract void finishBlock();
}
