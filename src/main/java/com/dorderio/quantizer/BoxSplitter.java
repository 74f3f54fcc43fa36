package com.dorderio.quantizer;

/**
 * Splits a histogram box in two at the middle of its longest axis: the first keeps the lower half,
 * the second gets the upper one. Returns false when no axis can be cut.
 */
class BoxSplitter {

	static boolean split(Box a, Box b, Cube[] histogram) {
		int[] lo = { a.redMin, a.greenMin, a.blueMin }, hi = { a.redMax, a.greenMax, a.blueMax };
		int axis = longest(lo, hi);
		if (hi[axis] - lo[axis] < 2)
			return false;
		int cut = (lo[axis] + hi[axis]) / 2;
		int[] lo2 = lo.clone(), hi2 = hi.clone();
		hi[axis] = cut;
		lo2[axis] = cut;
		a.redMin = lo[0]; a.greenMin = lo[1]; a.blueMin = lo[2];
		a.redMax = hi[0]; a.greenMax = hi[1]; a.blueMax = hi[2];
		b.redMin = lo2[0]; b.greenMin = lo2[1]; b.blueMin = lo2[2];
		b.redMax = hi2[0]; b.greenMax = hi2[1]; b.blueMax = hi2[2];
		a.volume = (a.redMax - a.redMin) * (a.greenMax - a.greenMin) * (a.blueMax - a.blueMin);
		b.volume = (b.redMax - b.redMin) * (b.greenMax - b.greenMin) * (b.blueMax - b.blueMin);
		return true;
	}

	static boolean split(Box2 a, Box2 b, Cell[] histogram) {
		int[] lo = { a.r0, a.g0, a.b0 }, hi = { a.r1, a.g1, a.b1 };
		int axis = longest(lo, hi);
		if (hi[axis] - lo[axis] < 2)
			return false;
		int cut = (lo[axis] + hi[axis]) / 2;
		int[] lo2 = lo.clone(), hi2 = hi.clone();
		hi[axis] = cut;
		lo2[axis] = cut;
		a.r0 = lo[0]; a.g0 = lo[1]; a.b0 = lo[2];
		a.r1 = hi[0]; a.g1 = hi[1]; a.b1 = hi[2];
		b.r0 = lo2[0]; b.g0 = lo2[1]; b.b0 = lo2[2];
		b.r1 = hi2[0]; b.g1 = hi2[1]; b.b1 = hi2[2];
		a.vol = (a.r1 - a.r0) * (a.g1 - a.g0) * (a.b1 - a.b0);
		b.vol = (b.r1 - b.r0) * (b.g1 - b.g0) * (b.b1 - b.b0);
		return true;
	}

	private static int longest(int[] lo, int[] hi) {
		int axis = 0;
		for (int i = 1; i < 3; i++) {
			if (hi[i] - lo[i] > hi[axis] - lo[axis])
				axis = i;
		}
		return axis;
	}
}
