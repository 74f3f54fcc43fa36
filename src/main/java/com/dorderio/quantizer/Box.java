package com.dorderio.quantizer;

/**
 * A box of WuQuantizer's histogram: bounds per axis (minimum exclusive) and its volume in cells.
 */
class Box {
	int redMin, redMax, greenMin, greenMax, blueMin, blueMax, volume;
}
