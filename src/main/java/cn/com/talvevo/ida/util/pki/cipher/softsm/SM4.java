/*
 * Implements SM4 with 16-byte keys. setKey expands a key into 32 round keys held in a Sm4_Context.
 * The ECB and CBC routines run every 16-byte block through all 32 rounds with those keys. The
 * context's mode picks the direction; when isPadding is set, padding is added before encrypting
 * and stripped after decrypting.
 */
package cn.com.talvevo.ida.util.pki.cipher.softsm;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The SM4 block cipher (GB/T 32907-2016), ECB and CBC.
 */
public class SM4 {

	/**
	 * S-box indexed by a byte, so it must keep 256 entries.
	 */
	private static final byte[] SBOX = hex("d690e9fecce13db716b614c228fb2c052b679a762abe04c3aa441326498606999c4250f491ef987a33540b43edcfac62"
			+ "e4b31ca9c908e89580df94fa758f3fa64707a7fcf37317ba83593c19e6854fa8686b81b27164da8bf8eb0f4b70569d35"
			+ "1e240e5e6358d1a225227c3b01217887d40046579fd327524c3602e7a0c4c89eeabf8ad240c738b5a3f7f2cef96115a1"
			+ "e0ae5da49b341a55ad933230f58cb1e31df6e22e8266ca60c02923ab0d534e6fd5db3745defd8e2f03ff6a726d6c5b51"
			+ "8d1baf92bbddbc7f11d95c411f105ad80ac13188a5cd7bbd2d74d012b8e5b4b08969974a0c96777e65b9f109c56ec684"
			+ "18f07dec3adc4d2079ee5f3ed7cb3948");

	private static final int[] FK = { 0xa3b1bac6, 0x56aa3350, 0x677d9197, 0xb27022dc };

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/**
	 * Applies the S-box to each byte of the word.
	 */
	private static int tau(int a) {
		return ((SBOX[(a >>> 24) & 0xff] & 0xff) << 24) | ((SBOX[(a >>> 16) & 0xff] & 0xff) << 16)
				| ((SBOX[(a >>> 8) & 0xff] & 0xff) << 8) | (SBOX[a & 0xff] & 0xff);
	}

	private static int getInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	private static void putInt(int v, byte[] b, int off) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}

	private static void setKey(int[] sk, byte[] key) throws Exception {
		if (key == null || key.length != 16)
			throw new Exception("SM4 key must be 16 bytes");
		int[] k = new int[36];
		// The key words are XORed with FK before the schedule runs.
		for (int i = 0; i < 4; i++)
			k[i] = getInt(key, 4 * i) ^ FK[i];
		for (int i = 0; i < 32; i++) {
			int ck = 0;
			// Byte j of CK_i is (4i + j)·7 mod 256; for i = 0 this gives 0x00070e15.
			for (int j = 0; j < 4; j++)
				ck = (ck << 8) | (((4 * i + j) * 7) & 0xff);
			int b = tau(k[i + 1] ^ k[i + 2] ^ k[i + 3] ^ ck);
			// The key-schedule linear step uses rotations 13 and 23, unlike the 2, 10, 18 and 24
			// of the cipher rounds.
			k[i + 4] = k[i] ^ b ^ Integer.rotateLeft(b, 13) ^ Integer.rotateLeft(b, 23);
			sk[i] = k[i + 4];
		}
	}

	public void sm4_setkey_enc(Sm4_Context ctx, byte[] key) throws Exception {
		ctx.mode = 1;
		setKey(ctx.sk, key);
	}

	public void sm4_setkey_dec(Sm4_Context ctx, byte[] key) throws Exception {
		ctx.mode = 0;
		setKey(ctx.sk, key);
		// Decryption uses the same rounds with the round keys in reverse order.
		for (int i = 0; i < 16; i++) {
			int t = ctx.sk[i];
			ctx.sk[i] = ctx.sk[31 - i];
			ctx.sk[31 - i] = t;
		}
	}

	/**
	 * Runs all 32 rounds on one 16-byte block read from in at inOff and written to out at outOff.
	 */
	private static void oneRound(int[] sk, byte[] in, int inOff, byte[] out, int outOff) {
		int[] x = new int[36];
		for (int i = 0; i < 4; i++)
			x[i] = getInt(in, inOff + 4 * i);
		for (int i = 0; i < 32; i++) {
			int b = tau(x[i + 1] ^ x[i + 2] ^ x[i + 3] ^ sk[i]);
			x[i + 4] = x[i] ^ b ^ Integer.rotateLeft(b, 2) ^ Integer.rotateLeft(b, 10)
					^ Integer.rotateLeft(b, 18) ^ Integer.rotateLeft(b, 24);
		}
		// The output is the last four words in reverse order.
		for (int i = 0; i < 4; i++)
			putInt(x[35 - i], out, outOff + 4 * i);
	}

	private static byte[] pad(Sm4_Context ctx, byte[] input) {
		if (!ctx.isPadding)
			return input;
		if (ctx.mode == 1) {
			// Adds 1 to 16 bytes, each holding the count. 20 bytes gives p = 12 and 32 bytes out,
			// while 16 bytes gets a whole extra block.
			int p = 16 - input.length % 16;
			byte[] out = Arrays.copyOf(input, input.length + p);
			Arrays.fill(out, input.length, out.length, (byte) p);
			return out;
		}
		// Throws on empty input, or when the last byte is outside 1..16 or longer than the data.
		int p = input.length == 0 ? 0 : input[input.length - 1] & 0xff;
		if (p < 1 || p > 16 || p > input.length)
			throw new IllegalArgumentException("bad SM4 padding");
		return Arrays.copyOf(input, input.length - p);
	}

	public byte[] sm4_crypt_ecb(Sm4_Context ctx, byte[] input) {
		// Padding applies only before encryption and after decryption.
		byte[] in = ctx.mode == 1 ? pad(ctx, input) : input;
		if (in.length % 16 != 0)
			throw new IllegalArgumentException("SM4 data must be whole 16-byte blocks");
		byte[] out = new byte[in.length];
		for (int off = 0; off < in.length; off += 16)
			oneRound(ctx.sk, in, off, out, off);
		return ctx.mode == 0 ? pad(ctx, out) : out;
	}

	public byte[] sm4_crypt_cbc(Sm4_Context ctx, byte[] iv, byte[] input) {
		byte[] in = ctx.mode == 1 ? pad(ctx, input) : input;
		if (in.length % 16 != 0 || iv.length != 16)
			throw new IllegalArgumentException("SM4 data must be whole 16-byte blocks, with a 16-byte IV");
		// Copied so the caller's IV is not changed.
		byte[] chain = iv.clone();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] block = new byte[16];
		for (int off = 0; off < in.length; off += 16) {
			if (ctx.mode == 1) {
				for (int i = 0; i < 16; i++)
					block[i] = (byte) (in[off + i] ^ chain[i]);
				// The ciphertext block is written into chain and becomes the next block's chaining
				// value.
				oneRound(ctx.sk, block, 0, chain, 0);
				out.write(chain, 0, 16);
			} else {
				oneRound(ctx.sk, in, off, block, 0);
				for (int i = 0; i < 16; i++)
					block[i] ^= chain[i];
				// The current ciphertext block becomes the chaining value for the next block.
				System.arraycopy(in, off, chain, 0, 16);
				out.write(block, 0, 16);
			}
		}
		return ctx.mode == 0 ? pad(ctx, out.toByteArray()) : out.toByteArray();
	}
}
