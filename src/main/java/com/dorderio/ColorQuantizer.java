/*
 * Reduces the colors of every frame of a GIF image to one shared global palette of at most 256
 * entries, with the last entry kept for transparency. quantizeFrames first fills a 33x33x33
 * histogram of 5-bit-per-channel buckets through collectHistogram. If fewer than 256 buckets are
 * occupied, each bucket's mean color becomes a palette entry and pixels are remapped directly.
 * Otherwise splitIntoBoxes turns the histogram into cumulative moments and keeps splitting the box
 * of highest variance, using findBestCut and splitBox to pick the plane. The box mean colors and a
 * cell-to-box label table then go to Dither. Every box, slice and face sum reads corners of the
 * cumulative table by inclusion-exclusion, so these sums are only valid after
 * buildCumulativeMoments has run.
 */
package com.dorderio;

/**
 * A class that can perform color quantization on an image.
 */
class ColorQuantizer {


    /** Size for color cube on each side */
    private final static int CUBE_SIDE = 32;

    /** number of cells in the 33x33x33 cumulative color histogram */
    private final static int COLOR_HIST_SIZE = 33 * 33 * 33;

    /**
     * Squares of 0..255 as floats, looked up per channel when collectHistogram adds a pixel into a
     * cell's squaredSum.
     */
    private final static float squareTable[] = new float[256];

    /** a mapping from colour count values to the next higher power of 2 for quantization */
    private final static int ceilPowerOfTwoTable[] = new int[257];

    static {
        // Both tables are filled once at class load, before any quantization reads them.
        for (int i = 0; i < 256; i++)
            squareTable[i] = (float) (i) * (float) (i);

        // Each entry is the smallest power of two strictly greater than its index, so a palette of
        // that size keeps a free slot above the used colors: 0 maps to 2, 5 to 8, 127 to 128, and
        // 128 to 256.
        ceilPowerOfTwoTable[0] = 2;
        ceilPowerOfTwoTable[1] = ceilPowerOfTwoTable[2] = ceilPowerOfTwoTable[3] = 4;
        ceilPowerOfTwoTable[4] = ceilPowerOfTwoTable[5] = ceilPowerOfTwoTable[6] = ceilPowerOfTwoTable[7] = 8;
        for (int i = 8; i < 16; ++i)
            ceilPowerOfTwoTable[i] = 16;
        for (int i = 16; i < 32; ++i)
            ceilPowerOfTwoTable[i] = 32;
        for (int i = 32; i < 64; ++i)
            ceilPowerOfTwoTable[i] = 64;
        for (int i = 64; i < 128; ++i)
            ceilPowerOfTwoTable[i] = 128;
        for (int i = 128; i <= 256; ++i)
            ceilPowerOfTwoTable[i] = 256;
    }

    /**
     * finds the best position to cut a box in the given direction
     *
     * @param direction indicates the direction to be cut
     * @return float - the largest summed variance gain found, 0 if no cut improves it
     */
    private final static float findBestCut(ColorBox box, int direction, int first, int last, int[] cut, long wholeR, long wholeG, long wholeB, long wholeC, HistogramCell[] hist) {
        // Directions are 0 for blue, 1 for green and 2 for red, matching the calls in splitBox.
        // base runs over cut planes first..last-1, so a box only one cell thick on this axis gives
        // an empty loop and cut[0] stays -1.
        long base = 0;
        // The cut-face values are the negated prefix sums at the box's min plane on this axis;
        // adding the slice prefix at base gives the sums over cells whose coordinate lies in (min,
        // base], the lower half of a cut at base.
        long lowerR = cutFaceRedMoment(box, direction, hist);
        long lowerG = cutFaceGreenMoment(box, direction, hist);
        long lowerB = cutFaceBlueMoment(box, direction, hist);
        long lowerC = cutFaceCountMoment(box, direction, hist);

        float maxVal = (float) 0.0;

        // -1 stays in place unless some position scores above 0.
        cut[0] = -1;

        for (base = first; base < last; base++) {
            float val, temp;

            long halfR = lowerR + sliceRedMoment(box, direction, (int) base, hist);
            long halfG = lowerG + sliceGreenMoment(box, direction, (int) base, hist);
            long halfB = lowerB + sliceBlueMoment(box, direction, (int) base, hist);
            long halfC = lowerC + sliceCountMoment(box, direction, (int) base, hist);

            if (halfC != 0) {
                // The score is |sum|^2/count for each half; the squared sums of both halves add up
                // to a fixed total, so maximising this minimises the variance left inside the
                // halves. Example: halves with red sums 100 and 300, counts 2 and 3, green and
                // blue 0, score 5000 + 30000 = 35000.
                val = ((float) (halfR) * (float) (halfR) + (float) (halfG) * (float) (halfG) + (float) (halfB) * (float) (halfB)) / (float) (halfC);

                // The upper half is everything in the whole box that is not in the lower half.
                halfR = wholeR - halfR;
                halfG = wholeG - halfG;
                halfB = wholeB - halfB;
                halfC = wholeC - halfC;

                // Cuts that leave either half empty are skipped, which also keeps the division
                // away from a zero count.
                if (halfC != 0) {
                    temp = ((float) (halfR) * (float) (halfR) + (float) (halfG) * (float) (halfG) + (float) (halfB) * (float) (halfB)) / (float) (halfC);
                    val += temp;
                    if (val > maxVal) {
                        maxVal = val;
                        cut[0] = (int) base;
                    }
                }
            }
        }
        return maxVal;
    }

    /**
     * if a box can be cut it is split at the best position, the upper part going into ss
     *
     * @return int - 1 if the box could be split, else 0
     */
    private final static int splitBox(ColorBox sp, ColorBox ss, HistogramCell[] hist) {
        // One-element arrays act as out parameters through which findBestCut returns its chosen
        // position; cut_axis holds the blue one.
        int[] cut_axis = new int[1];
        int[] cut_green = new int[1];
        int[] cut_red = new int[1];
        int dir;

        float maxRedVal, maxGreenVal, maxBlueVal;
        // Whole-box sums are computed once and shared by all three findBestCut calls.
        long wholeRed = boxRedSum(sp, hist);
        long wholeGreen = boxGreenSum(sp, hist);
        long wholeBlue = boxBlueSum(sp, hist);
        long wholeCount = boxCountSum(sp, hist);

        // Cuts start at min+1 because the box covers cells min+1..max, and stop before max because
        // a cut at max would leave the upper part empty.
        maxRedVal = findBestCut(sp, 2, sp.redMin + 1, sp.redMax, cut_red, wholeRed, wholeGreen, wholeBlue, wholeCount, hist);
        maxGreenVal = findBestCut(sp, 1, sp.greenMin + 1, sp.greenMax, cut_green, wholeRed, wholeGreen, wholeBlue, wholeCount, hist);
        maxBlueVal = findBestCut(sp, 0, (sp.blueMin + 1), sp.blueMax, cut_axis, wholeRed, wholeGreen, wholeBlue, wholeCount, hist);

        /* select box side to cut */
        if ((maxRedVal >= maxGreenVal) && (maxRedVal >= maxBlueVal)) {
            // Ties prefer red, then green. Scores are never negative, so if red wins with no cut
            // found, all three scores are 0 and the box cannot be split.
            dir = 2;
            if (cut_red[0] < 0)
                return (0); /* can't split the box */
        } else if ((maxGreenVal >= maxRedVal) && (maxGreenVal >= maxBlueVal))
            dir = 1;
        else
            dir = 0;

        /* determine position of cut */

        ss.redMax = sp.redMax;
        // ss starts with sp's upper bounds; the switch then moves one min of ss and the matching
        // max of sp to the cut, so sp keeps (min, cut] and ss gets (cut, max] on that axis, and
        // the two boxes do not overlap.
        ss.greenMax = sp.greenMax;
        ss.blueMax = sp.blueMax;

        switch (dir) {
            case 2:
                ss.redMin = sp.redMax = cut_red[0];
                ss.greenMin = sp.greenMin;
                ss.blueMin = sp.blueMin;
                break;
            case 1:
                ss.redMin = sp.redMin;
                ss.greenMin = sp.greenMax = cut_green[0];
                ss.blueMin = sp.blueMin;
                break;
            case 0:
                ss.redMin = sp.redMin;
                ss.greenMin = sp.greenMin;
                ss.blueMin = sp.blueMax = cut_axis[0];
                break;
        }
        // Update volumes.
        sp.volume = (sp.redMax - sp.redMin) * (sp.greenMax - sp.greenMin) * (sp.blueMax - sp.blueMin);
        // Volume counts cells: the whole cube 0..32 on every axis has 32768, and a volume of 1 is
        // a single cell.
        ss.volume = (ss.redMax - ss.redMin) * (ss.greenMax - ss.greenMin) * (ss.blueMax - ss.blueMin);

        // Returning 1 tells splitIntoBoxes that ss now holds a box worth keeping.
        return 1;
    }

    /**
     * goes through the box splitting and building process
     *
     * @return the number of boxes actually created
     */
    private final static int splitIntoBoxes(HistogramCell[] hist, ColorBox[] ch, int boxCount) {
        // vv holds each box's variance as its split priority; next is the box to split next,
        // starting with the whole cube in slot 0.
        int i, next = 0;
        float[] vv = new float[boxCount];

        // Makes hist cumulative in place; from here on every box sum, including the ones
        // quantizeFrames takes afterwards, reads prefix-sum corners.
        buildCumulativeMoments(hist);

        for (i = 0; i < boxCount; i++) {
            ch[i] = new ColorBox();
        }

        /* first set up the the first cube with the box bounds */
        ch[0].redMin = ch[0].greenMin = ch[0].blueMin = 0;
        // Min 0 with max 32 covers cells 1..32 on every axis, so every bucket, since plane 0 is
        // the empty border.
        ch[0].redMax = ch[0].greenMax = ch[0].blueMax = CUBE_SIDE;

        for (i = 1; i < boxCount; i++) {
            if (splitBox(ch[next], ch[i], hist) != 0) {
                // A one-cell box has nothing left to split, so its priority is forced to 0.
                vv[next] = (ch[next].volume > 1) ? boxVariance(ch[next], hist) : 0.0f;
                vv[i] = (ch[i].volume > 1) ? boxVariance(ch[i], hist) : 0.0f;
            } else {  // split failed
                vv[next] = 0.0f;    // don't try to split this box again.
                // Decrementing i makes the for loop refill the same slot with another box; zeroing
                // vv[next] keeps the failed box from being picked again, so the loop cannot spin
                // on it.
                i--;                // didn't create box i.
            }

            next = 0;

            // Picks the box among 0..i with the largest variance; ties keep the lower index.
            float temp = vv[0];
            for (int k = 1; k <= i; k++) {
                if (vv[k] > temp) {
                    temp = vv[k];
                    next = k;
                }
            }
            // When no box has positive variance no split can help, so the result is the i+1 boxes
            // made so far. Example: with boxes 0..9 built and all at variance 0, 10 is returned.
            if (temp <= 0.0) {
                boxCount = i + 1;
                break;
            }
        }
        // Reaching here without the break means all boxCount slots were filled.
        return (boxCount);
    }

    /**
     * accumulates the 3D histogram of all non-transparent pixels of all frames
     * and returns a running average of the transparent pixels' color
     */
    private static byte[] collectHistogram(HistogramCell[] hist, GifImage image) {
        // trans stays all zero if no frame has a pixel equal to its transparentIndex.
        byte[] trans = new byte[3];
        int uninitialized = 1;

        for (int imageCount = 0; imageCount < image.frames.size(); imageCount++) {
            GifFrame frame = image.frames.get(imageCount);
            for (int i = 0; i < frame.pixels.length; i++) {
                // The pixel is an index into the frame's own color table; & 0xff reads the signed
                // bytes as 0..255.
                int color_index = (frame.pixels[i] & 0xff);
                int red = (frame.reds[color_index] & 0xff);
                int green = (frame.greens[color_index] & 0xff);
                int blue = (frame.blues[color_index] & 0xff);
                if (color_index != frame.transparentIndex) {
                    // The top 5 bits of a channel give bucket 0..31, shifted to 1..32 so index 0
                    // on each axis stays empty for the cumulative sums. Example: red 200 gives 25
                    // + 1 = 26.
                    int red_bucket = (red >> 3) + 1;
                    int green_bucket = (green >> 3) + 1;
                    int blue_bucket = (blue >> 3) + 1;
                    // 1089 is 33*33, the stride of one red plane; 33 is the stride of one green
                    // row.
                    HistogramCell cell = hist[red_bucket * 1089 + green_bucket * 33 + blue_bucket];
                    cell.redSum += red;
                    cell.greenSum += green;
                    cell.blueSum += blue;
                    cell.count++;
                    // This squared sum feeds boxVariance after being made cumulative.
                    cell.squaredSum += squareTable[red] + squareTable[green] +
                            squareTable[blue];

                } else {
                    if (uninitialized != 0) {
                        trans[0] = (byte) red;
                        trans[1] = (byte) green;
                        trans[2] = (byte) blue;
                        uninitialized = 0;
                    } else {
                        // Each later transparent pixel is averaged with the running value, so
                        // later pixels weigh more: 100, then 200 gives 150, then 0 gives 75.
                        trans[0] = (byte) (((trans[0] & 0xff) + red) >> 1);
                        trans[1] = (byte) (((trans[1] & 0xff) + green) >> 1);
                        trans[2] = (byte) (((trans[2] & 0xff) + blue) >> 1);
                    }
                }
            }
        }
        return trans;
    }

    /**
     * the sum is taken along the specific plane
     */
    private final static long sliceRedMoment(ColorBox cube, int direction, int position, HistogramCell[] hist) {
        // Combines four cumulative corners into the red sum over the box's extent on the two other
        // axes, taken from the border up to plane position on the cut axis. findBestCut adds the
        // cut-face value to it to get only the part inside the box.
        long result;
        HistogramCell c1, c2, c3, c4;

        // Direction 0 puts position on the blue axis, 1 on green and 2 on red; any other value
        // returns 1 without reading hist.
        switch (direction) {
            case 0: /* x-y plane */
                c1 = hist[cube.redMax * 1089 + cube.greenMax * 33 + position];
                c2 = hist[cube.redMax * 1089 + cube.greenMin * 33 + position];
                c3 = hist[cube.redMin * 1089 + cube.greenMax * 33 + position];
                c4 = hist[cube.redMin * 1089 + cube.greenMin * 33 + position];
                break;
            case 1: /* x-z plane */
                c1 = hist[cube.redMax * 1089 + position * 33 + cube.blueMax];
                c2 = hist[cube.redMax * 1089 + position * 33 + cube.blueMin];
                c3 = hist[cube.redMin * 1089 + position * 33 + cube.blueMax];
                c4 = hist[cube.redMin * 1089 + position * 33 + cube.blueMin];
                break;
            case 2: /* y-z plane */
                c1 = hist[position * 1089 + cube.greenMax * 33 + cube.blueMax];
                c2 = hist[position * 1089 + cube.greenMax * 33 + cube.blueMin];
                c3 = hist[position * 1089 + cube.greenMin * 33 + cube.blueMax];
                c4 = hist[position * 1089 + cube.greenMin * 33 + cube.blueMin];
                break;
            default:
                result = 1;
                return result;
        }
        result = c1.redSum - c2.redSum - c3.redSum + c4.redSum;
        return result;
    }

    /**
     * negated red sum over the box's lower face in the given direction
     */
    private final static long cutFaceRedMoment(ColorBox cube, int direction, HistogramCell[] hist) {
        // Gives minus the sliceRedMoment value at the box's own min on that axis, so adding a
        // slice at base yields the red sum strictly above min and up to base.
        HistogramCell c1, c2, c3, c4;
        long result;

        switch (direction) {
            case 0: /* x-y plane */
                c1 = hist[cube.redMax * 1089 + cube.greenMax * 33 + cube.blueMin];
                c2 = hist[cube.redMax * 1089 + cube.greenMin * 33 + cube.blueMin];
                c3 = hist[cube.redMin * 1089 + cube.greenMax * 33 + cube.blueMin];
                c4 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMin];
                result = -c1.redSum + c2.redSum + c3.redSum - c4.redSum;
                break;
            case 1: /* x-z plane */
                c1 = hist[cube.redMax * 1089 + cube.greenMin * 33 + cube.blueMax];
                c2 = hist[cube.redMax * 1089 + cube.greenMin * 33 + cube.blueMin];
                c3 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMax];
                c4 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMin];
                result = -c1.redSum + c2.redSum + c3.redSum - c4.redSum;
                break;
            case 2: /* y-z plane */
                c1 = hist[cube.redMin * 1089 + cube.greenMax * 33 + cube.blueMax];
                c2 = hist[cube.redMin * 1089 + cube.greenMax * 33 + cube.blueMin];
                c3 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMax];
                c4 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMin];
                result = -c1.redSum + c2.redSum + c3.redSum - c4.redSum;
                break;
            default:
                result = 1;
                return result;
        }

        return result;
    }

    /**
     * return total of all red pixels in the box cube
     */
    private final static long boxRedSum(ColorBox cube, HistogramCell[] hist) {
        // The eight corners combine by inclusion-exclusion into the sum over cells (min, max] on
        // every axis; corners with an odd number of min coordinates are subtracted. For the whole
        // cube every min corner lies in the zero border, so only c1 counts.
        HistogramCell c1, c2, c3, c4, c5, c6, c7, c8;

        c1 = hist[cube.redMax * 1089 + cube.greenMax * 33 + cube.blueMax];
        c2 = hist[cube.redMax * 1089 + cube.greenMax * 33 + cube.blueMin];
        c3 = hist[cube.redMax * 1089 + cube.greenMin * 33 + cube.blueMax];
        c4 = hist[cube.redMax * 1089 + cube.greenMin * 33 + cube.blueMin];
        c5 = hist[cube.redMin * 1089 + cube.greenMax * 33 + cube.blueMax];
        c6 = hist[cube.redMin * 1089 + cube.greenMax * 33 + cube.blueMin];
        c7 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMax];
        c8 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMin];

        return c1.redSum - c2.redSum - c3.redSum + c4.redSum -
                c5.redSum + c6.redSum + c7.redSum - c8.redSum;
    }

    /**
     * computes the moment for only one plane
     */
    private final static long sliceGreenMoment(ColorBox cube, int direction, int position, HistogramCell[] hist) {
        // Same corner layout as sliceRedMoment, read from greenSum.
        HistogramCell c1, c2, c3, c4;
        long result;

        switch (direction) {
            case 0: /* x-y plane */
                c1 = hist[cube.redMax * 1089 + cube.greenMax * 33 + position];
                c2 = hist[cube.redMax * 1089 + cube.greenMin * 33 + position];
                c3 = hist[cube.redMin * 1089 + cube.greenMax * 33 + position];
                c4 = hist[cube.redMin * 1089 + cube.greenMin * 33 + position];
                result = c1.greenSum - c2.greenSum - c3.greenSum + c4.greenSum;
                break;
            case 1: /* x-z plane */
                c1 = hist[cube.redMax * 1089 + position * 33 + cube.blueMax];
                c2 = hist[cube.redMax * 1089 + position * 33 + cube.blueMin];
                c3 = hist[cube.redMin * 1089 + position * 33 + cube.blueMax];
                c4 = hist[cube.redMin * 1089 + position * 33 + cube.blueMin];
                result = c1.greenSum - c2.greenSum - c3.greenSum + c4.greenSum;
                break;
            case 2: /* y-z plane */
                c1 = hist[position * 1089 + cube.greenMax * 33 + cube.blueMax];
                c2 = hist[position * 1089 + cube.greenMax * 33 + cube.blueMin];
                c3 = hist[position * 1089 + cube.greenMin * 33 + cube.blueMax];
                c4 = hist[position * 1089 + cube.greenMin * 33 + cube.blueMin];
                result = c1.greenSum - c2.greenSum - c3.greenSum + c4.greenSum;
                break;
            default:
                result = 1;
                return result;
        }
        return result;
    }

    /**
     * negated green sum over the box's lower face in the given direction
     */
    private final static long cutFaceGreenMoment(ColorBox cube, int direction, HistogramCell[] hist) {
        // Same corners and signs as cutFaceRedMoment, read from greenSum.
        HistogramCell c1, c2, c3, c4;
        long result;

        switch (direction) {
            case 0: /* x-y plane */
                c1 = hist[cube.redMax * 1089 + cube.greenMax * 33 + cube.blueMin];
                c2 = hist[cube.redMax * 1089 + cube.greenMin * 33 + cube.blueMin];
                c3 = hist[cube.redMin * 1089 + cube.greenMax * 33 + cube.blueMin];
                c4 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMin];
                result = -c1.greenSum + c2.greenSum + c3.greenSum - c4.greenSum;
                break;
            case 1: /* x-z plane */
                c1 = hist[cube.redMax * 1089 + cube.greenMin * 33 + cube.blueMax];
                c2 = hist[cube.redMax * 1089 + cube.greenMin * 33 + cube.blueMin];
                c3 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMax];
                c4 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMin];
                result = -c1.greenSum + c2.greenSum + c3.greenSum - c4.greenSum;
                break;
            case 2: /* y-z plane */
                c1 = hist[cube.redMin * 1089 + cube.greenMax * 33 + cube.blueMax];
                c2 = hist[cube.redMin * 1089 + cube.greenMax * 33 + cube.blueMin];
                c3 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMax];
                c4 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMin];
                result = -c1.greenSum + c2.greenSum + c3.greenSum - c4.greenSum;
                break;
            default:
                result = 1;
                return result;
        }
        return result;
    }

    /**
     * return total of all green pixels in the box cube
     */
    private final static long boxGreenSum(ColorBox cube, HistogramCell[] hist) {
        // Same eight-corner inclusion-exclusion as boxRedSum, read from greenSum.
        HistogramCell c1, c2, c3, c4, c5, c6, c7, c8;

        c1 = hist[cube.redMax * 1089 + cube.greenMax * 33 + cube.blueMax];
        c2 = hist[cube.redMax * 1089 + cube.greenMax * 33 + cube.blueMin];
        c3 = hist[cube.redMax * 1089 + cube.greenMin * 33 + cube.blueMax];
        c4 = hist[cube.redMax * 1089 + cube.greenMin * 33 + cube.blueMin];
        c5 = hist[cube.redMin * 1089 + cube.greenMax * 33 + cube.blueMax];
        c6 = hist[cube.redMin * 1089 + cube.greenMax * 33 + cube.blueMin];
        c7 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMax];
        c8 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMin];

        return c1.greenSum - c2.greenSum - c3.greenSum + c4.greenSum -
                c5.greenSum + c6.greenSum + c7.greenSum - c8.greenSum;
    }

    /**
     * computes the moment for only one plane
     */
    private final static long sliceBlueMoment(ColorBox cube, int direction, int position, HistogramCell[] hist) {
        // Same corner layout as sliceRedMoment, read from blueSum.
        HistogramCell c1, c2, c3, c4;
        long result;

        switch (direction) {
            case 0: /* x-y plane */
                c1 = hist[cube.redMax * 1089 + cube.greenMax * 33 + position];
                c2 = hist[cube.redMax * 1089 + cube.greenMin * 33 + position];
                c3 = hist[cube.redMin * 1089 + cube.greenMax * 33 + position];
                c4 = hist[cube.redMin * 1089 + cube.greenMin * 33 + position];
                result = c1.blueSum - c2.blueSum - c3.blueSum + c4.blueSum;
                break;
            case 1: /* x-z plane */
                c1 = hist[cube.redMax * 1089 + position * 33 + cube.blueMax];
                c2 = hist[cube.redMax * 1089 + position * 33 + cube.blueMin];
                c3 = hist[cube.redMin * 1089 + position * 33 + cube.blueMax];
                c4 = hist[cube.redMin * 1089 + position * 33 + cube.blueMin];
                result = c1.blueSum - c2.blueSum - c3.blueSum + c4.blueSum;
                break;
            case 2: /* y-z plane */
                c1 = hist[position * 1089 + cube.greenMax * 33 + cube.blueMax];
                c2 = hist[position * 1089 + cube.greenMax * 33 + cube.blueMin];
                c3 = hist[position * 1089 + cube.greenMin * 33 + cube.blueMax];
                c4 = hist[position * 1089 + cube.greenMin * 33 + cube.blueMin];
                result = c1.blueSum - c2.blueSum - c3.blueSum + c4.blueSum;
                break;
            default:
                result = 1;
                return result;
        }
        return result;
    }

    /**
     * negated blue sum over the box's lower face in the given direction
     */
    private final static long cutFaceBlueMoment(ColorBox cube, int direction, HistogramCell[] hist) {
        // Same corners and signs as cutFaceRedMoment, read from blueSum.
        HistogramCell c1, c2, c3, c4;
        long result;

        switch (direction) {
            case 0: /* x-y plane */
                c1 = hist[cube.redMax * 1089 + cube.greenMax * 33 + cube.blueMin];
                c2 = hist[cube.redMax * 1089 + cube.greenMin * 33 + cube.blueMin];
                c3 = hist[cube.redMin * 1089 + cube.greenMax * 33 + cube.blueMin];
                c4 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMin];
                result = -c1.blueSum + c2.blueSum + c3.blueSum - c4.blueSum;
                break;
            case 1: /* x-z plane */
                c1 = hist[cube.redMax * 1089 + cube.greenMin * 33 + cube.blueMax];
                c2 = hist[cube.redMax * 1089 + cube.greenMin * 33 + cube.blueMin];
                c3 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMax];
                c4 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMin];
                result = -c1.blueSum + c2.blueSum + c3.blueSum - c4.blueSum;
                break;
            case 2: /* y-z plane */
                c1 = hist[cube.redMin * 1089 + cube.greenMax * 33 + cube.blueMax];
                c2 = hist[cube.redMin * 1089 + cube.greenMax * 33 + cube.blueMin];
                c3 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMax];
                c4 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMin];
                result = -c1.blueSum + c2.blueSum + c3.blueSum - c4.blueSum;
                break;
            default:
                result = 1;
                return result;
        }
        return result;
    }

    /**
     * return total of all blue pixels in the box cube
     */
    private final static long boxBlueSum(ColorBox cube, HistogramCell[] hist) {
        // Same eight-corner inclusion-exclusion as boxRedSum, read from blueSum.
        HistogramCell c1, c2, c3, c4, c5, c6, c7, c8;

        c1 = hist[cube.redMax * 1089 + cube.greenMax * 33 + cube.blueMax];
        c2 = hist[cube.redMax * 1089 + cube.greenMax * 33 + cube.blueMin];
        c3 = hist[cube.redMax * 1089 + cube.greenMin * 33 + cube.blueMax];
        c4 = hist[cube.redMax * 1089 + cube.greenMin * 33 + cube.blueMin];
        c5 = hist[cube.redMin * 1089 + cube.greenMax * 33 + cube.blueMax];
        c6 = hist[cube.redMin * 1089 + cube.greenMax * 33 + cube.blueMin];
        c7 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMax];
        c8 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMin];

        return c1.blueSum - c2.blueSum - c3.blueSum + c4.blueSum -
                c5.blueSum + c6.blueSum + c7.blueSum - c8.blueSum;
    }

    /**
     * computes the pixel count for only one plane
     */
    private final static long sliceCountMoment(ColorBox cube, int direction, int position, HistogramCell[] hist) {
        // Same corner layout as sliceRedMoment, read from count, giving the pixel count that
        // findBestCut divides by.
        HistogramCell c1, c2, c3, c4;
        long result;

        switch (direction) {
            case 0: /* x-y plane */
                c1 = hist[cube.redMax * 1089 + cube.greenMax * 33 + position];
                c2 = hist[cube.redMax * 1089 + cube.greenMin * 33 + position];
                c3 = hist[cube.redMin * 1089 + cube.greenMax * 33 + position];
                c4 = hist[cube.redMin * 1089 + cube.greenMin * 33 + position];
                result = c1.count - c2.count - c3.count + c4.count;
                break;
            case 1: /* x-z plane */
                c1 = hist[cube.redMax * 1089 + position * 33 + cube.blueMax];
                c2 = hist[cube.redMax * 1089 + position * 33 + cube.blueMin];
                c3 = hist[cube.redMin * 1089 + position * 33 + cube.blueMax];
                c4 = hist[cube.redMin * 1089 + position * 33 + cube.blueMin];
                result = c1.count - c2.count - c3.count + c4.count;

                break;
            case 2: /* y-z plane */
                c1 = hist[position * 1089 + cube.greenMax * 33 + cube.blueMax];
                c2 = hist[position * 1089 + cube.greenMax * 33 + cube.blueMin];
                c3 = hist[position * 1089 + cube.greenMin * 33 + cube.blueMax];
                c4 = hist[position * 1089 + cube.greenMin * 33 + cube.blueMin];
                result = c1.count - c2.count - c3.count + c4.count;
                break;
            default:
                result = 1;
                return result;
        }
        return result;
    }

    /**
     * negated pixel count over the box's lower face in the given direction
     */
    private final static long cutFaceCountMoment(ColorBox cube, int direction, HistogramCell[] hist) {
        // Same corners and signs as cutFaceRedMoment, read from count.
        HistogramCell c1, c2, c3, c4;
        long result;

        switch (direction) {
            case 0: /* x-y plane */
                c1 = hist[cube.redMax * 1089 + cube.greenMax * 33 + cube.blueMin];
                c2 = hist[cube.redMax * 1089 + cube.greenMin * 33 + cube.blueMin];
                c3 = hist[cube.redMin * 1089 + cube.greenMax * 33 + cube.blueMin];
                c4 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMin];
                result = -c1.count + c2.count + c3.count - c4.count;
                break;
            case 1: /* x-z plane */
                c1 = hist[cube.redMax * 1089 + cube.greenMin * 33 + cube.blueMax];
                c2 = hist[cube.redMax * 1089 + cube.greenMin * 33 + cube.blueMin];
                c3 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMax];
                c4 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMin];
                result = -c1.count + c2.count + c3.count - c4.count;
                break;
            case 2: /* y-z plane */
                c1 = hist[cube.redMin * 1089 + cube.greenMax * 33 + cube.blueMax];
                c2 = hist[cube.redMin * 1089 + cube.greenMax * 33 + cube.blueMin];
                c3 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMax];
                c4 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMin];
                result = -c1.count + c2.count + c3.count - c4.count;
                break;
            default:
                result = 1;
                return result;
        }
        return result;
    }

    /**
     * return total number of pixels in the box cube
     */
    private final static long boxCountSum(ColorBox cube, HistogramCell[] hist) {
        // Same eight-corner inclusion-exclusion as boxRedSum; quantizeFrames also uses it to skip
        // empty boxes before dividing.
        HistogramCell c1, c2, c3, c4, c5, c6, c7, c8;

        c1 = hist[cube.redMax * 1089 + cube.greenMax * 33 + cube.blueMax];
        c2 = hist[cube.redMax * 1089 + cube.greenMax * 33 + cube.blueMin];
        c3 = hist[cube.redMax * 1089 + cube.greenMin * 33 + cube.blueMax];
        c4 = hist[cube.redMax * 1089 + cube.greenMin * 33 + cube.blueMin];
        c5 = hist[cube.redMin * 1089 + cube.greenMax * 33 + cube.blueMax];
        c6 = hist[cube.redMin * 1089 + cube.greenMax * 33 + cube.blueMin];
        c7 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMax];
        c8 = hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMin];

        return ((c1.count - c2.count - c3.count + c4.count -
                c5.count + c6.count + c7.count - c8.count));
    }

    /**
     * computes the weighted color variance of the pixels in a box
     */
    private final static float boxVariance(ColorBox cube, HistogramCell[] hist) {
        // Squared sum minus |sum|^2/count is the total squared distance of the box's pixels from
        // their mean color, i.e. variance times pixel count, so well-filled boxes rank higher.
        // Example: two pixels, gray 0 and gray 10, give 300 - 300/2 = 150.
        long red = boxRedSum(cube, hist);
        long green = boxGreenSum(cube, hist);
        long blue = boxBlueSum(cube, hist);
        long sum = boxCountSum(cube, hist);

        // The squared sum over the box comes from the same eight-corner inclusion-exclusion as
        // boxRedSum, computed in float.
        float result = hist[cube.redMax * 1089 + cube.greenMax * 33 + cube.blueMax].squaredSum -
                hist[cube.redMax * 1089 + cube.greenMax * 33 + cube.blueMin].squaredSum -
                hist[cube.redMax * 1089 + cube.greenMin * 33 + cube.blueMax].squaredSum +
                hist[cube.redMax * 1089 + cube.greenMin * 33 + cube.blueMin].squaredSum -
                hist[cube.redMin * 1089 + cube.greenMax * 33 + cube.blueMax].squaredSum +
                hist[cube.redMin * 1089 + cube.greenMax * 33 + cube.blueMin].squaredSum +
                hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMax].squaredSum -
                hist[cube.redMin * 1089 + cube.greenMin * 33 + cube.blueMin].squaredSum -
                (float) ((double) red * red + (double) blue * blue + (double) green * green) / sum;

        return result;
    }

    /**
     * cumulative moments are essentially hypervolumes of rectangular solids
     * The cube coordinates specify one of the boundary vertices of the solid.
     */
    private final static void buildCumulativeMoments(HistogramCell[] hist) {
        // The sum arrays hold, per blue column, running totals over green within the current red
        // plane.
        long[] sumRed, sumGreen, sumBlue, sumCount;
        float[] sumSqr;
        long areaRed, areaGreen, areaBlue, areaCount;
        float areaSq;
        int hcur, hprev;

        sumRed = new long[33];
        sumGreen = new long[33];
        sumBlue = new long[33];
        sumCount = new long[33];
        sumSqr = new float[33];

        // Loops start at 1, leaving plane, row and column 0 at zero for boxes whose min is 0.
        // Afterwards cell (r,g,b) holds the totals over all cells with coordinates 1..r, 1..g and
        // 1..b.
        for (int r = 1; r <= 32; ++r) {
            for (int j = 0; j <= 32; ++j) {
                // Column totals are cleared at the start of each red plane, so they sum only that
                // plane.
                sumRed[j] = sumGreen[j] = sumBlue[j] = sumCount[j] = 0;
                sumSqr[j] = 0;
            }
            for (int g = 1; g <= 32; ++g) {
                // Reset per row because area values accumulate only along blue.
                areaRed = areaGreen = areaBlue = areaCount = 0;
                areaSq = 0;
                for (int b = 1; b <= 32; ++b) {

                    hcur = (r * 1089) + (g * 33) + b;
                    // Plane r-1 is already cumulative, since r rises in the outer loop.
                    hprev = ((r - 1) * 1089) + (g * 33) + b;

                    areaCount += hist[hcur].count;
                    areaRed += hist[hcur].redSum;
                    areaGreen += hist[hcur].greenSum;
                    areaBlue += hist[hcur].blueSum;
                    areaSq += hist[hcur].squaredSum;

                    sumRed[b] += areaRed;
                    sumGreen[b] += areaGreen;
                    sumBlue[b] += areaBlue;
                    sumSqr[b] += areaSq;
                    sumCount[b] += areaCount;

                    // area* is the running sum along blue in this row, sum*[b] adds those rows
                    // over green for the current red plane, and hprev adds the already cumulative
                    // plane r-1, which gives the 3D prefix sum.
                    hist[hcur].count = hist[hprev].count + sumCount[b];
                    hist[hcur].redSum = hist[hprev].redSum + sumRed[b];
                    hist[hcur].greenSum = hist[hprev].greenSum + sumGreen[b];
                    hist[hcur].blueSum = hist[hprev].blueSum + sumBlue[b];
                    hist[hcur].squaredSum = hist[hprev].squaredSum + sumSqr[b];
                }
            }
        }
    }

    /**
     * quantizes the colors across all frames
     */
    public static void quantizeFrames(GifImage image, boolean resetImage) {
        byte[] t;
        // One cell per bucket plus the zero border; each needs its own object because
        // collectHistogram and buildCumulativeMoments update cells in place.
        HistogramCell[] hist = new HistogramCell[COLOR_HIST_SIZE];
        int used = 0;

        for (int i = 0; i < COLOR_HIST_SIZE; ++i) {
            hist[i] = new HistogramCell();
        }

        // t is the averaged transparent color, stored in the palette's last slot on either path.
        t = collectHistogram(hist, image);

        // Counting stops at 256 occupied cells, which is enough to rule out the crude path.
        for (int i = 0; i < COLOR_HIST_SIZE && used <= 255; ++i) {
            if (hist[i].count != 0)
                used++;

        }
        // if crude quantization will do we'll do that
        if (used <= 255) {
            // The palette gets the next power of two above used, so topColor, its last slot, is
            // free for transparency. Example: 5 occupied cells give size 8, colors 0..4 and
            // transparency at 7.
            int paletteSize = ceilPowerOfTwoTable[used];
            int topColor = paletteSize - 1;

            image.reds = new byte[paletteSize];
            image.greens = new byte[paletteSize];
            image.blues = new byte[paletteSize];

            image.reds[topColor] = t[0];
            image.greens[topColor] = t[1];
            image.blues[topColor] = t[2];

            image.hasGlobalColorTable = true;
            image.colorTableSize = paletteSize;
            // colorBits is looked up by palette size in GifFrame's table.
            image.colorBits = GifFrame.colorBitsTable[paletteSize];

            used = 0;
            // hist is still raw on this path, so a cell's sums divided by its count give the mean
            // color of that bucket's pixels. Entries are numbered in index order and always stay
            // below topColor.
            for (int i = 0; i < COLOR_HIST_SIZE && used < topColor; ++i) {
                HistogramCell cell = hist[i];
                if (cell.count != 0) {
                    image.reds[used] = (byte) (cell.redSum / cell.count);
                    image.greens[used] = (byte) (cell.greenSum / cell.count);
                    image.blues[used] = (byte) (cell.blueSum / cell.count);
                    // paletteIndex lets the remap loop turn a bucket straight into its palette
                    // slot.
                    cell.paletteIndex = (byte) used;
                    used++;
                }
            }
            for (int i = 0; i < image.frames.size(); ++i) {
                GifFrame frame = image.frames.get(i);

                byte[] pixels = frame.pixels;
                for (int ij = 0; ij < pixels.length; ++ij) {
                    // This test must read the frame's old transparentIndex, which is overwritten
                    // only after all of the frame's pixels are done.
                    if ((pixels[ij] & 0xff) != frame.transparentIndex) {
                        int index = frame.pixels[ij] & 0xff;
                        int red = frame.reds[index] & 0xff;
                        int green = frame.greens[index] & 0xff;
                        int blue = frame.blues[index] & 0xff;

                        red >>= 3;
                        green >>= 3;
                        blue >>= 3;

                        // Same bucket index as in collectHistogram, so it reaches a counted cell
                        // that was given a paletteIndex.
                        index = ((red + 1) * 1089 + (green + 1) * 33 + (blue + 1));

                        frame.pixels[ij] = hist[index].paletteIndex;
                    } else
                        pixels[ij] = (byte) (topColor);
                }

                frame.hasTransparency = true;
                // Transparency is switched on for every frame, even one that had none, pointing at
                // topColor.
                frame.transparentIndex = topColor;
                frame.hasLocalColorTable = false;

                frame.colorBits = image.colorBits;
                frame.colorTableSize = image.colorTableSize;

                // With resetImage the frames drop their own tables and use the global one;
                // otherwise each frame gets a copy of the global palette sized to match its new
                // colorTableSize.
                if (resetImage) {
                    frame.blues = null;
                    frame.greens = null;
                    frame.reds = null;
                } else {
                    frame.reds = new byte[frame.colorTableSize];
                    frame.blues = new byte[frame.colorTableSize];
                    frame.greens = new byte[frame.colorTableSize];

                    System.arraycopy(image.reds, 0, frame.reds, 0, frame.colorTableSize);
                    System.arraycopy(image.greens, 0, frame.greens, 0, frame.colorTableSize);
                    System.arraycopy(image.blues, 0, frame.blues, 0, frame.colorTableSize);
                }
            }
        }
        // the picture must be quantized
        else {
            // At most 255 boxes, so indices 0..254 are colors and 255 stays for transparency.
            ColorBox[] quantizeBoxes = new ColorBox[255];
            // splitIntoBoxes leaves hist cumulative, which the box sums below depend on.
            used = splitIntoBoxes(hist, quantizeBoxes, 255);

            image.reds = new byte[256];
            image.greens = new byte[256];
            image.blues = new byte[256];

            image.reds[255] = t[0];
            image.greens[255] = t[1];
            image.blues[255] = t[2];

            // maps each histogram cell to its palette index; the extra last entry is the transparent index
            byte[] tag = new byte[COLOR_HIST_SIZE + 1];
            tag[COLOR_HIST_SIZE] = (byte) 255;

            for (int k = 0; k < used; ++k) {
                // fillBoxLabels marks every cell of box k with k, so tag maps any bucket to its
                // palette entry.
                fillBoxLabels(quantizeBoxes[k], k, tag);

                long sum = boxCountSum(quantizeBoxes[k], hist);
                // A box with no pixels gets black instead of a division by zero.
                if (sum != 0) {
                    // The palette color is the mean over the box's pixels; & 0xff keeps the low
                    // byte of the int result.
                    image.reds[k] = (byte) ((int) (boxRedSum(quantizeBoxes[k], hist) / sum) & 0xff);
                    image.greens[k] = (byte) ((int) (boxGreenSum(quantizeBoxes[k], hist) / sum) & 0xff);
                    image.blues[k] = (byte) ((int) (boxBlueSum(quantizeBoxes[k], hist) / sum) & 0xff);
                } else
                    image.reds[k] = image.greens[k] = image.blues[k] = 0;
            }
            image.hasGlobalColorTable = true;
            image.colorTableSize = 256;
            image.colorBits = GifFrame.colorBitsTable[256];

            for (int k = 0; k < image.frames.size(); ++k) {
                GifFrame frame = image.frames.get(k);

                // Dither is built and run while the frame still has its own color tables and
                // transparentIndex, which the lines after it replace.
                Dither dith = new Dither(image.reds, image.greens, image.blues, tag,
                        255, frame);
                dith.dither();

                frame.hasTransparency = true;
                frame.transparentIndex = 255;
                frame.hasLocalColorTable = false;

                frame.colorBits = image.colorBits;
                frame.colorTableSize = image.colorTableSize;

                if (resetImage) {
                    frame.blues = null;
                    frame.greens = null;
                    frame.reds = null;
                } else {
                    frame.reds = new byte[frame.colorTableSize];
                    frame.blues = new byte[frame.colorTableSize];
                    frame.greens = new byte[frame.colorTableSize];

                    System.arraycopy(image.reds, 0, frame.reds, 0, frame.colorTableSize);
                    System.arraycopy(image.greens, 0, frame.greens, 0, frame.colorTableSize);
                    System.arraycopy(image.blues, 0, frame.blues, 0, frame.colorTableSize);
                }
            }
        }
    }

    /**
     * Writes k into tag for every cell inside box, walking min+1..max on each axis exactly like
     * the box sums. Boxes from splitIntoBoxes don't overlap, so each cell ends with a single
     * label; (byte) k wraps above 127 but reads back as 0..254 under & 0xff.
     */
    private static final void fillBoxLabels(ColorBox box, int k, byte[] tag) {
        int index;
        for (int red = box.redMin + 1; red <= box.redMax; ++red)
            for (int green = box.greenMin + 1; green <= box.greenMax; ++green)
                for (int blue = box.blueMin + 1; blue <= box.blueMax; ++blue) {
                    index = ((red) * 1089 + (green) * 33 + (blue));
                    tag[index] = (byte) (k);
                }
    }


}
