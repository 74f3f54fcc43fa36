package com.dorderio.quantizer;

/**
 * One cell of WuQuantizer2's histogram (then of its cumulative moments): component sums, pixel
 * count and summed squares.
 */
class Cell {
	long red, green, blue, count;

	float squares;
}
