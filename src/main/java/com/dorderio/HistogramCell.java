package com.dorderio;

/**
 * One cell of ColorQuantizer's 33x33x33 colour histogram: the sums of its pixels' components,
 * their count and summed squares, and the palette index it maps to.
 */
class HistogramCell {
	long redSum, greenSum, blueSum, count;

	float squaredSum;

	byte paletteIndex;
}
