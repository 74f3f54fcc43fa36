/*
 * Computes SM3 incrementally. Bytes collect in a 64-byte block, which is compressed into the
 * eight-word chaining state whenever it fills. doFinal pads the message, emits the state
 * big-endian and resets for reuse. Every BlockUpdate goes byte by byte through update.
 */
package cn.com.talvevo.ida.util.pki.cipher.softsm;

/**
 * The SM3 hash (GM/T 0004-2012): 32-byte digest.
 */
public class SM3Digest {

	/**
	 * Initial chaining value, copied into v by reset.
	 */
	private static final int[] IV = { 0x7380166f, 0x4914b2b9, 0x172442d7, 0xda8a0600, 0xa96f30bc,
			0x163138aa, 0xe38dee4d, 0xb0fb0e4e };

	private final int[] v = new int[8];

	private final byte[] block = new byte[64];

	private int blockLen;

	/**
	 * Total bytes absorbed, used for the length field of the padding.
	 */
	private long byteCount;

	public SM3Digest() {
		reset();
	}

	public void reset() {
		System.arraycopy(IV, 0, v, 0, 8);
		blockLen = 0;
		byteCount = 0;
	}

	public void update(byte in) {
		block[blockLen++] = in;
		byteCount++;
		if (blockLen == 64) {
			compress(block, 0);
			blockLen = 0;
		}
	}

	public void BlockUpdate(byte[] in, int inOff, int length) {
		for (int i = 0; i < length; i++)
			update(in[inOff + i]);
	}

	/**
	 * Writes the digest at outOff and resets the digest; returns 32.
	 */
	public int doFinal(byte[] out, int outOff) {
		// The length is taken before padding, since the padding bytes also increment byteCount.
		long bits = byteCount * 8;
		update((byte) 0x80);
		// Pads with 0x80, then zeros until 56 bytes of the block are used. For a 3-byte message
		// that is 52 zeros, and the 8-byte length then fills the block and triggers compression.
		while (blockLen != 56)
			update((byte) 0);
		for (int i = 7; i >= 0; i--)
			update((byte) (bits >>> (i * 8)));
		for (int i = 0; i < 8; i++) {
			out[outOff + 4 * i] = (byte) (v[i] >>> 24);
			out[outOff + 4 * i + 1] = (byte) (v[i] >>> 16);
			out[outOff + 4 * i + 2] = (byte) (v[i] >>> 8);
			out[outOff + 4 * i + 3] = (byte) v[i];
		}
		// Resets so the same object can hash a new message.
		reset();
		return 32;
	}

	private static int p0(int x) {
		return x ^ Integer.rotateLeft(x, 9) ^ Integer.rotateLeft(x, 17);
	}

	private static int p1(int x) {
		return x ^ Integer.rotateLeft(x, 15) ^ Integer.rotateLeft(x, 23);
	}

	private void compress(byte[] b, int off) {
		int[] w = new int[68];
		for (int j = 0; j < 16; j++)
			w[j] = ((b[off + 4 * j] & 0xff) << 24) | ((b[off + 4 * j + 1] & 0xff) << 16)
					| ((b[off + 4 * j + 2] & 0xff) << 8) | (b[off + 4 * j + 3] & 0xff);
		// Expands the 16 message words to 68.
		for (int j = 16; j < 68; j++)
			w[j] = p1(w[j - 16] ^ w[j - 9] ^ Integer.rotateLeft(w[j - 3], 15))
					^ Integer.rotateLeft(w[j - 13], 7) ^ w[j - 6];
		int a = v[0], bb = v[1], c = v[2], d = v[3], e = v[4], f = v[5], g = v[6], h = v[7];
		for (int j = 0; j < 64; j++) {
			int t = j < 16 ? 0x79cc4519 : 0x7a879d8a;
			int ss1 = Integer.rotateLeft(Integer.rotateLeft(a, 12) + e + Integer.rotateLeft(t, j % 32), 7);
			int ss2 = ss1 ^ Integer.rotateLeft(a, 12);
			int ff = j < 16 ? a ^ bb ^ c : (a & bb) | (a & c) | (bb & c);
			int gg = j < 16 ? e ^ f ^ g : (e & f) | (~e & g);
			// w[j] ^ w[j+4] is the second expanded word, used only in TT1.
			int tt1 = ff + d + ss2 + (w[j] ^ w[j + 4]);
			int tt2 = gg + h + ss1 + w[j];
			d = c;
			c = Integer.rotateLeft(bb, 9);
			bb = a;
			a = tt1;
			h = g;
			g = Integer.rotateLeft(f, 19);
			f = e;
			e = p0(tt2);
		}
		v[0] ^= a; v[1] ^= bb; v[2] ^= c; v[3] ^= d;
		v[4] ^= e; v[5] ^= f; v[6] ^= g; v[7] ^= h;
	}
}
