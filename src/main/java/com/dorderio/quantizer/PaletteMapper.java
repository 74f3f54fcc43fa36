package com.dorderio.quantizer;

/**
 * Maps ARGB colours to the index of the nearest palette entry (squared RGB distance), leaving out
 * the transparent entry when there is one.
 */
class PaletteMapper {

	private final byte[] reds, greens, blues;

	private final int transparentIndex;

	PaletteMapper(byte[] reds, byte[] greens, byte[] blues, int transparentIndex) {
		this.reds = reds;
		this.greens = greens;
		this.blues = blues;
		this.transparentIndex = transparentIndex;
	}

	PaletteMapper(byte[] reds, byte[] greens, byte[] blues) {
		this(reds, greens, blues, -1);
	}

	byte map(int argb) {
		int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
		int best = 0, bestDist = Integer.MAX_VALUE;
		for (int i = 0; i < reds.length; i++) {
			if (i == transparentIndex)
				continue;
			int dr = r - (reds[i] & 0xff), dg = g - (greens[i] & 0xff), db = b - (blues[i] & 0xff);
			int dist = dr * dr + dg * dg + db * db;
			if (dist < bestDist) {
				bestDist = dist;
				best = i;
			}
		}
		return (byte) best;
	}
}
