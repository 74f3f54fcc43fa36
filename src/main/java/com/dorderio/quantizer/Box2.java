package com.dorderio.quantizer;

/**
 * A box of WuQuantizer2's histogram: bounds per axis (r0, g0, b0 exclusive) and its volume in cells.
 */
class Box2 {
	int r0, r1, g0, g1, b0, b1, vol;
}
