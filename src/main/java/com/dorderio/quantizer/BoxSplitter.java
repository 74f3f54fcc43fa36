package com.dorderio.quantizer;

/**
 * Splits a histogram box in two at the middle of its longest axis: the first keeps the lower half,
 * the second gets the upper one. Returns false when no axis can be cut.
 */
class BoxSplitter {

	/** The bounds {lo, hi} of the lower and upper halves, or null when no axis is two cells long. */
	private static int[][] halves(int[] lo, int[] hi) {
		int axis = 0;
		for (int i = 1; i < 3; i++) {
			if (hi[i] - lo[i] > hi[axis] - lo[axis])
				axis = i;
		}
		if (hi[axis] - lo[axis] < 2)
			return null;
		int[] hi1 = hi.clone(), lo2 = lo.clone();
		hi1[axis] = lo2[axis] = (lo[axis] + hi[axis]) / 2;
		return new int[][] { lo, hi1, lo2, hi };
	}

	private static int volume(int[] lo, int[] hi) {
		return (hi[0] - lo[0]) * (hi[1] - lo[1]) * (hi[2] - lo[2]);
	}

	static boolean split(Box a, Box b, Cube[] histogram) {
		int[][] h = halves(new int[] { a.redMin, a.greenMin, a.blueMin }, new int[] { a.redMax, a.greenMax, a.blueMax });
		if (h == null)
			return false;
		Box[] boxes = { a, b };
		for (int k = 0; k < 2; k++) {
			int[] lo = h[2 * k], hi = h[2 * k + 1];
			boxes[k].redMin = lo[0]; boxes[k].greenMin = lo[1]; boxes[k].blueMin = lo[2];
			boxes[k].redMax = hi[0]; boxes[k].greenMax = hi[1]; boxes[k].blueMax = hi[2];
			boxes[k].volume = volume(lo, hi);
		}
		return true;
	}

	static boolean split(Box2 a, Box2 b, Cell[] histogram) {
		int[][] h = halves(new int[] { a.r0, a.g0, a.b0 }, new int[] { a.r1, a.g1, a.b1 });
		if (h == null)
			return false;
		Box2[] boxes = { a, b };
		for (int k = 0; k < 2; k++) {
			int[] lo = h[2 * k], hi = h[2 * k + 1];
			boxes[k].r0 = lo[0]; boxes[k].g0 = lo[1]; boxes[k].b0 = lo[2];
			boxes[k].r1 = hi[0]; boxes[k].g1 = hi[1]; boxes[k].b1 = hi[2];
			boxes[k].vol = volume(lo, hi);
		}
		return true;
	}
}
