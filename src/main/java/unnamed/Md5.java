/*
 * Pads the string's bytes to a multiple of 64 and turns them into little-endian 32-bit words. It
 * then runs four rounds of 16 steps over each 64-byte block and prints the four state words as 32
 * hex digits in little-endian byte order. All working state lives in static fields that hash
 * resets and refills on each call, and hash is synchronized so two calls cannot interleave on that
 * state. The sine-derived constant table is rebuilt by the constructor, which hash invokes first.
 */
package unnamed;

// Computes an MD5 hex digest of a string.
public final class Md5 {

    /**
     * State words a to d: set by resetDigest, updated block by block, and byte-swapped before
     * output.
     */
    private static int a = 0;

    private static int b = 0;

    private static int c = 0;

    private static int d = 0;

    /**
     * The 64 step constants, each the integer part of 2^32 times |sin(i + 1)|. They are stored as
     * long because most exceed the int range, and cast to int when added.
     */
    private static long[] t = new long[0];

    /**
     * Padded message bytes built from s.
     */
    private static byte[] m = null;

    /**
     * The padded message as little-endian words; its length is a multiple of 16.
     */
    private static int[] x = null;

    private static String s = null;

    public Md5() {
        buildSineTable();
    }

    public static synchronized String hash(final String target) {
        // Only rebuilds the constant table t; the instance itself is dropped.
        new Md5();

        Md5.s = target;
        // Cleared so prepareWords builds the message afresh from s.
        m = null;

        resetDigest();
        // words starts out holding the first block, and the loop copies each block over it again.
        final int[] words = prepareWords();
        // Each 64-byte block of the message runs the 64 steps in turn, starting from the words the
        // previous block left.
        for (int block = 0; block < x.length; block += 16) {
            System.arraycopy(x, block, words, 0, 16);
            // The state before the block is added back after the 64 steps.
            final int savedA = a;
            final int savedB = b;
            final int savedC = c;
            final int savedD = d;
            a = roundF(a, b, c, d, words[0], 7, 1);
            d = roundF(d, a, b, c, words[1], 12, 2);
            c = roundF(c, d, a, b, words[2], 17, 3);
            b = roundF(b, c, d, a, words[3], 22, 4);
            a = roundF(a, b, c, d, words[4], 7, 5);
            d = roundF(d, a, b, c, words[5], 12, 6);
            c = roundF(c, d, a, b, words[6], 17, 7);
            b = roundF(b, c, d, a, words[7], 22, 8);
            a = roundF(a, b, c, d, words[8], 7, 9);
            d = roundF(d, a, b, c, words[9], 12, 10);
            c = roundF(c, d, a, b, words[10], 17, 11);
            b = roundF(b, c, d, a, words[11], 22, 12);
            a = roundF(a, b, c, d, words[12], 7, 13);
            d = roundF(d, a, b, c, words[13], 12, 14);
            c = roundF(c, d, a, b, words[14], 17, 15);
            b = roundF(b, c, d, a, words[15], 22, 16);
            a = roundG(a, b, c, d, words[1], 5, 17);
            d = roundG(d, a, b, c, words[6], 9, 18);
            c = roundG(c, d, a, b, words[11], 14, 19);
            b = roundG(b, c, d, a, words[0], 20, 20);
            a = roundG(a, b, c, d, words[5], 5, 21);
            d = roundG(d, a, b, c, words[10], 9, 22);
            c = roundG(c, d, a, b, words[15], 14, 23);
            b = roundG(b, c, d, a, words[4], 20, 24);
            a = roundG(a, b, c, d, words[9], 5, 25);
            d = roundG(d, a, b, c, words[14], 9, 26);
            c = roundG(c, d, a, b, words[3], 14, 27);
            b = roundG(b, c, d, a, words[8], 20, 28);
            a = roundG(a, b, c, d, words[13], 5, 29);
            d = roundG(d, a, b, c, words[2], 9, 30);
            c = roundG(c, d, a, b, words[7], 14, 31);
            b = roundG(b, c, d, a, words[12], 20, 32);
            a = roundH(a, b, c, d, words[5], 4, 33);
            d = roundH(d, a, b, c, words[8], 11, 34);
            c = roundH(c, d, a, b, words[11], 16, 35);
            b = roundH(b, c, d, a, words[14], 23, 36);
            a = roundH(a, b, c, d, words[1], 4, 37);
            d = roundH(d, a, b, c, words[4], 11, 38);
            c = roundH(c, d, a, b, words[7], 16, 39);
            b = roundH(b, c, d, a, words[10], 23, 40);
            a = roundH(a, b, c, d, words[13], 4, 41);
            d = roundH(d, a, b, c, words[0], 11, 42);
            c = roundH(c, d, a, b, words[3], 16, 43);
            b = roundH(b, c, d, a, words[6], 23, 44);
            a = roundH(a, b, c, d, words[9], 4, 45);
            d = roundH(d, a, b, c, words[12], 11, 46);
            c = roundH(c, d, a, b, words[15], 16, 47);
            b = roundH(b, c, d, a, words[2], 23, 48);
            a = roundI(a, b, c, d, words[0], 6, 49);
            d = roundI(d, a, b, c, words[7], 10, 50);
            c = roundI(c, d, a, b, words[14], 15, 51);
            b = roundI(b, c, d, a, words[5], 21, 52);
            a = roundI(a, b, c, d, words[12], 6, 53);
            d = roundI(d, a, b, c, words[3], 10, 54);
            c = roundI(c, d, a, b, words[10], 15, 55);
            b = roundI(b, c, d, a, words[1], 21, 56);
            a = roundI(a, b, c, d, words[8], 6, 57);
            d = roundI(d, a, b, c, words[15], 10, 58);
            c = roundI(c, d, a, b, words[6], 15, 59);
            b = roundI(b, c, d, a, words[13], 21, 60);
            a = roundI(a, b, c, d, words[4], 6, 61);
            d = roundI(d, a, b, c, words[11], 10, 62);
            c = roundI(c, d, a, b, words[2], 15, 63);
            b = roundI(b, c, d, a, words[9], 21, 64);

            a += savedA;
            b += savedB;
            c += savedC;
            d += savedD;
        }

        // Byte-swapped so the hex digits follow the digest's little-endian byte order; 0x01234567
        // becomes 0x67452301.
        a = reverseBytes(a);
        b = reverseBytes(b);
        c = reverseBytes(c);
        d = reverseBytes(d);

        return new String(
                new StringBuffer()
                        .append(padLeft(Integer.toHexString(a), 8))
                        .append(padLeft(Integer.toHexString(b), 8))
                        .append(padLeft(Integer.toHexString(c), 8))
                        .append(padLeft(Integer.toHexString(d), 8)).toString());
    }

    private static void resetDigest() {
        a = 0x67452301;
        b = 0xefcdab89;
        c = 0x98badcfe;
        d = 0x10325476;
    }

    /**
     * Takes bits of c where b is set and bits of d elsewhere.
     */
    private static int funcF(int b, int c, int d) {
        return b & c | ~b & d;
    }

    /**
     * Takes bits of b where d is set and bits of c elsewhere.
     */
    private static int funcG(int b, int c, int d) {
        return b & d | c & ~d;
    }

    /**
     * Bitwise parity of the three words.
     */
    private static int funcH(int b, int c, int d) {
        return b ^ c ^ d;
    }

    private static int funcI(int b, int c, int d) {
        return c ^ (b | ~d);
    }

    /**
     * Each step adds the mixing function, the message word and the constant t[ac - 1] to a,
     * rotates left by s, then adds b; ac runs from 1 to 64.
     */
    private static int roundF(int a, int b, int c, int d, int x, int s, int ac) {
        return rotateLeft(a + funcF(b, c, d) + x + (int) t[ac - 1], s) + b;
    }

    private static int roundG(int a, int b, int c, int d, int x, int s, int ac) {
        return rotateLeft(a + funcG(b, c, d) + x + (int) t[ac - 1], s) + b;
    }

    private static int roundH(int a, int b, int c, int d, int x, int s, int ac) {
        return rotateLeft(a + funcH(b, c, d) + x + (int) t[ac - 1], s) + b;
    }

    private static int roundI(int a, int b, int c, int d, int x, int s, int ac) {
        return rotateLeft(a + funcI(b, c, d) + x + (int) t[ac - 1], s) + b;
    }

    /**
     * The unsigned shift keeps sign bits from filling the low end. The shift counts used here lie
     * between 4 and 23.
     */
    private static int rotateLeft(int x, int n) {
        return x << n | x >>> 32 - n;
    }

    private static void buildSineTable() {
        t = new long[64];

        for (int i = 0; i < t.length; i++) {
            t[i] = (long) (4294967296.0 * Math.abs(Math.sin(i + 1)));
        }
    }

    /**
     * Integer.toHexString drops leading zeros, so short values are zero-filled to 8 digits: abc
     * becomes 00000abc.
     */
    private static String padLeft(String str, int length) {
        final StringBuffer sb = new StringBuffer(str);

        while (sb.length() < length) {
            sb.insert(0, "0");
        }

        return sb.toString();
    }

    private static int[] prepareWords() {
        final int[] buffer = new int[16];

        m = buildMessage();
        x = bytesToWords(m);

        System.arraycopy(x, 0, buffer, 0, 16);

        return buffer;
    }

    private static byte[] buildMessage() {
        // Uses the platform's default encoding, so the digest of non-ASCII text depends on it.
        final byte[] contentBytes = s.getBytes();
        final int contentLength = contentBytes.length;

        final byte[] padding = paddingBytes(contentLength);
        final byte[] length = lengthBytes(contentLength);

        // Always a multiple of 64 bytes; an empty string gives 0 + 56 + 8 = 64, one block.
        final byte[] messageBytes = new byte[contentLength + padding.length + length.length];

        System.arraycopy(contentBytes, 0, messageBytes, 0, contentLength);
        System.arraycopy(padding, 0, messageBytes, contentLength, padding.length);
        System.arraycopy(length, 0, messageBytes, contentLength + padding.length, length.length);

        return messageBytes;
    }

    /**
     * Bit count as 8 little-endian bytes; a 3-byte string gives 24 in the first byte and zeros
     * after it.
     */
    private static byte[] lengthBytes(long length) {
        final long bitLength = length * 8;
        final byte[] lb = new byte[8];

        for (int i = 0; i < 8; i++) {
            lb[i] = (byte) (bitLength >>> 8 * i & 255);
        }

        return lb;
    }

    /**
     * Four bytes per word, lowest byte first. The masks keep each shifted byte to its own eight
     * bits, since Java sign-extends bytes.
     */
    private static int[] bytesToWords(byte[] input) {
        final int[] out = new int[input.length / 4];

        for (int i = 0; i < out.length; i++) {
            out[i] = input[i * 4] & 255 | input[i * 4 + 1] << 8 & 65280 | input[i * 4 + 2] << 16
                    & 16711680 | input[i * 4 + 3] << 24 & -256;
        }

        return out;
    }

    /**
     * Pads to 56 mod 64 with a 0x80 byte followed by zeros, leaving room for the 8 length bytes. A
     * 55-byte input needs 1 pad byte, while a 56-byte input needs 64, spilling into a new block.
     */
    private static byte[] paddingBytes(int length) {
        final int len = length % 64;
        final int limit = len < 56 ? 56 : 120;
        final byte[] pad = new byte[limit - len];
        boolean firstByte = true;

        for (int i = 0; i < pad.length; i++) {
            if (firstByte) {
                firstByte = false;
                pad[i] = (byte) (pad[i] | 128);
            } else {
                pad[i] = 0;
            }
        }

        return pad;
    }

    /**
     * Swaps the byte order by writing the bytes high first and reading them back low first.
     */
    private static int reverseBytes(int value) {
        final byte[] bytes = new byte[4];

        bytes[3] = (byte) (value & 255);
        bytes[2] = (byte) (value >>> 8 & 255);
        bytes[1] = (byte) (value >>> 16 & 255);
        bytes[0] = (byte) (value >>> 24 & 255);

        return bytesToWords(bytes)[0];
    }
}
