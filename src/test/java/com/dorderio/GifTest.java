/*
 * Round-trip tests for the GIF code. An image is built from frames taken from BufferedImages or
 * from raw palettes and pixel indexes, written to bytes, read back and rendered, and the pixels
 * are compared. Other tests cover Wu quantization, dithering, integer-range edges in the
 * quantizers, and the rendering of disposal methods. Hand-built GIF byte streams check decoding
 * and interlaced row order, and further tests cover LZW round trips and how comments are split
 * into sub-blocks.
 */
package com.dorderio;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.Test;

public class GifTest {

	/**
	 * ARGB image filled row by row, with a scan width equal to the image width.
	 */
	private static BufferedImage image(int w, int h, int[] argb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, w, h, argb, 0, w);
		return img;
	}

	private static GifImage roundTrip(GifImage gif) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		gif.write(out);
		return GifImage.read(new ByteArrayInputStream(out.toByteArray()));
	}

	/**
	 * Largest absolute difference over the blue, green and red bytes (shifts 0, 8 and 16); alpha
	 * is ignored because s stops before 24.
	 */
	private static int maxError(BufferedImage a, BufferedImage b) {
		int max = 0;
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				for (int s = 0; s < 24; s += 8)
					max = Math.max(max, Math.abs((a.getRGB(x, y) >> s & 0xff) - (b.getRGB(x, y) >> s & 0xff)));
		return max;
	}

	@Test
	public void fewColourFrameRoundTripsExactly() throws Exception {
		// Four distinct colours, one of them fully transparent, fit a small palette, so the round
		// trip must be exact.
		int[] px = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0x00000000, 0xffff0000, 0xff00ff00 };
		GifImage gif = new GifImage(3, 2);
		gif.addFrame(new GifFrame(image(3, 2, px)));
		gif.setComment("hello");
		GifImage back = roundTrip(gif);
		assertEquals(3, back.getScreenWidth());
		assertEquals(1, back.getNumberOfFrames());
		assertEquals("hello", back.getComment());
		BufferedImage shown = back.render()[0];
		for (int i = 0; i < px.length; i++)
			assertEquals(px[i] == 0 ? 0x00ffffff : px[i], shown.getRGB(i % 3, i / 3));
	}

	@Test
	public void trueColourFrameIsQuantizedByWu() throws Exception {
		int[] px = new int[64 * 64];
		for (int i = 0; i < px.length; i++)
			px[i] = 0xff000000 | (i % 64) * 4 << 16 | (i / 64) * 4 << 8 | 128;
		GifFrame frame = new GifFrame(image(64, 64, px));
		assertEquals(256, frame.colorTableSize);
		GifImage gif = new GifImage(64, 64);
		gif.addFrame(frame);
		assertTrue(maxError(image(64, 64, px), roundTrip(gif).render()[0]) <= 24);
	}

	@Test
	public void framesWithOtherPalettesAreQuantizedWithDithering() throws Exception {
		int[] a = new int[256], b = new int[256];
		for (int i = 0; i < 256; i++) {
			// a varies red and green in steps of 16, and b varies green and blue. The two share
			// only black, so together they hold 511 colours, too many for the one 256-entry global
			// table.
			a[i] = 0xff000000 | (i % 16) * 16 << 16 | (i / 16) * 16 << 8;
			b[i] = 0xff000000 | (i % 16) * 16 << 8 | (i / 16) * 16;
		}
		GifImage gif = new GifImage(16, 16);
		gif.addFrame(new GifFrame(image(16, 16, a)));
		gif.addFrame(new GifFrame(image(16, 16, b)));
		GifImage back = roundTrip(gif);
		assertEquals(256, back.colorTableSize);
		BufferedImage[] shown = back.render();
		assertTrue(maxError(image(16, 16, a), shown[0]) <= 48);
		assertTrue(maxError(image(16, 16, b), shown[1]) <= 48);
	}

	@Test
	public void ditheringMixesThePaletteColoursAroundAGreyBetweenThem() {
		// Every pixel index starts at 0, which is grey 100 here. The target palette has only 0 and
		// 200, so grey can only be reached by mixing the two.
		GifFrame f = new GifFrame(32, 32);
		f.setPalette(2);
		f.reds[0] = f.greens[0] = f.blues[0] = 100;
		byte[] blackAndGrey = { 0, (byte) 200 };
		// The table has 33*33*33 cells. i/1089 is the outer index, and (index-1)*8+4 chooses 1
		// from 100 upward; for example, index 13 gives 100 and chooses 1, while index 12 gives 92
		// and chooses 0.
		byte[] lookup = new byte[33 * 33 * 33];
		for (int i = 0; i < lookup.length; i++)
			lookup[i] = (byte) ((i / 1089 - 1) * 8 + 4 >= 100 ? 1 : 0);
		new Dither(blackAndGrey, blackAndGrey, blackAndGrey, lookup, -1, f).dither();
		int grey = 0;
		for (byte p : f.pixels)
			grey += p;
		// Each index is 0 or 1, so a sum strictly between 0 and the pixel count means both colours
		// were used.
		assertTrue(grey > 0 && grey < f.pixels.length);
	}

	@Test
	public void quantizersKeepWhiteWhenAChannelSumsPastTheIntRange() {
		// Two frames of 2900*1500 = 4,350,000 pixels, nearly all white (index 0). Summing one
		// channel gives about 8,700,000 * 255 = 2,218,500,000, which is past Integer.MAX_VALUE.
		GifImage gif = new GifImage(2900, 1500);
		for (int n = 0; n < 2; n++) {
			GifFrame f = new GifFrame(2900, 1500);
			f.setPalette(256);
			f.reds[0] = f.greens[0] = f.blues[0] = (byte) 255;
			for (int i = 1; i < 256; i++) {
				f.reds[i] = (byte) (i % 16 * 8);
				f.greens[i] = (byte) (i / 16 * 8);
				f.blues[i] = (byte) (n * 64);
				f.pixels[i] = (byte) i;
			}
			gif.addFrame(f);
		}
		ColorQuantizer.quantizeFrames(gif, false);
		// Pixel 1000 was never set, so it still holds index 0, which is white.
		int white = gif.getFrame(0).pixels[1000] & 0xff;
		assertEquals(0xffffff, (gif.reds[white] & 0xff) << 16 | (gif.greens[white] & 0xff) << 8 | gif.blues[white] & 0xff);

		// 12,000,000 white pixels make one channel sum 3,060,000,000, again past the int range.
		// The first 300 pixels, all in row 0, carry distinct darker colours.
		int[] px = new int[4000 * 3000];
		java.util.Arrays.fill(px, 0xffffffff);
		for (int i = 0; i < 300; i++)
			px[i] = 0xff000000 | (i % 20) * 6 << 16 | (i / 20) * 8 << 8 | 40;
		BufferedImage img = new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, 4000, 3000, px, 0, 4000);
		BufferedImage q = com.dorderio.quantizer.WuQuantizer.quantize(img, 8, false, true);
		// TYPE_INT_RGB reports alpha as 0xff, so white reads back as 0xffffffff.
		assertEquals(0xffffffff, q.getRGB(3999, 2999));
		int max = 0;
		for (int i = 0; i < 300; i++)
			for (int s = 0; s < 24; s += 8)
				max = Math.max(max, Math.abs((px[i] >> s & 0xff) - (q.getRGB(i % 4000, 0) >> s & 0xff)));
		assertTrue("max error " + max, max <= 8);
	}

	@Test
	public void disposalMethodsAndTransparencyRenderAsTheAnimationShows() throws Exception {
		int red = 0xffff0000, blue = 0xff0000ff, green = 0xff00ff00;
		GifImage gif = new GifImage(4, 1);
		GifFrame f0 = new GifFrame(image(4, 1, new int[] { red, red, red, red }));
		GifFrame f1 = new GifFrame(image(2, 1, new int[] { blue, 0 }));
		f1.setPosition(1, 0);
		f1.setDisposalMethod(2);
		GifFrame f2 = new GifFrame(image(1, 1, new int[] { green }));
		f2.setPosition(3, 0);
		f2.setDisposalMethod(3);
		GifFrame f3 = new GifFrame(image(1, 1, new int[] { green }));
		f3.setPosition(0, 0);
		f3.setDisposalMethod(1);
		for (GifFrame f : new GifFrame[] { f0, f1, f2, f3 })
			gif.addFrame(f);
		BufferedImage[] s = roundTrip(gif).render();
		assertArrayEquals(new int[] { red, red, red, red }, s[0].getRGB(0, 0, 4, 1, null, 0, 4));
		// The transparent second pixel of frame 1 leaves the red beneath it visible.
		assertArrayEquals(new int[] { red, blue, red, red }, s[1].getRGB(0, 0, 4, 1, null, 0, 4));
		// frame 1's area was restored to the background, frame 2 is drawn over a saved copy
		assertArrayEquals(new int[] { red, 0x00ffffff, 0x00ffffff, green }, s[2].getRGB(0, 0, 4, 1, null, 0, 4));
		// Disposal 3 of frame 2 returns the screen to its state before that frame, so x=3 is red
		// again, and frame 3 draws green at x=0.
		assertArrayEquals(new int[] { green, 0x00ffffff, 0x00ffffff, red }, s[3].getRGB(0, 0, 4, 1, null, 0, 4));
	}

	/** Writes LZW codes of a 2-bit code size literally, with a clear code before every two. */
	private static byte[] handLzw(int[] pixels, int codeSize) {
		// With code size 2, the clear code is 4, the end code is 5, and codes start 3 bits wide.
		// After a clear, the second code adds entry 6 and the next free code becomes 7, still
		// below 8, so every code stays 3 bits wide.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long bits = 0;
		int count = 0;
		java.util.List<Integer> codes = new java.util.ArrayList<>();
		for (int i = 0; i < pixels.length; i++) {
			if (i % 2 == 0)
				codes.add(4);
			codes.add(pixels[i]);
		}
		codes.add(5);
		for (int c : codes) {
			// Codes are packed least significant bit first, and whole bytes are written out as
			// they fill.
			bits |= (long) c << count;
			count += 3;
			while (count >= 8) {
				out.write((int) bits & 0xff);
				bits >>= 8;
				count -= 8;
			}
		}
		// Writes the remaining bits of the last code as a final partial byte.
		if (count > 0)
			out.write((int) bits & 0xff);
		byte[] data = out.toByteArray();
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		// Minimum code size, then a single sub-block, then the 0 terminator. The data must stay
		// under 256 bytes; ten pixels give 16 codes, which is 48 bits or 6 bytes.
		block.write(codeSize);
		block.write(data.length);
		block.write(data, 0, data.length);
		block.write(0);
		return block.toByteArray();
	}

	private static byte[] handGif(boolean interlaced, int codeSize, int[] rowsInFileOrder) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// The array holds two pixel indexes per row, so half its length is the height.
		out.writeBytes("GIF87a");
		byte height = (byte) (rowsInFileOrder.length / 2);
		// Screen descriptor: 0x81 sets the global colour table flag with size field 1, which means
		// 2^(1+1) = 4 entries.
		out.write(new byte[] { 2, 0, height, 0, (byte) 0x81, 0, 0 });
		// The four table entries are black, white, red and blue.
		out.write(new byte[] { 0, 0, 0, (byte) 255, (byte) 255, (byte) 255, (byte) 255, 0, 0, 0, 0, (byte) 255 });
		// Image descriptor at 0,0, 2 wide, with 0x40 as the interlace flag when requested.
		out.write(new byte[] { 0x2C, 0, 0, 0, 0, 2, 0, height, 0, (byte) (interlaced ? 0x40 : 0) });
		out.write(handLzw(rowsInFileOrder, codeSize));
		out.write(0x3B);
		return b.toByteArray();
	}

	@Test
	public void decodesHandWrittenGifsInterlacedOrNot() throws Exception {
		// rows 0..4 have colours 0..3,0 (black, white, red, blue, black), two pixels each
		int[] rows = { 0, 1, 2, 3, 0 };
		int[] plain = new int[10], interlaced = new int[10];
		// Interlaced row order for five rows: pass 1 gives 0, pass 2 gives 4, pass 3 gives 2, and
		// pass 4 gives 1 and 3.
		int[] order = { 0, 4, 2, 1, 3 };
		for (int i = 0; i < 5; i++) {
			plain[2 * i] = plain[2 * i + 1] = rows[i];
			interlaced[2 * i] = interlaced[2 * i + 1] = rows[order[i]];
		}
		for (GifImage g : new GifImage[] { GifImage.read(new ByteArrayInputStream(handGif(false, 2, plain))),
				GifImage.read(new ByteArrayInputStream(handGif(true, 2, interlaced))) }) {
			BufferedImage img = g.render()[0];
			int[] expected = { 0xff000000, 0xffffffff, 0xffff0000, 0xff0000ff, 0xff000000 };
			for (int y = 0; y < 5; y++)
				assertEquals(expected[y], img.getRGB(1, y));
		}
		// three rows: pass 2 has none, so rows come as 0, 2, 1
		BufferedImage three = GifImage.read(new ByteArrayInputStream(handGif(true, 2, new int[] { 0, 0, 2, 2, 1, 1 }))).render()[0];
		assertArrayEquals(new int[] { 0xff000000, 0xffffffff, 0xffff0000 }, three.getRGB(1, 0, 1, 3, null, 0, 1));
		try {
			// Only the code size byte is 12 here; the reader refuses it with this message before
			// decoding any codes.
			GifImage.read(new ByteArrayInputStream(handGif(false, 12, plain)));
			fail();
		} catch (IOException e) {
			assertEquals("Invalid input stream: unsupported LZW code size!", e.getMessage());
		}
	}

	@Test
	public void lzwRoundTripsAcrossCodeSizeChangesAndTableResets() throws Exception {
		// A fixed seed makes the pixel data repeat on every run.
		Random r = new Random(7);
		for (int bits : new int[] { 1, 8 }) {
			GifFrame f = new GifFrame(200, 100);
			f.setPalette(1 << bits);
			for (int i = 0; i < f.pixels.length; i++)
				f.pixels[i] = (byte) (i % 3 == 0 ? r.nextInt(1 << bits) : (i / 7) % (1 << bits));
			GifImage gif = new GifImage(200, 100);
			gif.addFrame(f);
			// Arguments are evaluated left to right, so the copy of the pixels is taken before the
			// image is written.
			assertArrayEquals(f.pixels.clone(), roundTrip(gif).getFrame(0).pixels);
		}
	}

	@Test
	public void commentsSplitIntoSubBlocksAndNullIsRefused() throws Exception {
		// An empty comment is just its two header bytes and a 0 terminator.
		assertEquals(3, new CommentBlock("").toBytes().length);
		byte[] b = new CommentBlock(new String(new char[300]).replace('\0', 'x')).toBytes();
		// 300 characters become sub-blocks of 255 and 45: 2 + 1 + 255 + 1 + 45 + 1 = 305. The
		// second length byte sits at index 258.
		assertEquals(305, b.length);
		assertEquals((byte) 255, b[2]);
		assertEquals(45, b[258]);
		assertEquals(0, b[304]);
		// Exactly 255 characters fill one sub-block with no empty extra one: 2 + 1 + 255 + 1 =
		// 259.
		assertEquals(259, new CommentBlock(new String(new char[255]).replace('\0', 'y')).toBytes().length);
		try {
			new CommentBlock(null);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Comment String is null", e.getMessage());
		}
	}
}
