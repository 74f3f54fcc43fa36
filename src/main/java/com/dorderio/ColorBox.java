package com.dorderio;

/**
 * A box of ColorQuantizer's histogram: bounds per axis (minimum exclusive) and its volume in cells.
 */
class ColorBox {
	int redMin, redMax, greenMin, greenMax, blueMin, blueMax, volume;
}
