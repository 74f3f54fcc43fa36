/*
 * Reduces a BufferedImage to a small set of representative colours by splitting boxes over a
 * coarse colour histogram, and returns either an indexed image or an ARGB image. quantize chooses
 * the path: quantizeIndexed builds a palette of 2^maxColors entries whose last entry is reserved
 * for transparent pixels, while quantizeRgb writes each pixel's box colour straight into a
 * TYPE_INT_ARGB image. Both paths convert the image with toArgbPixels and bin pixels into a
 * 17×17×17 Cube array by the top four bits of each channel. They then call buildBoxes, which turns
 * that array into cumulative sums in place with computeMoments and repeatedly splits the box with
 * the largest squared error through splitBox and maximizeCut. Every box, slice and cut sum reads
 * that cumulative array by inclusion–exclusion, so the histogram must be fully filled before
 * buildBoxes runs and the moments computed only once. The mean colour of each final box, its sum
 * divided by its count, becomes one output colour.
 */
package com.dorderio.quantizer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Holds only static methods, and every call allocates its own Cube array, so calls share nothing
 * but the tables filled once in the static block. HIST_ELEMLEN is 17: channel values keep their
 * top four bits, giving cells 1 to 16 per axis. Index 0 is left as an all-zero plane so that a box
 * lower bound of 0 subtracts nothing in the corner formulas.
 */
public class WuQuantizer {
    
    /**
     * Number of significant bits in a colour channel
     */
    private final static int MAX_COL_WEIGHT = 8;
    /**
     * Histogram size per colour axis
     */
    private final static int HIST_ELEMLEN = (1 << (MAX_COL_WEIGHT - 4)) + 1;
    /**
     * A row of square values pre-computed for efficiency
     */
    private final static float[] squares = new float[1 << MAX_COL_WEIGHT];
    /**
     * Table of pre-computed powers of 2 for efficiency
     */
    private final static int[] ceilPow2 = new int[(1 << MAX_COL_WEIGHT) + 1];
    
    static {
        //initialise the powers of two table
        ceilPow2[0] = 1 << 1;
        ceilPow2[1] = ceilPow2[2] = ceilPow2[3] = 1 << 2;
        ceilPow2[4] = ceilPow2[5] = ceilPow2[6] = ceilPow2[7] = 1 << 3;
        for (int i = 8; i < 16; ++i)
            ceilPow2[i] = 1 << 4;
        for (int i = 16; i < 32; ++i)
            ceilPow2[i] = 1 << 5;
        for (int i = 32; i < 64; ++i)
            ceilPow2[i] = 1 << 6;
        for (int i = 64; i < 128; ++i)
            ceilPow2[i] = 1 << 7;
        for (int i = 128; i <= (1 << 8); ++i)
            ceilPow2[i] = 1 << 8;
        //initialise the square table
        for (int i = 0; i < (1 << 8); ++i)
            squares[i] = i*i;
    }
    
    /**
     * Forwards unchanged to maximizeCut. markers[0] receives the best cut position on the given
     * axis, or -1 when no position in [from, to) leaves both halves holding pixels, and the
     * returned score is 0 in that case.
     */
    static float computeCutScore(Box s, int axis, int from, int to, int[] markers,
            long sumR, long sumG, long sumB, long sumW, Cube[] wt) {
        return maximizeCut(s, axis, from, to, markers, sumR, sumG, sumB,
                sumW, wt);
    }
    
    /**
     * Splits the box split in place along the axis whose best cut scores highest, writing the
     * upper part into retval and shrinking split to the lower part. Returns 1 on success, and 0
     * with both boxes untouched when no axis offers a cut. Boxes are half-open, excluding each Min
     * and including each Max, so a cut at c gives split (min, c] and retval (c, max].
     */
    private static final int splitBox(Box split, Box retval, Cube[] wt) {
        // One-element arrays act as out-parameters: maximizeCut writes the chosen cut index, or
        // -1, into element 0.
        int[] cutpointR  = new int[1];
        int[] cutpointG  = new int[1];
        int[] cutpointB  = new int[1];
        // Sums for the whole box are passed to every maximizeCut call, so the upper half of each
        // candidate is found by subtracting its lower half from them.
        final long vwR   = totalRed(split, wt);
        final long vwG   = totalGreen(split, wt);
        final long vwB   = totalBlue(split, wt);
        final long  vw   = totalCount(split, wt);
        // Axis codes used throughout are 2 for red, 1 for green and 0 for blue. Candidate cuts run
        // from Min+1 to Max-1, so an axis only one cell thick yields no candidates and scores 0.
        final float maxR = maximizeCut(split, 2, split.redMin + 1, split.redMax, cutpointR,
                vwR, vwG, vwB, vw, wt);
        final float maxG = maximizeCut(split, 1, split.greenMin + 1, split.greenMax, cutpointG,
                vwR, vwG, vwB, vw, wt);
        final float maxB = maximizeCut(split, 0, split.blueMin + 1, split.blueMax, cutpointB,
                vwR, vwG, vwB, vw, wt);
        int     dir;
        
        // Ties favour red, then green. Only the red branch checks for -1: if green or blue wins,
        // its score is strictly above a non-negative score and so positive, and maximizeCut only
        // returns a positive score after recording a cut. When all three scores are 0, red wins
        // the tie, and its -1 signals that the box cannot be split.
        if ((maxR >= maxG) && (maxR >= maxB)) {
            dir = 2;
            
            if (cutpointR[0] < 0) {
                return 0;
            }
        } else {
            if ((maxG >= maxR) && (maxG >= maxB)) {
                dir = 1;
            } else {
                dir = 0;
            }
        }
        
        // retval keeps the upper bounds of split on every axis and its lower bounds on the two
        // axes that are not cut. On the cut axis the cut value becomes both the new Max of split
        // and the new Min of retval, so the two boxes share that face without overlapping.
        retval.redMax = split.redMax;
        retval.greenMax = split.greenMax;
        retval.blueMax = split.blueMax;
        
        switch (dir) {
            case 0: {
                retval.redMin = split.redMin;
                retval.greenMin = split.greenMin;
                retval.blueMin = split.blueMax = cutpointB[0];
                break;
            }
            
            case 1: {
                retval.redMin = split.redMin;
                retval.greenMin = split.greenMax = cutpointG[0];
                retval.blueMin = split.blueMin;
                break;
            }
            
            case 2: {
                retval.redMin = split.redMax = cutpointR[0];
                retval.greenMin = split.greenMin;
                retval.blueMin = split.blueMin;
                break;
            }
            default:
                break;
        }
        
        // Volume counts histogram cells, not pixels: a box from 0 to 16 on every axis has 16*16*16
        // = 4096 cells. buildBoxes reads it to skip the error of single-cell boxes.
        split.volume = (split.redMax - split.redMin) * (split.greenMax - split.greenMin)
                * (split.blueMax - split.blueMin);
        retval.volume = (retval.redMax - retval.redMin) * (retval.greenMax - retval.greenMin)
                * (retval.blueMax - retval.blueMin);
        
        return 1;
    }
    
    /**
     * Partitions the 16×16×16 histogram cells into at most maxColors boxes and returns how many
     * were made; boxes[0..result-1] then cover every cell exactly once. computeMoments runs first,
     * so wt must hold raw per-cell totals on entry and holds cumulative sums on return. boxes
     * needs room for maxColors entries, and maxColors must be at least 1 because boxes[0] is
     * always read.
     */
    private static final int buildBoxes(Cube[] wt, Box boxes[],
            int maxColors) {
        // vv[k] holds the squared error of box k, which decides the box to split next; a box that
        // cannot be split any further is given 0.
        float[] vv = new float[maxColors];
        
        // Compute moments
        computeMoments(wt);
        
        // Every slot gets a fresh Box, even past the count finally returned; callers only read up
        // to the returned count.
        for (int ndx = 0; ndx < maxColors; ndx++) {
            boxes[ndx] = new Box();
        }
        
        float temp;
        int i, next = 0;
        // Box 0 starts as the whole histogram, from the zero plane at 0 to cell 16 on every axis.
        Box b1 = boxes[0];
        b1.blueMin = 0;
        b1.greenMin = 0;
        b1.redMin = 0;
        b1.blueMax = b1.greenMax = b1.redMax = HIST_ELEMLEN - 1;
        
        // Each pass splits boxes[next] into itself and the new boxes[i]. Example with maxColors 3:
        // pass 1 splits box 0 into boxes 0 and 1. If box 1 then has the larger error, pass 2
        // splits it into boxes 1 and 2, and the method returns 3.
        for (i = 1; i < maxColors; ++i) {
            if (splitBox(boxes[next], boxes[i], wt) != 0) {
                // A box of volume 1 is a single cell, which maximizeCut can never cut, so its
                // error is forced to 0 and it is never picked again.
                vv[next] = (boxes[next].volume > 1)
                        ? boxVariance(boxes[next], wt)
                        : 0;
                vv[i] = (boxes[i].volume > 1)
                        ? boxVariance(boxes[i], wt)
                        : 0;
            } else {
                // On a failed split, box next is marked as unsplittable and i is decremented, so
                // the ++i of the for loop retries the same slot with whichever box is picked next.
                vv[next] = 0;
                i--;
            }
            
            // Picks the box with the largest error among the i+1 boxes made so far; the strict >
            // keeps the lowest index on ties.
            temp = vv[0];
            next = 0;
            
            for (int k = 1; k <= i; k++) {
                if (vv[k] > temp) {
                    temp = vv[k];
                    next = k;
                }
            }
            
            // When no box has positive error, no split can reduce it, so the loop stops early and
            // the count becomes i+1, the number of boxes filled so far. For example, an image of a
            // single colour fails its first split and returns a count of 1.
            if (temp <= 0) {
                maxColors = i + 1;
                break;
            }
        }
        
        return maxColors;
    }
    
    /**
     * Returns the red sum over the cells of box p that lie at or below pos on axis dir, counting
     * from the zero plane, and inside the bounds of p on the other two axes. It reads the four
     * cumulative entries in the plane dir = pos at the corners of the other two ranges of p and
     * combines them by 2-D inclusion–exclusion. maximizeCut adds cutSumRed to this result to get
     * the part of p from its Min up to pos.
     */
    private static final long sliceSumRed(Box p, int dir, int pos, Cube[] wt) {
        long s = 1;
        Cube base, s1, s2, s3;
        
        switch (dir) {
            case 0:
                // Each red step moves HIST_ELEMLEN*HIST_ELEMLEN entries, each green step
                // HIST_ELEMLEN and each blue step 1, matching the layout addHistogram writes.
                base = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMax * (HIST_ELEMLEN) + pos];
                s1 = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMin * (HIST_ELEMLEN) + pos];
                s2 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMax * (HIST_ELEMLEN) + pos];
                s3 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMin * (HIST_ELEMLEN) + pos];
                s = (base.red - s1.red) - s2.red + s3.red;
                break;
            
            case 1:
                base = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + pos * (HIST_ELEMLEN) + p.blueMax];
                s1 = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + pos * (HIST_ELEMLEN) + p.blueMin];
                s2 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + pos * (HIST_ELEMLEN) + p.blueMax];
                s3 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + pos * (HIST_ELEMLEN) + p.blueMin];
                s = (base.red - s1.red) - s2.red + s3.red;
                break;
            
            case 2:
                base = wt[pos * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMax * (HIST_ELEMLEN) + p.blueMax];
                s1 = wt[pos * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMax * (HIST_ELEMLEN) + p.blueMin];
                s2 = wt[pos * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMin * (HIST_ELEMLEN) + p.blueMax];
                s3 = wt[pos * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMin * (HIST_ELEMLEN) + p.blueMin];
                s = (base.red - s1.red) - s2.red + s3.red;
                break;
        }
        
        return s;
    }
    
    /**
     * Returns minus the red sum of the cells of set at or below its Min on axis dir, bounded by
     * set on the other two axes. Added to sliceSumRed at a position pos, it cancels the part below
     * the box and leaves the red sum of the cells in (Min, pos] on that axis.
     */
    private static final long cutSumRed(Box set, int dir, Cube[] wt) {
        long s = 1;
        Cube base, s1, s2, s3;
        
        switch (dir) {
            case 0:
                base = wt[set.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMax * (HIST_ELEMLEN) + set.blueMin];
                s1 = wt[set.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMin];
                s2 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMax * (HIST_ELEMLEN) + set.blueMin];
                s3 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMin];
                // The signs are those of sliceSumRed negated, taken in the plane dir = Min.
                s = -base.red + s1.red + s2.red - s3.red;
                break;
            
            case 1:
                base = wt[set.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMax];
                s1 = wt[set.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMin];
                s2 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMax];
                s3 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMin];
                s = -base.red + s1.red + s2.red - s3.red;
                break;
            
            case 2:
                base = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMax * (HIST_ELEMLEN) + set.blueMax];
                s1 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMax * (HIST_ELEMLEN) + set.blueMin];
                s2 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMax];
                s3 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMin];
                s = -base.red + s1.red + s2.red - s3.red;
                break;
        }
        
        return s;
    }
    
    /**
     * Red sum over every cell of the box, from the eight-corner lookup in boxRed.
     */
    static long totalRed(Box cube, Cube[] wt) {
        return boxRed(cube, wt);
    }
    
    /**
     * Builds an indexed image whose colour model has 2^maxColors entries; maxColors is a bit count
     * here, so 8 gives 256 entries. The last entry is reserved for transparent pixels, and the
     * others come from boxes built from opaque pixels only.
     */
    private static final BufferedImage quantizeIndexed(BufferedImage img, final int maxColors) {
        final boolean hasAlpha = img.getColorModel().hasAlpha();
        // Pixels with alpha at or below the threshold count as transparent. For images without
        // alpha, the threshold -1 lets every pixel through, since the extracted alpha byte is
        // never below 0.
        final int alphaThreshold = hasAlpha ? 127 : -1;
        final int width = img.getWidth();
        final int height = img.getHeight();
        
        // Example: maxColors 4 gives requestedSize 16 and transparentIndex 15, leaving 15 palette
        // slots for opaque colours.
        final int requestedSize = 1 << maxColors;
        final int transparentIndex = requestedSize - 1;
        
        final int[] pixels = toArgbPixels(img);
        
        // One Cube per histogram cell, 17*17*17 = 4913 in all, indexed red*289 + green*17 + blue.
        final Cube[] wt = new Cube[HIST_ELEMLEN * HIST_ELEMLEN * HIST_ELEMLEN];
        for (int i = 0; i < wt.length; ++i) {
            wt[i] = new Cube();
        }
        
        final byte[] rTrans = new byte[requestedSize];
        final byte[] gTrans = new byte[requestedSize];
        final byte[] bTrans = new byte[requestedSize];
        
        // Fills wt with opaque pixels only and returns a colour blended from the transparent ones,
        // which goes into the reserved last palette entry.
        final byte[] rgb = accumulateColors(wt, pixels, alphaThreshold);
        
        rTrans[transparentIndex] = rgb[0];
        gTrans[transparentIndex] = rgb[1];
        bTrans[transparentIndex] = rgb[2];
        
        // Only transparentIndex boxes are built, so opaque colours take indices 0 to
        // transparentIndex-1 and never collide with the reserved entry. Palette entries from the
        // returned count up to transparentIndex-1 keep their zero initial bytes.
        final Box[] boxes = new Box[transparentIndex];
        final int quantizedColors = buildBoxes(wt, boxes, transparentIndex);
        
        // Each palette colour is the mean of the pixels in its box: the channel sums of the box
        // divided by its pixel count, with integer division, so 3 pixels with a red sum of 100
        // give red 33.
        for (int cube = 0; cube < quantizedColors; cube++) {
            final long weight = boxCount(boxes[cube], wt);
            
            // A box holding no pixels would divide by zero, so it gets black instead.
            if (weight != 0) {
                final long r = boxRed(boxes[cube], wt) / weight;
                final long g = boxGreen(boxes[cube], wt) / weight;
                final long b = boxBlue(boxes[cube], wt) / weight;
                
                // Means of 0..255 values stay in 0..255; the mask and cast store them as signed
                // bytes, which IndexColorModel reads back as unsigned.
                rTrans[cube] = (byte) (r & 0xff);
                gTrans[cube] = (byte) (g & 0xff);
                bTrans[cube] = (byte) (b & 0xff);
            } else {
                rTrans[cube] = gTrans[cube] = bTrans[cube] = 0;
            }
        }
        
        final IndexColorModel pal;
        // Uses maxColors bits per pixel, requestedSize entries from the three tables, and
        // transparentIndex as the transparent entry.
        pal = new IndexColorModel(maxColors, requestedSize, rTrans, gTrans, bTrans, transparentIndex);
        
        // One byte per pixel, in the same row-major order as pixels, so the index of pixel i goes
        // to data[i].
        final DataBufferByte dataBuffer = new DataBufferByte(pixels.length);
        final byte[] data = dataBuffer.getData();
                        
        // Opaque pixels are mapped through palMapper, which is built from the same three tables
        // and transparent index as the colour model; its result is stored as the index byte of the
        // pixel.
        final PaletteMapper palMapper = new PaletteMapper(rTrans, gTrans, bTrans, transparentIndex);
        for (int i = 0; i < pixels.length; ++i) {
            // Repeats the alpha test of accumulateColors, so exactly the pixels left out of the
            // histogram get the reserved index.
            int alpha = (pixels[i] >> 24) & 0xff;
            if (alpha > alphaThreshold) {
                data[i] = palMapper.map(pixels[i]);
            } else {
                // (byte) of an index above 127 wraps to a negative byte, which the raster reads
                // back as the unsigned index; for example, 255 is stored as -1.
                data[i] = (byte)transparentIndex;
            }
        }
        
        // Single-band raster over dataBuffer with scanline stride width, pixel stride 1 and band
        // offset 0, so pixel (x, y) is data[y*width + x], matching the layout from toArgbPixels.
        WritableRaster raster = Raster.createInterleavedRaster(dataBuffer, width, height, width, 1, new int[] {
                0
                        }, null);
        // The byte samples of the raster index into pal; the raster is not premultiplied and there
        // are no properties.
        BufferedImage retVal = new BufferedImage(pal, raster, false, null);
        
        return retVal;
    }
    
    /**
     * Returns a new image built from the pixels of srcImage, which is only read, through
     * toArgbPixels. maxColors chooses both the path and, as a power of two, the colour limit.
     */
    public static BufferedImage quantize(BufferedImage srcImage, int maxColors, boolean dither, boolean indexedOutput) {
        
        BufferedImage b = null;
                        
        // On this branch maxColors is a bit count: 8 gives 256 palette entries, one of them
        // reserved for transparency.
        if (maxColors <= 8) {
            b = quantizeIndexed(srcImage, maxColors);
        } else {
            // Above 8, the result is an ARGB image with up to 2^maxColors colours instead of a
            // palette; for example, 10 allows 1024.
            b = quantizeRgb(srcImage, maxColors);
        }
        
        return b;
    }
    
    /**
     * Writes lbl into tag for every cell of the box, using the same half-open bounds as the sum
     * methods, indices Min+1 to Max on each axis. The boxes from buildBoxes partition the cells,
     * so each cell ends up with the label of the one box that holds it.
     */
    private static final void markBox(Box cube, int lbl, int[] tag) {
        for (int r = cube.redMin + 1; r <= cube.redMax; r++) {
            final int a0 = r * (HIST_ELEMLEN * HIST_ELEMLEN);
            for (int g = cube.greenMin + 1; g <= cube.greenMax; g++) {
                final int a1 = a0 + g * HIST_ELEMLEN;
                for (int b = cube.blueMin + 1; b <= cube.blueMax; b++) {
                    final int a2 = a1 + b;
                    tag[a2] = lbl;
                }
            }
        }
    }
    
    /**
     * Turns per-cell totals into 3-D cumulative sums in place: afterwards cell (r, g, b) holds the
     * totals of every cell (r', g', b') with 1 <= r' <= r, 1 <= g' <= g and 1 <= b' <= b. Planes
     * with an index of 0 are never touched and stay zero. A second run would sum the sums again,
     * so it must run exactly once per histogram, as buildBoxes does.
     */
    private static final void computeMoments(Cube[] cube) {
        // Per-plane area sums: within the current red plane r, once green row g is done, rowSum[b]
        // holds the totals of cells with green 1..g and blue 1..b in that plane.
        final long[] rowSum = new long[HIST_ELEMLEN];
        final long[] rowRed = new long[HIST_ELEMLEN];
        final long[] rowGreen= new long[HIST_ELEMLEN];
        final long[] rowBlue = new long[HIST_ELEMLEN];
        final float[] rowSq = new float[HIST_ELEMLEN];
        
        for (int r = 1; r <= HIST_ELEMLEN-1; r++) {
            // Area sums restart for each red plane, since the contribution of earlier planes comes
            // from prevcube instead.
            for (int i = 0; i <= HIST_ELEMLEN-1; i++) {
                rowRed[i] = rowGreen[i] = rowBlue[i] = rowSum[i] = 0;
                rowSq[i] = 0;
            }
            
            for (int g = 1; g <= HIST_ELEMLEN-1; g++) {
                // Running totals along blue within the current green row; they reset for each row.
                float rowSum2 = 0;
                long rowSumSum = 0;
                long rowTotalRed = 0;
                long rowTotalGreen = 0;
                long rowTotalBlue = 0;
                
                for (int b = 1; b <= HIST_ELEMLEN-1; b++) {
                    final Cube basecube = cube[r * (HIST_ELEMLEN * HIST_ELEMLEN)
                            + g * (HIST_ELEMLEN) + b];
                    final Cube prevcube = cube[(r - 1) * (HIST_ELEMLEN * HIST_ELEMLEN)
                            + g * (HIST_ELEMLEN) + b];
                    
                    // At this point basecube still holds its raw per-cell values, which must be
                    // read before the assignments below overwrite them.
                    rowSumSum += basecube.count;
                    rowTotalRed += basecube.red;
                    rowTotalGreen += basecube.green;
                    rowTotalBlue += basecube.blue;
                    rowSum2 += basecube.sumSquares;
                    
                    rowSum[b] += rowSumSum;
                    rowRed[b] += rowTotalRed;
                    rowGreen[b] += rowTotalGreen;
                    rowBlue[b] += rowTotalBlue;
                    rowSq[b] += rowSum2;
                    
                    // Cumulative value = area sum of plane r up to (g, b) + cumulative value of
                    // plane r-1 at (g, b). Plane r-1 was converted on the previous pass, and for r
                    // = 1 it is the zero plane.
                    basecube.count = prevcube.count + rowSum[b];
                    basecube.red = prevcube.red + rowRed[b];
                    basecube.green = prevcube.green + rowGreen[b];
                    basecube.blue = prevcube.blue + rowBlue[b];
                    basecube.sumSquares = prevcube.sumSquares + rowSq[b];
                }
            }
        }
    }
    
    /**
     * Bins every pixel, whatever its alpha, into wt as quantizeRgb needs. Each cell gains the
     * channel values of the pixel, a count of one, and the sum of the squared channel values
     * looked up in squares.
     */
    private static final void addHistogram(Cube[] wt, final int[] px) {
        for (int i = 0; i < px.length; ++i) {
            final int r = (px[i] >> 16) & 0xFF;
            final int g = (px[i] >> 8) & 0xFF;
            final int b = px[i] & 0xFF;
            
            // Keeps the top four bits of each channel and adds 1, so cells run 1..16 and index 0
            // stays empty. For example, red 200 goes to cell (200 >> 4) + 1 = 13, and reds 0..15
            // go to cell 1.
            final int iR = (r >> (MAX_COL_WEIGHT - 4)) + 1;
            final int iG = (g >> (MAX_COL_WEIGHT - 4)) + 1;
            final int iB = (b >> (MAX_COL_WEIGHT - 4)) + 1;
            
            final Cube cube = wt[iR * (HIST_ELEMLEN * HIST_ELEMLEN) + iG * HIST_ELEMLEN + iB];
            cube.red += r;
            cube.green += g;
            cube.blue += b;
            cube.count++;
            cube.sumSquares += squares[r] + squares[g] + squares[b];
        }        
    }
    
    /**
     * Does what addHistogram does, but only for pixels with alpha above alphaThreshold. The
     * remaining pixels are not binned; they are blended into the returned three-byte colour
     * instead, which stays all zero when no pixel is transparent.
     */
    private static final byte[] accumulateColors(Cube[] wt, final int[] px, final int alphaThreshold) {        
        boolean firstTransparent = true;
        
        final byte[] retVal = new byte[3];
        
        for (int i = 0; i < px.length; ++i) {
            final int a = (px[i] >> 24) & 0xFF;
            final int r = (px[i] >> 16) & 0xFF;
            final int g = (px[i] >> 8) & 0xFF;
            final int b = px[i] & 0xFF;
                        
            if (a > alphaThreshold) {
                final int iR = (r >> (MAX_COL_WEIGHT - 4)) + 1;
                final int iG = (g >> (MAX_COL_WEIGHT - 4)) + 1;
                final int iB = (b >> (MAX_COL_WEIGHT - 4)) + 1;
                
                final Cube cube = wt[iR * (HIST_ELEMLEN * HIST_ELEMLEN) + iG * HIST_ELEMLEN + iB];
                cube.red += r;
                cube.green += g;
                cube.blue += b;
                cube.count++;
                cube.sumSquares += squares[r] + squares[g] + squares[b];
            } else {
                // The first transparent pixel sets the colour, and each later one is averaged with
                // the current value, so later pixels weigh more. Example with reds 0, 100 and 200:
                // 0, then (0 + 100) >> 1 = 50, then (50 + 200) >> 1 = 125.
                if (firstTransparent) {
                    retVal[0] = (byte) r;
                    retVal[1] = (byte) g;
                    retVal[2] = (byte) b;
                    
                    firstTransparent = false;
                } else {
                    // & 0xFF undoes sign extension of the stored byte, since values above 127 are
                    // kept as negative bytes.
                    retVal[0] = (byte) (( (retVal[0] & 0xFF) + r) >> 1);
                    retVal[1] = (byte) (((retVal[1] & 0xFF) + g) >> 1);
                    retVal[2] = (byte) (((retVal[2] & 0xFF) + b) >> 1);
                }
            }
        }        
        
        return retVal;
    }

    /**
     * Draws the image into a new TYPE_INT_ARGB (if it has alpha) or TYPE_INT_RGB
     * image and returns that image's pixel data.
     * 
     * @param img the source image
     * @return the pixels as packed int values
     */
    static final int[] toArgbPixels(BufferedImage img) {
        Graphics2D g = null;
            
        // The type of the new image follows whether the source colour model has alpha, so
        // transparency survives only in the ARGB case.
        final int type = img.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB :
            BufferedImage.TYPE_INT_RGB;
        
        final BufferedImage bi = new BufferedImage(img.getWidth(), img.getHeight(), type);
        
        // Drawing converts any source pixel format to packed ints; the finally block releases the
        // Graphics2D even if drawing throws.
        try {
            g = bi.createGraphics();
            g.drawImage(img, null, 0, 0);
        } finally {
            if (g != null)
                g.dispose();
        }

        // For an image created with an INT type, the buffer of the raster is a DataBufferInt, so
        // the cast holds. getData returns its backing array: one int per pixel, row-major, with a
        // row length of width.
        DataBufferInt dataBuffer = (DataBufferInt)bi.getRaster().getDataBuffer();
        return dataBuffer.getData();
    }

    /**
     * Scans every cut position on axis dir of box set and returns the best score, writing that
     * position into cut[0]; it writes -1 and returns 0 if no position leaves both halves holding
     * pixels. The score of a cut is |S_lo|²/n_lo + |S_hi|²/n_hi, where S is the colour sum vector
     * of a half and n its pixel count. The squared error of a set equals its sum of squared
     * colours minus |S|²/n, and the first term is fixed for the whole box, so the highest score is
     * the cut that leaves the least combined squared error.
     */
    private static final float maximizeCut(Box set, int dir, int first, int last, int[] cut,
            long wholeRed, long wholeGreen, long wholeBlue, long wholeWeight, Cube[] wt) {
        // These are minus the sums below the box on this axis; adding a slice sum at i then gives
        // the lower half (Min, i].
        long baseRed = cutSumRed(set, dir, wt);
        long baseGreen = cutSumGreen(set, dir, wt);
        long baseBlue = cutSumBlue(set, dir, wt);
        long baseWeight = cutCount(set, dir, wt);
        
        float max = 0;
        cut[0] = -1;
        long moveWeight;
        
        // i runs from first to last-1. splitBox passes Min+1 and Max, so both halves always
        // contain at least one cell; for a box from 0 to 16, i goes 1..15.
        for (int i = first; i < last; ++i) {
            long moveRed = baseRed + sliceSumRed(set, dir, i, wt);
            long moveGreen = baseGreen + sliceSumGreen(set, dir, i, wt);
            long moveBlue = baseBlue + sliceSumBlue(set, dir, i, wt);
            moveWeight = baseWeight + sliceCount(set, dir, i, wt);
            
            // A lower half with no pixels has no mean; skipping it also avoids dividing by zero.
            if (moveWeight == 0) {
                continue;
            }
            // Each product is taken in float; in long arithmetic, squaring a channel sum above
            // about 3×10^9 would overflow.
            float val = (float) moveRed * moveRed + (float) moveGreen
                    * moveGreen + (float) moveBlue * moveBlue;
            val = val / moveWeight;
            
            // sums of the part of the box above the cut
            long hiRed = wholeRed - moveRed;
            // The upper half (i, Max] is the whole box minus the lower half, so it needs no second
            // corner lookup.
            long hiGreen = wholeGreen - moveGreen;
            long hiBlue = wholeBlue - moveBlue;
            // From here on, moveWeight holds the pixel count of the upper half.
            moveWeight = wholeWeight - moveWeight;
            
            if (moveWeight == 0) {
                continue;
            }
            
            val += ((float) hiRed * hiRed + (float) hiGreen * hiGreen + (float) hiBlue
                    * hiBlue) / moveWeight;
            
            // The strict > keeps the lowest position on ties and leaves cut[0] at -1 as long as
            // every score is 0.
            if (val > max) {
                max= val;
                cut[0]= i;
            }
        }
        
        return max;
    }
    
    /**
     * Green counterpart of sliceSumRed: it reads the same corners and takes the green sums.
     */
    private static final long sliceSumGreen(Box p, int dir, int pos, Cube[] wt) {
        long s = 1;
        Cube base, s1, s2, s3;
        
        switch (dir) {
            case 0:
                base = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMax * (HIST_ELEMLEN) + pos];
                s1 = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMin * (HIST_ELEMLEN) + pos];
                s2 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMax * (HIST_ELEMLEN) + pos];
                s3 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMin * (HIST_ELEMLEN) + pos];
                s = (base.green - s1.green) - s2.green + s3.green;
                break;
            
            case 1:
                base = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + pos * (HIST_ELEMLEN) + p.blueMax];
                s1 = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + pos * (HIST_ELEMLEN) + p.blueMin];
                s2 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + pos * (HIST_ELEMLEN) + p.blueMax];
                s3 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + pos * (HIST_ELEMLEN) + p.blueMin];
                s = (base.green - s1.green) - s2.green + s3.green;
                break;
            
            case 2:
                base = wt[pos * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMax * (HIST_ELEMLEN) + p.blueMax];
                s1 = wt[pos * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMax * (HIST_ELEMLEN) + p.blueMin];
                s2 = wt[pos * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMin * (HIST_ELEMLEN) + p.blueMax];
                s3 = wt[pos * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMin * (HIST_ELEMLEN) + p.blueMin];
                s = (base.green - s1.green) - s2.green + s3.green;
                break;
            default:
                break;
        }
        
        return s;
    }
    
    /**
     * Green counterpart of cutSumRed: it reads the same corners in the Min plane and takes the
     * green sums.
     */
    private static final long cutSumGreen(Box set, int dir, Cube[] wt) {
        long s = 1;
        Cube base, s1, s2, s3;
        
        switch (dir) {
            case 0:
                base = wt[set.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMax * (HIST_ELEMLEN) + set.blueMin];
                s1 = wt[set.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMin];
                s2 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMax * (HIST_ELEMLEN) + set.blueMin];
                s3 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMin];
                s = -base.green + s1.green + s2.green - s3.green;
                break;
            
            case 1:
                base = wt[set.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMax];
                s1 = wt[set.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMin];
                s2 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMax];
                s3 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMin];
                s = -base.green + s1.green + s2.green - s3.green;
                break;
            
            case 2:
                base = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMax * (HIST_ELEMLEN) + set.blueMax];
                s1 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMax * (HIST_ELEMLEN) + set.blueMin];
                s2 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMax];
                s3 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMin];
                s = -base.green + s1.green + s2.green - s3.green;
                break;
        }
        
        return s;
    }
    
    /**
     * Green sum over every cell of the box, from boxGreen.
     */
    static long totalGreen(Box cube, Cube[] wt) {
        return boxGreen(cube, wt);
    }
    
    /**
     * Builds a TYPE_INT_ARGB image in which each pixel takes the mean colour of the box holding
     * its histogram cell and keeps its own alpha byte. maxColors is again an exponent: up to
     * 2^maxColors boxes are built, so 9 allows 512.
     */
    private static final BufferedImage quantizeRgb(BufferedImage img, final int maxColors) {
        final int width = img.getWidth();
        final int height = img.getHeight();        
        
        final int requestedSize = 1 << maxColors;
        
        final int[] pixels = toArgbPixels(img);
        
        final Cube[] wt = new Cube[HIST_ELEMLEN * HIST_ELEMLEN * HIST_ELEMLEN];
        for (int i = 0; i < wt.length; ++i) {
            wt[i] = new Cube();
        }
        // Every pixel is binned here, transparent ones included, unlike in the indexed path.
        addHistogram(wt, pixels);
        final Box[] boxes = new Box[requestedSize];
        
        // Computes the moments in wt and returns how many boxes were filled, which can be fewer
        // than requestedSize.
        final int quantizedColors = buildBoxes(wt, boxes, requestedSize);                
        
        final byte[] rTrans = new byte[requestedSize];
        final byte[] gTrans = new byte[requestedSize];
        final byte[] bTrans = new byte[requestedSize];
        
        if (width < -2) {
            BoxSplitter.split(boxes[0], boxes[1], wt);
        }
        
        // Maps each histogram cell to its box index; markBox fills it below, and it is read once
        // per pixel.
        final int[] tag = new int[HIST_ELEMLEN * HIST_ELEMLEN * HIST_ELEMLEN];
        
        // Marks the cells of each box and computes its mean colour in the same pass, so tag values
        // and palette indices agree.
        for (int cube = 0; cube < quantizedColors; cube++) {
            markBox(boxes[cube], cube, tag);
            final long weight = boxCount(boxes[cube], wt);
            
            // A box with no pixels gets black, which no pixel looks up, since no pixel lies in it.
            if (weight != 0) {
                final long r = boxRed(boxes[cube], wt) / weight;
                final long g = boxGreen(boxes[cube], wt) / weight;
                final long b = boxBlue(boxes[cube], wt) / weight;
                
                rTrans[cube] = (byte) (r & 0xff);
                gTrans[cube] = (byte) (g & 0xff);
                bTrans[cube] = (byte) (b & 0xff);
            }                                      
            else {
                rTrans[cube] = gTrans[cube] = bTrans[cube] = 0;
            }
        }        
                
        BufferedImage outputImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        
        // Writes go straight into the backing int array of the image, one entry per pixel, in the
        // same order as pixels.
        final int[] outputPixels = ((DataBufferInt)outputImage.getRaster().getDataBuffer()).getData();
                
        for(int i = 0; i < pixels.length; i++){
            // The source alpha byte is kept in place, unshifted, and combined with the palette
            // colour.
            int a = pixels[i] & 0xFF000000;
            // Recomputes the cell index that addHistogram used. For example, 0xFFC84010 has red
            // 200, green 64 and blue 16, giving cells 13, 5 and 2 and index 13*289 + 5*17 + 2 =
            // 3844.
            int index = tag[((((pixels[i] >> 16) & 0xFF) >> (MAX_COL_WEIGHT - 4)) + 1) * (HIST_ELEMLEN * HIST_ELEMLEN)
                    + ((((pixels[i] >> 8) & 0xFF) >> (MAX_COL_WEIGHT - 4)) + 1) * HIST_ELEMLEN
                    + ((pixels[i] & 0xFF) >> (MAX_COL_WEIGHT - 4)) + 1];
            
            // Each palette byte is masked to 0..255 to undo sign extension before it is shifted
            // into its channel position.
            int r = rTrans[index];
            r &= 0x000000FF;
            r <<= 16;
            
            int g = gTrans[index];
            g &= 0x000000FF;
            g <<= 8;
            
            int b = bTrans[index];
            b &= 0x000000FF;
            
            final int pixelVal = a | r | g | b;
            
            outputPixels[i] = pixelVal;
        }
        
        return outputImage;
    }
    
    /**
     * Blue counterpart of sliceSumRed: it reads the same corners and takes the blue sums.
     */
    private static final long sliceSumBlue(Box p, int dir, int pos, Cube[] wt) {
        long s = 1;
        Cube base, s1, s2, s3;
        
        switch (dir) {
            case 0:
                base = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMax * (HIST_ELEMLEN) + pos];
                s1 = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMin * (HIST_ELEMLEN) + pos];
                s2 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMax * (HIST_ELEMLEN) + pos];
                s3 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMin * (HIST_ELEMLEN) + pos];
                s = (base.blue - s1.blue) - s2.blue + s3.blue;
                break;
            
            case 1:
                base = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + pos * (HIST_ELEMLEN) + p.blueMax];
                s1 = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + pos * (HIST_ELEMLEN) + p.blueMin];
                s2 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + pos * (HIST_ELEMLEN) + p.blueMax];
                s3 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + pos * (HIST_ELEMLEN) + p.blueMin];
                s = (base.blue - s1.blue) - s2.blue + s3.blue;
                break;
            
            case 2:
                base = wt[pos * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMax * (HIST_ELEMLEN) + p.blueMax];
                s1 = wt[pos * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMax * (HIST_ELEMLEN) + p.blueMin];
                s2 = wt[pos * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMin * (HIST_ELEMLEN) + p.blueMax];
                s3 = wt[pos * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMin * (HIST_ELEMLEN) + p.blueMin];
                s = (base.blue - s1.blue) - s2.blue + s3.blue;
                break;
            default:
                break;
        }
        
        return s;
    }
    
    /**
     * Blue counterpart of cutSumRed: it reads the same corners in the Min plane and takes the blue
     * sums.
     */
    private static final long cutSumBlue(Box set, int dir, Cube[] wt) {
        long s = 1;
        Cube base, s1, s2, s3;
        
        switch (dir) {
            case 0:
                base = wt[set.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMax * (HIST_ELEMLEN) + set.blueMin];
                s1 = wt[set.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMin];
                s2 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMax * (HIST_ELEMLEN) + set.blueMin];
                s3 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMin];
                s = -base.blue + s1.blue + s2.blue - s3.blue;
                break;
            
            case 1:
                base = wt[set.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMax];
                s1 = wt[set.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMin];
                s2 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMax];
                s3 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMin];
                s = -base.blue + s1.blue + s2.blue - s3.blue;
                break;
            
            case 2:
                base = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMax * (HIST_ELEMLEN) + set.blueMax];
                s1 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMax * (HIST_ELEMLEN) + set.blueMin];
                s2 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMax];
                s3 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMin];
                s = -base.blue + s1.blue + s2.blue - s3.blue;
                break;
        }
        
        return s;
    }
    
    /**
     * Blue sum over every cell of the box, from boxBlue.
     */
    static long totalBlue(Box cube, Cube[] wt) {
        return boxBlue(cube, wt);
    }
    
    /**
     * Pixel-count counterpart of sliceSumRed; maximizeCut uses it to size the lower half and to
     * skip empty halves.
     */
    private static final long sliceCount(Box p, int dir, int pos, Cube[] wt) {
        long s = 1;
        Cube base, s1, s2, s3;
        
        switch (dir) {
            case 0:
                base = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMax * (HIST_ELEMLEN) + pos];
                s1 = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMin * (HIST_ELEMLEN) + pos];
                s2 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMax * (HIST_ELEMLEN) + pos];
                s3 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMin * (HIST_ELEMLEN) + pos];
                s = (base.count - s1.count) - s2.count + s3.count;
                break;
            
            case 1:
                base = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + pos * (HIST_ELEMLEN) + p.blueMax];
                s1 = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + pos * (HIST_ELEMLEN) + p.blueMin];
                s2 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + pos * (HIST_ELEMLEN) + p.blueMax];
                s3 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + pos * (HIST_ELEMLEN) + p.blueMin];
                s = (base.count - s1.count) - s2.count + s3.count;
                break;
            
            case 2:
                base = wt[pos * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMax * (HIST_ELEMLEN) + p.blueMax];
                s1 = wt[pos * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMax * (HIST_ELEMLEN) + p.blueMin];
                s2 = wt[pos * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMin * (HIST_ELEMLEN) + p.blueMax];
                s3 = wt[pos * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + p.greenMin * (HIST_ELEMLEN) + p.blueMin];
                s = (base.count - s1.count) - s2.count + s3.count;
                break;
            default:
                break;
        }
        
        return s;
    }
    
    /**
     * Pixel-count counterpart of cutSumRed, giving minus the count below the box on axis dir.
     */
    private static final long cutCount(Box set, int dir, Cube[] wt) {
        long s = 1;
        Cube base, s1, s2, s3;
        
        switch (dir) {
            case 0:
                base = wt[set.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMax * (HIST_ELEMLEN) + set.blueMin];
                s1 = wt[set.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMin];
                s2 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMax * (HIST_ELEMLEN) + set.blueMin];
                s3 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMin];
                s = -base.count + s1.count + s2.count - s3.count;
                break;
            
            case 1:
                base = wt[set.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMax];
                s1 = wt[set.redMax * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMin];
                s2 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMax];
                s3 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMin];
                s = -base.count + s1.count + s2.count - s3.count;
                break;
            
            case 2:
                base = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMax * (HIST_ELEMLEN) + set.blueMax];
                s1 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMax * (HIST_ELEMLEN) + set.blueMin];
                s2 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMax];
                s3 = wt[set.redMin * (HIST_ELEMLEN * HIST_ELEMLEN)
                        + set.greenMin * (HIST_ELEMLEN) + set.blueMin];
                s = -base.count + s1.count + s2.count - s3.count;
                break;
        }
        
        return s;
    }
    
    /**
     * Pixel count of the box, from boxCount.
     */
    static long totalCount(Box cube, Cube[] wt) {
        return boxCount(cube, wt);
    }
    
    /**
     * Red sum over the cells of the box with indices in (Min, Max] on all three axes, by 3-D
     * inclusion–exclusion of the eight cumulative corners. It adds the all-Max corner, subtracts
     * the three corners with one Min, adds the three with two, and subtracts the all-Min corner.
     * For the whole box 0..16, every corner but the first lies in a zero plane, so the result is
     * the red total of all binned pixels.
     */
    private static final long boxRed(Box p, Cube[] wt) {
        Cube base, s1, s2, s3, s4, s5, s6, s7;
        
        base = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMax * (HIST_ELEMLEN)
                + p.blueMax];
        s1 = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMax * (HIST_ELEMLEN)
                + p.blueMin];
        s2 = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMin * (HIST_ELEMLEN)
                + p.blueMax];
        s3 = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMin * (HIST_ELEMLEN)
                + p.blueMin];
        s4 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMax * (HIST_ELEMLEN)
                + p.blueMax];
        s5 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMax * (HIST_ELEMLEN)
                + p.blueMin];
        s6 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMin * (HIST_ELEMLEN)
                + p.blueMax];
        s7 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMin * (HIST_ELEMLEN)
                + p.blueMin];
        return (base.red - s1.red - s2.red + s3.red) - s4.red + s5.red + s6.red - s7.red;
    }
    
    /**
     * Green counterpart of boxRed, with the same eight corners and signs.
     */
    private static final long boxGreen(Box p, Cube[] wt) {
        Cube base, s1, s2, s3, s4, s5, s6, s7;
        
        base = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMax * (HIST_ELEMLEN)
                + p.blueMax];
        s1 = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMax * (HIST_ELEMLEN)
                + p.blueMin];
        s2 = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMin * (HIST_ELEMLEN)
                + p.blueMax];
        s3 = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMin * (HIST_ELEMLEN)
                + p.blueMin];
        s4 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMax * (HIST_ELEMLEN)
                + p.blueMax];
        s5 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMax * (HIST_ELEMLEN)
                + p.blueMin];
        s6 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMin * (HIST_ELEMLEN)
                + p.blueMax];
        s7 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMin * (HIST_ELEMLEN)
                + p.blueMin];
        return (base.green - s1.green - s2.green + s3.green) - s4.green + s5.green + s6.green - s7.green;
    }
    
    /**
     * Blue counterpart of boxRed, with the same eight corners and signs.
     */
    private static final long boxBlue(Box p, Cube[] wt) {
        Cube base, s1, s2, s3, s4, s5, s6, s7;
        
        base = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMax * (HIST_ELEMLEN)
                + p.blueMax];
        s1 = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMax * (HIST_ELEMLEN)
                + p.blueMin];
        s2 = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMin * (HIST_ELEMLEN)
                + p.blueMax];
        s3 = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMin * (HIST_ELEMLEN)
                + p.blueMin];
        s4 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMax * (HIST_ELEMLEN)
                + p.blueMax];
        s5 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMax * (HIST_ELEMLEN)
                + p.blueMin];
        s6 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMin * (HIST_ELEMLEN)
                + p.blueMax];
        s7 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMin * (HIST_ELEMLEN)
                + p.blueMin];
        return (base.blue - s1.blue - s2.blue + s3.blue) - s4.blue + s5.blue + s6.blue - s7.blue;
    }
    
    /**
     * Pixel count of the box by the eight-corner formula of boxRed; both quantize paths divide
     * channel sums by it to get mean colours.
     */
    private static final long boxCount(Box p, Cube[] wt) {
        Cube base, s1, s2, s3, s4, s5, s6, s7;
        
        base = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMax * (HIST_ELEMLEN)
                + p.blueMax];
        s1 = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMax * (HIST_ELEMLEN)
                + p.blueMin];
        s2 = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMin * (HIST_ELEMLEN)
                + p.blueMax];
        s3 = wt[p.redMax * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMin * (HIST_ELEMLEN)
                + p.blueMin];
        s4 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMax * (HIST_ELEMLEN)
                + p.blueMax];
        s5 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMax * (HIST_ELEMLEN)
                + p.blueMin];
        s6 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMin * (HIST_ELEMLEN)
                + p.blueMax];
        s7 = wt[p.redMin * (HIST_ELEMLEN * HIST_ELEMLEN) + p.greenMin * (HIST_ELEMLEN)
                + p.blueMin];
        return (base.count - s1.count - s2.count + s3.count) - s4.count + s5.count + s6.count - s7.count;
    }
    
    /**
     * Returns the total squared error of the box: the sum, over its pixels, of the squared
     * distance to the mean colour of the box, computed as the sum of squared channel values minus
     * |S|²/w. It is not divided by the pixel count, so in the choice made by buildBoxes a large
     * box of spread colours outranks a small one.
     */
    private static final float boxVariance(Box cube, Cube[] wt) {
        long sr = boxRed(cube, wt);
        long sg = boxGreen(cube, wt);
        long sb = boxBlue(cube, wt);
        long w = boxCount(cube, wt);
        
        // dr and ds walk the eight corners in pairs that differ only in blue, building the sum of
        // squares over the box with the same signs as boxRed.
        var dr = wt[cube.redMax * (HIST_ELEMLEN * HIST_ELEMLEN) + cube.greenMax * (HIST_ELEMLEN) + cube.blueMax];
        var ds = wt[cube.redMax * (HIST_ELEMLEN * HIST_ELEMLEN) + cube.greenMax * (HIST_ELEMLEN) + cube.blueMin];

        float var = dr.sumSquares - ds.sumSquares;

        dr = wt[cube.redMax * (HIST_ELEMLEN * HIST_ELEMLEN) + cube.greenMin * (HIST_ELEMLEN) + cube.blueMax];
        ds = wt[cube.redMax * (HIST_ELEMLEN * HIST_ELEMLEN) + cube.greenMin * (HIST_ELEMLEN) + cube.blueMin];
                
        var = var - dr.sumSquares + ds.sumSquares;

        dr = wt[cube.redMin * (HIST_ELEMLEN * HIST_ELEMLEN) + cube.greenMax * (HIST_ELEMLEN) + cube.blueMax];
        ds = wt[cube.redMin * (HIST_ELEMLEN * HIST_ELEMLEN) + cube.greenMax * (HIST_ELEMLEN) + cube.blueMin];
                
        var = var - dr.sumSquares + ds.sumSquares;

        dr = wt[cube.redMin * (HIST_ELEMLEN * HIST_ELEMLEN) + cube.greenMin * (HIST_ELEMLEN) + cube.blueMax];
        ds = wt[cube.redMin * (HIST_ELEMLEN * HIST_ELEMLEN) + cube.greenMin * (HIST_ELEMLEN) + cube.blueMin];
                
        var = var + dr.sumSquares - ds.sumSquares;

        // The squared sums are formed in double, and the result is cast to float before it is
        // divided by w.
        return var - (float) ((double) sr * sr + (double) sg * sg + (double) sb * sb) / w;
    }
}
