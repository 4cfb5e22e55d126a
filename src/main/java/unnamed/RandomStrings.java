package unnamed;

import java.util.Random;

/**
 * Generates strings consisting of random alphanumeric characters.
 */
public final class RandomStrings
extends Random {
    
    private static final String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final int alphabetLength = alphabet.length();
    
    public final String randomString(int length) {
        
        char[] randomChars = new char[length];
        for (int i = 0; i < length; i++) {
            // Characters are drawn uniformly from 62 symbols: digits, then upper case, then lower
            // case.
            randomChars[i] = alphabet.charAt(nextIndex(alphabetLength));
        }
        return new String(randomChars);
    }
    
    /**
     * Returns a uniformly distributed value in the range [0, n).
     */
    private int nextIndex(int n) {
        
        if (n<=0) {
            throw new IllegalArgumentException("n must be positive");
        }
        
        // For a power of two, the top bits of next(31) are scaled, e.g. n=8 takes the top 3 bits.
        if ((n & -n) == n)  { // i.e., n is a power of 2
            return (int)((n * (long)next(31)) >> 31);
        }
        
        int bits, val;
        do {
            bits = next(31);
            val = bits % n;
        } while(bits - val + (n-1) < 0);
        
        return val;
    }
}
