/*
 * Holds a GIF's logical screen, optional global colour table, frames and comment, and converts
 * them to and from bytes. write settles on one global table, then emits the header, and for each
 * frame a control extension, a descriptor, an optional local table and LZW data, ending with the
 * trailer. read walks the blocks up to the trailer and carries each graphic control extension's
 * disposal and transparency into the next image descriptor only. render produces each frame's
 * screen image in sequence.
 */
package com.dorderio;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A GIF: its screen size, global colour table, frames and comment. write encodes it (GIF89a),
 * read decodes one, render gives the frames as the animation shows them.
 */
public class GifImage {

	int screenWidth, screenHeight;

	byte[] reds, greens, blues;

	int colorTableSize, colorBits;

	/**
	 * Set by read when the header flags a global table, and by write when every frame shares the
	 * first frame's table.
	 */
	boolean hasGlobalColorTable;

	List<GifFrame> frames = new ArrayList<GifFrame>();

	String comment;

	public GifImage(int screenWidth, int screenHeight) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}

	public void addFrame(GifFrame frame) {
		frames.add(frame);
	}

	public GifFrame getFrame(int index) {
		return frames.get(index);
	}

	public int getNumberOfFrames() {
		return frames.size();
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	private static void writeShort(DataOutputStream out, int v) throws IOException {
		out.write(v & 0xff);
		out.write(v >> 8 & 0xff);
	}

	private static void writeTable(DataOutputStream out, byte[] r, byte[] g, byte[] b, int size) throws IOException {
		for (int i = 0; i < size; i++) {
			out.write(r[i]);
			out.write(g[i]);
			out.write(b[i]);
		}
	}

	/** The rows of the frame in GIF interlace order (rows 0, 8, ...; 4, 12, ...; 2, 6, ...; 1, 3, ...). */
	private static byte[] interlace(GifFrame f) {
		byte[] out = new byte[f.pixels.length];
		// Output row counter. For height 5 the passes copy rows 0, 4, 2, 1, 3 into output rows 0
		// to 4.
		int row = 0;
		int[][] passes = { { 0, 8 }, { 4, 8 }, { 2, 4 }, { 1, 2 } };
		for (int[] p : passes)
			for (int y = p[0]; y < f.height; y += p[1])
				System.arraycopy(f.pixels, y * f.width, out, f.width * row++, f.width);
		return out;
	}

	/**
	 * Writes the GIF. Frames that don't all share one colour table are first quantized together
	 * into a global one.
	 */
	public void write(OutputStream os) throws IOException {
		boolean shared = true;
		for (GifFrame f : frames) {
			GifFrame first = frames.get(0);
			// The first frame compares equal with itself. With no frames the loop never runs,
			// shared stays true, and the header is written without a table unless one was already
			// present.
			shared &= f.colorTableSize == first.colorTableSize && Arrays.equals(f.reds, first.reds)
					&& Arrays.equals(f.greens, first.greens) && Arrays.equals(f.blues, first.blues);
		}
		if (!shared) {
			ColorQuantizer.quantizeFrames(this, false);
		} else if (!frames.isEmpty()) {
			GifFrame first = frames.get(0);
			// The first frame's arrays become the global table by reference. Clearing every local
			// flag then makes sure that table is written only once, in the header.
			reds = first.reds;
			greens = first.greens;
			blues = first.blues;
			colorTableSize = first.colorTableSize;
			colorBits = first.colorBits;
			hasGlobalColorTable = true;
			for (GifFrame f : frames)
				f.hasLocalColorTable = false;
		}
		DataOutputStream out = new DataOutputStream(os);
		out.writeBytes("GIF89a");
		writeShort(out, screenWidth);
		writeShort(out, screenHeight);
		// Bit 7 flags the global table, bits 4-6 give the colour resolution and bits 0-2 the table
		// size, each as colorBits - 1. For example, colorBits 8 gives 0x80 | 0x70 | 0x07 = 0xF7;
		// the sort bit stays 0.
		out.write(hasGlobalColorTable ? 0x80 | (colorBits - 1) << 4 | (colorBits - 1) : 0);
		// Background colour index 0, then pixel aspect ratio 0, meaning no aspect information.
		out.write(0);
		out.write(0);
		if (hasGlobalColorTable)
			writeTable(out, reds, greens, blues, 1 << colorBits);
		new GraphicControlExtension().write(out);
		if (comment != null)
			out.write(new CommentBlock(comment).toBytes());
		for (GifFrame f : frames) {
			// Graphic control block: introducer, label, block size 4, then a packed byte with
			// disposal in bits 2-4 and the transparency flag in bit 0, a two-byte delay of 0, the
			// transparent index and a terminator. Disposal 2 with transparency packs to (2 << 2) |
			// 1 = 9.
			out.write(new byte[] { 0x21, (byte) 0xF9, 4, (byte) ((f.disposalMethod & 7) << 2 | (f.hasTransparency ? 1 : 0)), 0, 0,
					(byte) (f.hasTransparency ? f.transparentIndex : 0), 0 });
			out.write(0x2C);
			writeShort(out, f.left);
			writeShort(out, f.top);
			writeShort(out, f.width);
			writeShort(out, f.height);
			// Local-table flag 0x80, interlace flag 0x40, size in bits 0-2. A 4-colour interlaced
			// local table (colorBits 2) gives 0xC1.
			out.write((f.hasLocalColorTable ? 0x80 | (f.colorBits - 1) : 0) | (f.interlaced ? 0x40 : 0));
			if (f.hasLocalColorTable)
				writeTable(out, f.reds, f.greens, f.blues, 1 << f.colorBits);
			// GIF LZW requires a minimum code size of at least 2, so a 2-colour table (colorBits
			// 1) still writes 2. Frames without a local table use the global table's bit count.
			int minCodeSize = Math.max(2, f.hasLocalColorTable ? f.colorBits : colorBits);
			out.write(minCodeSize);
			LzwEncoder encoder = new LzwEncoder(out);
			// GIF codes start one bit wider than the minimum code size, which leaves room for the
			// clear and end codes.
			encoder.encode(f.interlaced ? interlace(f) : f.pixels, minCodeSize + 1);
			LzwEncoder.release(encoder);
			// A zero-length sub-block ends this frame's image data.
			out.write(0);
		}
		out.write(0x3B);
		// Flushes but does not close, so the caller's stream stays open.
		out.flush();
	}

	private static int readShort(InputStream in) throws IOException {
		// Little-endian, low byte first, as in all GIF 16-bit fields.
		return in.read() | in.read() << 8;
	}

	private static byte[][] readTable(InputStream in, int size) throws IOException {
		byte[][] rgb = new byte[3][size];
		for (int i = 0; i < size; i++)
			for (int c = 0; c < 3; c++)
				rgb[c][i] = (byte) in.read();
		return rgb;
	}

	/** Skips data sub-blocks up to and including their zero terminator; returns their bytes. */
	private static byte[] subBlocks(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// A length byte of 0 ends the chain. End of stream (-1) also fails n > 0, so the loop
		// stops instead of spinning.
		for (int n; (n = in.read()) > 0;) {
			for (int i = 0; i < n; i++)
				out.write(in.read());
		}
		return out.toByteArray();
	}

	/** Reads a GIF87a or GIF89a stream. Frames without a colour table of their own get a copy of the global one. */
	public static GifImage read(InputStream stream) throws IOException {
		UnreadInputStream in = new UnreadInputStream(stream, 16);
		byte[] sig = new byte[6];
		// Only the first four bytes are checked, so both GIF87a and GIF89a pass.
		if (in.read(sig, 0, 6) != 6 || !new String(sig, "ISO-8859-1").startsWith("GIF8"))
			throw new IOException("Invalid input stream: not a GIF!");
		// Java evaluates arguments left to right, so width is read before height, which matches
		// the screen descriptor's order.
		GifImage gif = new GifImage(readShort(in), readShort(in));
		int packed = in.read();
		in.read();
		in.read();
		if ((packed & 0x80) != 0) {
			gif.hasGlobalColorTable = true;
			// The colour resolution bits 4-6 are ignored. A size field of 7 gives 8 bits, which is
			// a 256-entry table.
			gif.colorBits = (packed & 7) + 1;
			gif.colorTableSize = 1 << gif.colorBits;
			byte[][] t = readTable(in, gif.colorTableSize);
			gif.reds = t[0];
			gif.greens = t[1];
			gif.blues = t[2];
		}
		// State from the latest graphic control extension. It is reset after each image so that it
		// applies to one frame only.
		int disposal = 0, transparent = -1;
		for (int block; (block = in.read()) != 0x3B;) {
			if (block == -1)
				throw new IOException("Invalid input stream: more data is expected!");
			if (block == 0x21) {
				int label = in.read();
				// All sub-blocks are consumed whatever the label, so application and plain-text
				// extensions are skipped.
				byte[] data = subBlocks(in);
				if (label == 0xF9 && data.length >= 4) {
					// data[0] is the packed byte and data[3] the transparent index; the delay
					// bytes are ignored. With data[0] = 0x09, disposal is 2 and transparency is
					// on.
					disposal = data[0] >> 2 & 7;
					transparent = (data[0] & 1) != 0 ? data[3] & 0xff : -1;
				} else if (label == 0xFE) {
					// When there are several comment blocks, the last one wins. ISO-8859-1 maps
					// each byte to one character.
					gif.comment = new String(data, "ISO-8859-1");
				}
			} else if (block == 0x2C) {
				int left = readShort(in), top = readShort(in);
				GifFrame f = new GifFrame(readShort(in), readShort(in));
				f.setPosition(left, top);
				int p = in.read();
				f.interlaced = (p & 0x40) != 0;
				f.disposalMethod = disposal;
				f.hasTransparency = transparent >= 0;
				f.transparentIndex = transparent;
				if ((p & 0x80) != 0) {
					f.colorBits = (p & 7) + 1;
					f.colorTableSize = 1 << f.colorBits;
					byte[][] t = readTable(in, f.colorTableSize);
					f.reds = t[0];
					f.greens = t[1];
					f.blues = t[2];
				} else {
					f.hasLocalColorTable = false;
					f.colorBits = gif.colorBits;
					f.colorTableSize = gif.colorTableSize;
					// Cloned so that editing this frame's palette never changes the global table
					// or other frames.
					f.reds = gif.reds.clone();
					f.greens = gif.greens.clone();
					f.blues = gif.blues.clone();
				}
				LzwDecoder decoder = new LzwDecoder();
				// The byte read here is the image's LZW minimum code size.
				decoder.init(in, f, in.read());
				if (decoder.blockSize != 0)
					subBlocks(in);
				gif.frames.add(f);
				disposal = 0;
				transparent = -1;
			} else {
				// Any byte other than an extension, image or trailer aborts the read.
				throw new IOException("Invalid input stream: unknown block " + block);
			}
		}
		return gif;
	}

	/** Each frame as the animation shows it, at the screen size (null for an unknown disposal method). */
	public BufferedImage[] render() {
		FrameRenderer renderer = new FrameRenderer(this);
		BufferedImage[] out = new BufferedImage[frames.size()];
		for (int i = 0; i < out.length; i++) {
			BufferedImage shown = renderer.renderNextFrame();
			if (shown != null) {
				out[i] = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_ARGB);
				// Copied into a new screen-size ARGB image, because getData returns a copy of the
				// raster. A null from the renderer leaves out[i] null.
				out[i].setData(shown.getData());
			}
		}
		return out;
	}
}
