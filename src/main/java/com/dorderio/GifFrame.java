package com.dorderio;

import com.dorderio.quantizer.WuQuantizer;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One frame of a GIF: palette-indexed pixels with their colour table, position, disposal method
 * (0 to 3), interlacing and transparent index.
 */
public class GifFrame {

	/** Colour table size to its bit count: 2 gives 1, ..., 256 gives 8 (sizes in between round up). */
	static final int[] colorBitsTable = new int[257];

	static {
		for (int n = 0; n <= 256; n++) {
			int bits = 1;
			while ((1 << bits) < n)
				bits++;
			colorBitsTable[n] = bits;
		}
	}

	byte[] reds, greens, blues;

	int colorTableSize, colorBits;

	boolean hasLocalColorTable = true;

	byte[] pixels;

	int width, height, left, top;

	int disposalMethod;

	boolean interlaced;

	boolean hasTransparency;

	int transparentIndex = -1;

	GifFrame(int width, int height) {
		this.width = width;
		this.height = height;
		pixels = new byte[width * height];
	}

	/**
	 * A frame of the image: its own colours when it has at most 256 (pixels with alpha below 128
	 * become transparent), else the fuller Wu quantizer's 255 colours and a transparent one.
	 */
	public GifFrame(BufferedImage image) {
		this(image.getWidth(), image.getHeight());
		int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
		Map<Integer, Integer> colors = new LinkedHashMap<Integer, Integer>();
		boolean transparent = false;
		for (int p : argb) {
			if ((p >>> 24) < 128)
				transparent = true;
			else if (colors.size() <= 256 && !colors.containsKey(p & 0xffffff))
				colors.put(p & 0xffffff, colors.size());
		}
		if (colors.size() + (transparent ? 1 : 0) > 256) {
			BufferedImage q = WuQuantizer.quantize(image, 8, false, true);
			IndexColorModel cm = (IndexColorModel) q.getColorModel();
			setPalette(cm.getMapSize());
			cm.getReds(reds);
			cm.getGreens(greens);
			cm.getBlues(blues);
			q.getRaster().getDataElements(0, 0, width, height, pixels);
			hasTransparency = cm.getTransparentPixel() >= 0;
			transparentIndex = cm.getTransparentPixel();
			return;
		}
		setPalette(colors.size() + (transparent ? 1 : 0));
		for (Map.Entry<Integer, Integer> c : colors.entrySet()) {
			reds[c.getValue()] = (byte) (c.getKey() >> 16);
			greens[c.getValue()] = (byte) (c.getKey() >> 8);
			blues[c.getValue()] = (byte) (int) c.getKey();
		}
		if (transparent) {
			hasTransparency = true;
			transparentIndex = colors.size();
		}
		for (int i = 0; i < argb.length; i++)
			pixels[i] = (byte) ((argb[i] >>> 24) < 128 ? transparentIndex : colors.get(argb[i] & 0xffffff));
	}

	/** A colour table for n colours, rounded up to a power of two. */
	void setPalette(int n) {
		colorBits = colorBitsTable[Math.max(n, 2)];
		colorTableSize = 1 << colorBits;
		reds = new byte[colorTableSize];
		greens = new byte[colorTableSize];
		blues = new byte[colorTableSize];
	}

	public void setPosition(int left, int top) {
		this.left = left;
		this.top = top;
	}

	/** 0 or 1 keep the frame, 2 restores the background, 3 restores what was before it. */
	public void setDisposalMethod(int disposalMethod) {
		this.disposalMethod = disposalMethod;
	}

	public void setInterlaced(boolean interlaced) {
		this.interlaced = interlaced;
	}

	/** The frame's position, moved inside the screen where it would reach past it. */
	Point computePosition(int screenWidth, int screenHeight) {
		return new Point(Math.max(0, Math.min(left, screenWidth - width)), Math.max(0, Math.min(top, screenHeight - height)));
	}

	/** The frame's pixels in colour, transparent ones fully transparent. */
	public BufferedImage getAsBufferedImage() {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int[] argb = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i] & 0xff;
			argb[i] = hasTransparency && p == transparentIndex ? 0
					: 0xff000000 | (reds[p] & 0xff) << 16 | (greens[p] & 0xff) << 8 | (blues[p] & 0xff);
		}
		img.setRGB(0, 0, width, height, argb, 0, width);
		return img;
	}
}
