package com.dorderio.quantizer;

/**
 * One cell of WuQuantizer's histogram (then of its cumulative moments): component sums, pixel
 * count and summed squares.
 */
class Cube {
	long red, green, blue, count;

	float sumSquares;
}
