/*
 * Reduces an image to at most 2^nbits colors by splitting RGB space into boxes and painting each
 * pixel with the mean color of its box. Pixels are read as packed ints and binned into a 17x17x17
 * grid of Cell totals, using the top four bits of each channel plus one. buildMoments then turns
 * those totals into running sums, so the sum over any box comes from eight corner lookups.
 * buildBoxes repeatedly cuts the box with the largest squared error along the axis and position
 * that scanCut scores best. The palette path maps pixels through PaletteMapper into a byte raster,
 * while the RGB path tags each grid cell with its box index and writes mean colors directly.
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
 * Color quantizer based on a greedy orthogonal bipartition of RGB space
 * for variance minimization, aided by cumulative moments
 * (inclusion-exclusion over a 17x17x17 histogram).
 */
class WuQuantizer2 {

  /**
   * Square of every 8-bit channel value, stored as float, so the histogram can add a pixel's sum
   * of squares without multiplying.
   */
  private final static float[] squares = new float[256];
  /**
   * Smallest power of two not below the index for 3..256, with 0, 1 and 2 all mapping to 2; for
   * example, 100 maps to 128.
   */
  private final static int[] pow2Ceil = new int[256+1];

  static {
	pow2Ceil[0] = pow2Ceil[1] = pow2Ceil[2] = 2;
	pow2Ceil[3] = pow2Ceil[4] = 4;
	pow2Ceil[5] = pow2Ceil[6] = pow2Ceil[7] = pow2Ceil[8] = 8;
	for (int x = 9; x <= 16; x++)
	  pow2Ceil[x] = 16;
	for (int x = 17; x <= 32; x++)
	  pow2Ceil[x] = 32;
	for (int x = 33; x <= 64; x++)
	  pow2Ceil[x] = 64;
	for (int x = 65; x <= 128; x++)
	  pow2Ceil[x] = 128;
	for (int x = 129; x <= 256; x++)
	  pow2Ceil[x] = 256;
	for (int i=0; i<256; i++)
	  squares[i] = i*i;
  }
  
  /**
   * Package-level entry to scanCut with the same arguments and result.
   */
  static float cutScore(Box2 set, int dir, int loc, int next, int[] cut, long sumR, long sumG, long sumB, long sumCount, Cell[] space) {
	return scanCut(set, dir, loc, next, cut, sumR, sumG, sumB, sumCount, space);
  }
  
  /**
   * Cuts set_test in two along whichever axis scores best; on success set_test keeps the lower
   * part, set_new receives the upper part and 1 is returned, otherwise 0 is returned and set_new
   * is left untouched.
   */
  private static final int splitBox(Box2 set_test, Box2 set_new, Cell[] space) {
	int[] cut_r = new int[1];
	int[] cut_g = new int[1];
	int[] cut_b = new int[1];
	long w = sumRed(set_test, space);
	long x = sumGreen(set_test, space);
	long y = sumBlue(set_test, space);
	long z = sumCount(set_test, space);
	    
	int loc, dir = -1;
	float test_r, test_g, test_b;
	// Axis codes match the grid layout: 2 is red (stride 289), 1 is green (stride 17) and 0 is
	// blue (stride 1); each scan starts one past the lower bound and stops before the upper one.
	test_r = scanCut(set_test, 2, set_test.r0+1, set_test.r1, cut_r, w, x, y, z, space);
	test_g = scanCut(set_test, 1, set_test.g0+1, set_test.g1, cut_g, w, x, y, z, space);
	test_b = scanCut(set_test, 0, set_test.b0+1, set_test.b1, cut_b, w, x, y, z, space);
    
	// Scores are never negative, so red wins only when neither green nor blue scored higher, and
	// ties go to red, then green; if red wins with no cut found (-1), the box counts as
	// unsplittable.
	if (test_r >= test_g && test_r >= test_b) {
	  dir = 2;
	  if (cut_r[0] < 0) 
		return (0);
	} else {
	  if (test_g >= test_r && test_g >= test_b) 
		dir = 1;
	  else 
		dir = 0;
	}

	// Both halves share the old upper corner; on the chosen axis the new box starts at the cut and
	// the old box now ends there, so a red cut at 7 of (0,16] gives (0,7] and (7,16].
	set_new.r1 = set_test.r1;
	set_new.g1 = set_test.g1;
	set_new.b1 = set_test.b1;
    switch (dir) {
      case 2:
        loc = cut_r[0];
        set_new.r0 = set_test.r1 = loc;
        set_new.g0 = set_test.g0;
        set_new.b0 = set_test.b0;
        break;
      case 1:
        loc = cut_g[0];
        set_new.r0 = set_test.r0;
        set_new.g0 = set_test.g1 = loc;
        set_new.b0 = set_test.b0;
        break;
      case 0:
        loc = cut_b[0];
        set_new.r0 = set_test.r0;
        set_new.g0 = set_test.g0;
        set_new.b0 = set_test.b1 = loc;
        break;
    }
	// vol counts grid cells, not pixels; buildBoxes uses it to give single-cell boxes zero
	// variance.
	set_test.vol = (set_test.r1 - set_test.r0)*(set_test.g1 - set_test.g0)*(set_test.b1 - set_test.b0);
	set_new.vol = (set_new.r1 - set_new.r0)*(set_new.g1 - set_new.g0)*(set_new.b1 - set_new.b0);
	return 1;
  }
    
  /**
   * Fills cube with up to cubeSize boxes that partition the grid and returns how many were
   * actually made, which is fewer when every box runs out of positive variance first.
   */
  private static final int buildBoxes(Cell[] space, Box2[] cube, int cubeSize) {
	int next, i;
	float temp;
	float[] var = new float[cubeSize];
    
	// Must come before any box sum; it rewrites space in place, so afterwards the cells hold
	// running totals, not per-cell counts.
	buildMoments(space);
   
	for (int k=0; k<cubeSize; k++)
	  cube[k] = new Box2();
    
	// Lower bounds are exclusive, so 0..16 on each axis covers cells 1..16, every cell a pixel can
	// land in.
	cube[ 0].r0 = cube[ 0].g0 = cube[ 0].b0 = 0;
	cube[ 0].r1 = cube[ 0].g1 = cube[ 0].b1 = 16;
    
	// Boxes 0..next-1 always partition the grid; each pass splits box i and writes the upper half
	// into slot next.
	for (i = 0, next = 1; next < cubeSize; next++) {
	  if (splitBox(cube[ i], cube[ next], space) != 0) {
		// A one-cell box cannot be cut again, so it gets zero variance and is never picked.
		var[ i] = cube[ i].vol > 1 ? boxVariance(cube[ i], space) : 0;
		var[ next] = cube[ next].vol > 1 ? boxVariance(cube[ next], space) : 0;
	  }
	  else {
		// A box that cannot be cut is marked with zero variance, and next is stepped back so the
		// loop's increment reuses the same empty slot.
		var[ i] = 0;
		next--;
	      }
	  // pick the box with the largest variance for the next split
	  temp = var[ 0];
	  i = 0;
	  for (int k = 1; k <= next; k++)
	    if (var[ k] > temp) {
		  temp = var[ k];
		  i = k;
		}
	  // When no box has positive variance, no further split can help; with boxes 0..2 all at zero,
	  // for example, the result is 3.
	  if (temp <= 0.0) {
	    cubeSize = next + 1;
	    break;
	  }
	}
    
	return (cubeSize);
  }
    
  /**
   * Sum of red over the box's cross-section from the grid origin up to loc on the dir axis, taken
   * from four running-total corners; adding faceRedSum then leaves just the part between the box's
   * lower bound and loc.
   */
  private static final long slabRedSum(Box2 set, int dir, int loc, Cell[] space) {
	long value = 1;
    switch (dir) {
      case 0:
        {
          Cell A = space[ set.r1*289 + set.g1*17 + loc];
          Cell B = space[ set.r1*289 + set.g0*17 + loc];
          Cell C = space[ set.r0*289 + set.g1*17 + loc];
          Cell D = space[ set.r0*289 + set.g0*17 + loc];
          value = A.red - B.red - C.red + D.red;
        }
        break;
      case 1:
        {
          Cell A = space[ set.r1*289 + loc*17 + set.b1];
          Cell B = space[ set.r1*289 + loc*17 + set.b0];
          Cell C = space[ set.r0*289 + loc*17 + set.b1];
          Cell D = space[ set.r0*289 + loc*17 + set.b0];
          value = A.red - B.red - C.red + D.red;
        }
        break;
      case 2:
        {
          Cell A = space[ loc*289 + set.g1*17 + set.b1];
          Cell B = space[ loc*289 + set.g1*17 + set.b0];
          Cell C = space[ loc*289 + set.g0*17 + set.b1];
          Cell D = space[ loc*289 + set.g0*17 + set.b0];
          value = A.red - B.red - C.red + D.red;
        }
        break;
    }
	return (value);
  }
    
  /**
   * Negated red sum of the box's cross-section up to its own lower bound on the dir axis, so
   * adding it to slabRedSum at loc gives the red sum over (lower, loc].
   */
  private static final long faceRedSum(Box2 set, int dir, Cell[] space) {
	long value = 1;
    switch (dir) {
      case 0:
        {
          Cell A = space[ set.r1*289 + set.g1*17 + set.b0];
          Cell B = space[ set.r1*289 + set.g0*17 + set.b0];
          Cell C = space[ set.r0*289 + set.g1*17 + set.b0];
          Cell D = space[ set.r0*289 + set.g0*17 + set.b0];
          value = -A.red + B.red + C.red - D.red;
        }
        break;
      case 1:
        {
          Cell A = space[ set.r1*289 + set.g0*17 + set.b1];
          Cell B = space[ set.r1*289 + set.g0*17 + set.b0];
          Cell C = space[ set.r0*289 + set.g0*17 + set.b1];
          Cell D = space[ set.r0*289 + set.g0*17 + set.b0];
          value = -A.red + B.red + C.red - D.red;
        }
        break;
      case 2:
        {
          Cell A = space[ set.r0*289 + set.g1*17 + set.b1];
          Cell B = space[ set.r0*289 + set.g1*17 + set.b0];
          Cell C = space[ set.r0*289 + set.g0*17 + set.b1];
          Cell D = space[ set.r0*289 + set.g0*17 + set.b0];
          value = -A.red + B.red + C.red - D.red;
        }
        break;
    }
	return (value);
  }

  /**
   * Package-level access to sumRed.
   */
  static long totalRed(Box2 set, Cell[] space) {
	return sumRed(set, space);
  }

  /**
   * Indexed-color path: builds the boxes, turns each into a palette entry and returns a
   * byte-per-pixel image using an IndexColorModel of nbits bits.
   */
  private static final BufferedImage quantizeToPalette(final BufferedImage sourceImage, final int nbits) {
	final int width = sourceImage.getWidth();
	final int height = sourceImage.getHeight();
	// For example, nbits 4 gives 16 palette slots and at most 16 boxes.
	final int colors = 1<<nbits;
	
	final int[] sourcePixels = getPixels(sourceImage);
			
	final Cell[] histograma = new Cell[17*17*17];
	for (int i=0; i<histograma.length; i++)
	  histograma[i] = new Cell();
		
	// Unlike accumulateHistogram, this leaves sourcePixels as packed colors, which the mapping
	// loop below still needs.
	accumulatePixelCounts(histograma, sourcePixels);
	
    final byte[] R = new byte[colors];
    final byte[] G = new byte[colors];
    final byte[] B = new byte[colors];
    
    final Box2[] cube = new Box2[colors];
    
    final int boxCount = buildBoxes(histograma, cube, colors);
	    
	// Each entry is the box's mean color, truncated; two pixels with red 100 and 201 give 301/2 =
	// 150. Slots from boxCount to colors-1 keep the array default of zero.
	for (int k=0; k<boxCount; k++) {
	  final long weight = sumCount(cube[k], histograma);
	  if (weight != 0) {
		R[k] = (byte) ((sumRed(cube[k], histograma) / weight) & 0xFF);
		G[k] = (byte) ((sumGreen(cube[k], histograma) / weight) & 0xFF);
		B[k] = (byte) ((sumBlue(cube[k], histograma) / weight) & 0xFF);
	  }
	  else
	    B[k] = G[k] = R[k] = 0;
	}
	
	final IndexColorModel cm = new IndexColorModel(nbits, colors, R, G, B);
	// One byte per pixel, in the same row-major order as sourcePixels.
	final DataBufferByte buffer = new DataBufferByte(sourcePixels.length);
	final byte[] data = buffer.getData();
	
    // Mapeamento da cor
	final PaletteMapper mapper = new PaletteMapper(R, G, B);
	for (int i=0; i<sourcePixels.length; i++)
	  data[i] = mapper.map(sourcePixels[i]);

    // Scanline stride width, pixel stride 1 and a single band at offset 0, so data[y*width + x]
    // holds that pixel's palette index.
    final WritableRaster wr = Raster.createInterleavedRaster(buffer, width, height, width, 1, new int[] {0}, null);
	BufferedImage destino = new BufferedImage(cm, wr, false, null);
	return destino;
  }
  
  /**
   * Reduz a quantidade de cores de uma imagem.
   * @param source Imagem original.
   * @param nbits Define o número máximo de cores (2^nbits); até 8 gera imagem indexada, acima disso imagem RGB.
   * @param forceBW Não utilizado.
   * @param forceGrayscale Não utilizado.
   * @return Imagem reduzida, com cores adequadas à quantização especificada.
   */
  public static BufferedImage quantize(
		  BufferedImage source, int nbits,
		  boolean forceBW, boolean forceGrayscale) {
	BufferedImage destino;
	// Above 8 bits there can still be at most 4096 boxes, since they partition the 16x16x16
	// occupied cells.
	if (nbits <= 8)
	  destino = quantizeToPalette(source, nbits);
	else
	  destino = quantizeToRgb(source, nbits);
	return destino;
  }
  
  /**
   * Writes value into pixels at the index of every cell in the box, using the same
   * exclusive-lower, inclusive-upper bounds as the sums.
   */
  private static final void fillBox(Box2 cube, int value, int pixels[]) {
	for (int r = cube.r0+1; r <= cube.r1; r++) {
	  for (int g = cube.g0+1; g <= cube.g1; g++) {
	    for (int b = cube.b0+1; b <= cube.b1; b++) {
		  pixels[r*289 + g*17 + b] = value;
	    }
	  }
	}
  }

  /**
   * Turns per-cell totals into three-dimensional running sums in place: afterwards cell (r,g,b)
   * holds the total of every cell with r'<=r, g'<=g and b'<=b. The index-0 planes are never
   * written and form the lower border read by box corners at 0.
   */
  private static final void buildMoments(Cell[] space) {
	int ind1, ind2;
	long[] area_r = new long[17],
	      area_g = new long[17],
	      area_b = new long[17],
	      area = new long[17];
	float line2;
	float[] area2 = new float[17];
	long line_r, line_g, line_b, line;
    
	// Red planes run upward, so ind2, the same cell one red plane lower, is already a running
	// total when it is added.
	for (int r=1; r<=16; ++r) {
	  for (int i=0; i<=16; ++i) {
		area2[i] = area[i] = area_r[i] = area_g[i] = area_b[i] = 0;
	  }
	  for (int g=1; g<=16; ++g) {
	    // line runs along blue within one (r,g) row and restarts for each row.
	    line2 = line_r = line_g = line_b = line = 0;
	    for (int b=1; b<=16; ++b) {
		  ind1 = (r*289) + (g*17) + b;
		  ind2 = ind1 - 289;
		  line += (space[ind1]).count;
		  line_r += (space[ind1]).red;
		  line_g += (space[ind1]).green;
		  line_b += (space[ind1]).blue;
		  line2 += (space[ind1]).squares;
		  // area[b] adds up the rows seen so far in this red plane, giving the plane's total for
		  // g'<=g and b'<=b; it is reset for each new plane.
		  area[b] += line;
		  area_r[b] += line_r;
		  area_g[b] += line_g;
		  area_b[b] += line_b;
		  area2[b] += line2;
		  (space[ind1]).count = (space[ind2]).count + area[b];
		  (space[ind1]).red = (space[ind2]).red + area_r[b];
		  (space[ind1]).green = (space[ind2]).green + area_g[b];
		  (space[ind1]).blue = (space[ind2]).blue + area_b[b];
		  (space[ind1]).squares = (space[ind2]).squares + area2[b];
	    }
	  }
	}
  }

  /**
   * Same binning as accumulatePixelCounts, but each entry of sourcePixels is replaced by its cell
   * index, which quantizeToRgb later looks up in tag.
   */
  private static final void accumulateHistogram(Cell[] histograma, int[] sourcePixels) {
	for (int i=0; i<sourcePixels.length; i++) {
	  // The masks drop alpha, so transparency plays no part in the grid.
	  final int red = (sourcePixels[i] >> 16) & 0xFF;
	  final int green = (sourcePixels[i] >> 8) & 0xFF;
	  final int blue = sourcePixels[i] & 0xFF;
	  // Reduz a faixa de cores para 12 bits; o pixel passa a guardar o índice da célula.
	  sourcePixels[i] = ((red >> 4)+1)*289 + ((green >> 4)+1)*17 + (blue >> 4)+1;
	  	
	  // Example: 0xFF8010 has channels 255, 128 and 16, giving cell 16*289 + 9*17 + 2 = 4779; the
	  // largest possible index, 4912, is the last of the 17^3 cells.
	  Cell cor = histograma[sourcePixels[i]];
	  cor.red = cor.red + red;
	  cor.green = cor.green + green;
	  cor.blue = cor.blue + blue;
	  cor.count++;
	  // Squares are added in float, so very large images lose precision here rather than
	  // overflowing.
	  cor.squares = squares[red] + squares[green] + squares[blue] + cor.squares;
	}
  }
  
  /**
   * Draws the source into a fresh TYPE_INT_RGB or TYPE_INT_ARGB image so any source type yields
   * one packed int per pixel, row by row, and returns that copy's backing array; writing into it
   * leaves the source image unchanged.
   */
  final static int[] getPixels(final BufferedImage sourceImage) {
    Graphics2D g2 = null;
    int imageType = (sourceImage.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
	final BufferedImage image = new BufferedImage(sourceImage.getWidth(), sourceImage.getHeight(), imageType);
	try {
	  g2 = image.createGraphics();
	  g2.drawImage(sourceImage, null, 0, 0);
	} finally {
	  if (g2 != null)
	    g2.dispose();
	}
	final DataBufferInt dbi = (DataBufferInt) image.getRaster().getDataBuffer();
	return dbi.getData();
  }

  /**
   * Tries every cut position on one axis and returns the best score, with its position in cut[0].
   * The score is |sum of lower part|^2/count + |sum of upper part|^2/count. The total of squared
   * values is fixed, so a higher score means less squared error around the two means.
   */
  private static final float scanCut(Box2 cube, int dir, int start, int finish,
		  int cut[], long red, long green, long blue, long count, Cell[] space) {
	long baseRed, baseGreen, baseBlue, baseCount;
	long halfRed, halfGreen, halfBlue, halfCount;
	long restRed, restGreen, restBlue, restCount;
	float temp, result = 0;
	baseRed = faceRedSum(cube, dir, space);
	baseGreen = faceGreenSum(cube, dir, space);
	baseBlue = faceBlueSum(cube, dir, space);
	baseCount = faceCountSum(cube, dir, space);
	// Stays -1, with a result of 0, when no position gives a positive score.
	cut[0] = -1;
	// With bounds (0,16] the positions tried are 1..15, so both parts always span at least one
	// cell layer.
	for (int spot=start; spot<finish; spot++) {
	  halfRed = slabRedSum(cube, dir, spot, space) + baseRed;
	  halfGreen = slabGreenSum(cube, dir, spot, space) + baseGreen;
	  halfBlue = slabBlueSum(cube, dir, spot, space) + baseBlue;
	  halfCount = slabCountSum(cube, dir, spot, space) + baseCount;
	  if (halfCount == 0)
	    // must avoid division by zero!
	    continue;
      // Squares are formed in float because a squared channel sum over many pixels can exceed the
      // range of long.
      temp = ((float) halfRed*halfRed + (float) halfGreen*halfGreen + (float) halfBlue*halfBlue) / halfCount;
	  restRed = red - halfRed;
	  restGreen = green - halfGreen;
	  restBlue = blue - halfBlue;
	  restCount = count - halfCount;
	  if (restCount == 0) // must avoid division by zero!
	    continue;
	  temp += ((float) restRed*restRed + (float) restGreen*restGreen + (float) restBlue*restBlue) / restCount;
	  // result starts at 0 and only a strictly greater score replaces it, so ties keep the
	  // earliest position.
	  if (temp > result) {
	    result = temp;
	    cut[0] = spot;
	  }
	}
	return result;
  }

  /**
   * Green counterpart of slabRedSum, built from the same corner cells.
   */
  private static final long slabGreenSum(Box2 set, int dir, int loc, Cell[] space) {
	long value = 1;
    switch (dir) {
      case 0:
        {
          Cell A = space[ set.r1*289 + set.g1*17 + loc];
          Cell B = space[ set.r1*289 + set.g0*17 + loc];
          Cell C = space[ set.r0*289 + set.g1*17 + loc];
          Cell D = space[ set.r0*289 + set.g0*17 + loc];
          value = A.green - B.green - C.green + D.green;
        }
        break;
      case 1:
        {
          Cell A = space[ set.r1*289 + loc*17 + set.b1];
          Cell B = space[ set.r1*289 + loc*17 + set.b0];
          Cell C = space[ set.r0*289 + loc*17 + set.b1];
          Cell D = space[ set.r0*289 + loc*17 + set.b0];
          value = A.green - B.green - C.green + D.green;
        }
        break;
      case 2:
        {
          Cell A = space[ loc*289 + set.g1*17 + set.b1];
          Cell B = space[ loc*289 + set.g1*17 + set.b0];
          Cell C = space[ loc*289 + set.g0*17 + set.b1];
          Cell D = space[ loc*289 + set.g0*17 + set.b0];
          value = A.green - B.green - C.green + D.green;
        }
        break;
    }
	return (value);
  }
    
  /**
   * Green counterpart of faceRedSum.
   */
  private static final long faceGreenSum(Box2 set, int dir, Cell[] space) {
	long value = 1;
    switch (dir) {
      case 0:
        {
          Cell A = space[ set.r1*289 + set.g1*17 + set.b0];
          Cell B = space[ set.r1*289 + set.g0*17 + set.b0];
          Cell C = space[ set.r0*289 + set.g1*17 + set.b0];
          Cell D = space[ set.r0*289 + set.g0*17 + set.b0];
          value = -A.green + B.green + C.green - D.green;
        }
        break;
      case 1:
        {
          Cell A = space[ set.r1*289 + set.g0*17 + set.b1];
          Cell B = space[ set.r1*289 + set.g0*17 + set.b0];
          Cell C = space[ set.r0*289 + set.g0*17 + set.b1];
          Cell D = space[ set.r0*289 + set.g0*17 + set.b0];
          value = -A.green + B.green + C.green - D.green;
        }
        break;
      case 2:
        {
          Cell A = space[ set.r0*289 + set.g1*17 + set.b1];
          Cell B = space[ set.r0*289 + set.g1*17 + set.b0];
          Cell C = space[ set.r0*289 + set.g0*17 + set.b1];
          Cell D = space[ set.r0*289 + set.g0*17 + set.b0];
          value = -A.green + B.green + C.green - D.green;
        }
        break;
    }
	return (value);
  }

  /**
   * Package-level access to sumGreen.
   */
  static long totalGreen(Box2 set, Cell[] space) {
	return sumGreen(set, space);
  }

  /**
   * Direct-color path: builds the boxes, tags every grid cell with its box index and writes each
   * pixel's box mean into a TYPE_INT_RGB image.
   */
  private static final BufferedImage quantizeToRgb(final BufferedImage sourceImage, final int nbits) {
	final int width = sourceImage.getWidth();
	final int height = sourceImage.getHeight();
	final int colors = 1<<nbits;
	
	final int[] sourcePixels = getPixels(sourceImage);
			
	final Cell[] histograma = new Cell[17*17*17];
	for (int i=0; i<histograma.length; i++)
	  histograma[i] = new Cell();
		
	// After this call sourcePixels holds grid cell indices, not colors, which the loop at the end
	// relies on.
	accumulateHistogram(histograma, sourcePixels);
    
    final Box2[] cube = new Box2[colors];
    
    final int boxCount = buildBoxes(histograma, cube, colors);
    
    // maps each histogram cell to the index of its box
    final int[] tag = new int[17*17*17];
    final byte[] R = new byte[colors];
    final byte[] G = new byte[colors];
    final byte[] B = new byte[colors];
    
    if (width < -2)
      BoxSplitter.split(cube[0], cube[1], histograma);
	    
	// Boxes at or beyond boxCount were never split out, so they are neither tagged nor given a
	// color.
	for (int k=0; k<boxCount; k++) {
	  // The boxes partition the whole grid, so every cell a pixel can fall in receives a tag.
	  fillBox(cube[k], k, tag);
	  final long weight = sumCount(cube[k], histograma);
	  if (weight != 0) {
		R[k] = (byte) ((sumRed(cube[k], histograma) / weight) & 0xFF);
		G[k] = (byte) ((sumGreen(cube[k], histograma) / weight) & 0xFF);
		B[k] = (byte) ((sumBlue(cube[k], histograma) / weight) & 0xFF);
	  }
	  else
	    B[k] = G[k] = R[k] = 0;
	}
	
	// The new image's backing array gets one packed int per pixel, in the same order as
	// sourcePixels.
	final BufferedImage destino = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	final int[] data = ((DataBufferInt) destino.getRaster().getDataBuffer()).getData();
	for (int i=0; i<sourcePixels.length; i++) {
	  final int index = tag[sourcePixels[i]];
	  // Builds a 0xRRGGBB value; the & 0xFF masks undo byte sign extension, so 200 stored as a
	  // negative byte still comes out as 200.
	  final int redGreen = (R[index] & 0xFF) << 16 | (G[index] & 0xFF) << 8;
	  data[i] = B[index] & 0xFF | redGreen;
	}
	return destino;
  }
  
  /**
   * Adds each pixel's channel totals, its count and its sum of squares to its grid cell, leaving
   * sourcePixels unchanged.
   */
  private static final void accumulatePixelCounts(Cell[] histograma, int[] sourcePixels) {
	for (int i=0; i<sourcePixels.length; i++) {
	  final int red = (sourcePixels[i] >> 16) & 0xFF;
	  final int green = (sourcePixels[i] >> 8) & 0xFF;
	  final int blue = sourcePixels[i] & 0xFF;
	  // Reduz a faixa de cores para 12 bits. 
	  int ind = ((red >> 4)+1)*289 + ((green >> 4)+1)*17 + (blue >> 4)+1;
	  	
	  // The index formula is the same as in accumulateHistogram; a channel value of 0..15 lands in
	  // layer 1 and 240..255 in layer 16.
	  Cell cor = histograma[ind];
	  cor.red = cor.red + red;
	  cor.green = cor.green + green;
	  cor.blue = cor.blue + blue;
	  cor.count++;
	  cor.squares = squares[red] + squares[green] + squares[blue] + cor.squares;
	}
  }

  /**
   * Blue counterpart of slabRedSum.
   */
  private static final long slabBlueSum(Box2 set, int dir, int loc, Cell[] space) {
	long value = 1;
    switch (dir) {
      case 0:
        {
          Cell A = space[ set.r1*289 + set.g1*17 + loc];
          Cell B = space[ set.r1*289 + set.g0*17 + loc];
          Cell C = space[ set.r0*289 + set.g1*17 + loc];
          Cell D = space[ set.r0*289 + set.g0*17 + loc];
          value = A.blue - B.blue - C.blue + D.blue;
        }
        break;
      case 1:
        {
          Cell A = space[ set.r1*289 + loc*17 + set.b1];
          Cell B = space[ set.r1*289 + loc*17 + set.b0];
          Cell C = space[ set.r0*289 + loc*17 + set.b1];
          Cell D = space[ set.r0*289 + loc*17 + set.b0];
          value = A.blue - B.blue - C.blue + D.blue;
        }
        break;
      case 2:
        {
          Cell A = space[ loc*289 + set.g1*17 + set.b1];
          Cell B = space[ loc*289 + set.g1*17 + set.b0];
          Cell C = space[ loc*289 + set.g0*17 + set.b1];
          Cell D = space[ loc*289 + set.g0*17 + set.b0];
          value = A.blue - B.blue - C.blue + D.blue;
        }
        break;
    }
	return (value);
  }
    
  /**
   * Blue counterpart of faceRedSum.
   */
  private static final long faceBlueSum(Box2 set, int dir, Cell[] space) {
	long value = 1;
    switch (dir) {
      case 0:
        {
          Cell A = space[ set.r1*289 + set.g1*17 + set.b0];
          Cell B = space[ set.r1*289 + set.g0*17 + set.b0];
          Cell C = space[ set.r0*289 + set.g1*17 + set.b0];
          Cell D = space[ set.r0*289 + set.g0*17 + set.b0];
          value = -A.blue + B.blue + C.blue - D.blue;
        }
        break;
      case 1:
        {
          Cell A = space[ set.r1*289 + set.g0*17 + set.b1];
          Cell B = space[ set.r1*289 + set.g0*17 + set.b0];
          Cell C = space[ set.r0*289 + set.g0*17 + set.b1];
          Cell D = space[ set.r0*289 + set.g0*17 + set.b0];
          value = -A.blue + B.blue + C.blue - D.blue;
        }
        break;
      case 2:
        {
          Cell A = space[ set.r0*289 + set.g1*17 + set.b1];
          Cell B = space[ set.r0*289 + set.g1*17 + set.b0];
          Cell C = space[ set.r0*289 + set.g0*17 + set.b1];
          Cell D = space[ set.r0*289 + set.g0*17 + set.b0];
          value = -A.blue + B.blue + C.blue - D.blue;
        }
        break;
    }
	return (value);
  }

  /**
   * Package-level access to sumBlue.
   */
  static long totalBlue(Box2 set, Cell[] space) {
	return sumBlue(set, space);
  }

  /**
   * Pixel-count counterpart of slabRedSum; scanCut uses it to skip cuts that leave one side empty.
   */
  private static final long slabCountSum(Box2 set, int dir, int loc, Cell[] space) {
	long value = 1;
    switch (dir) {
      case 0:
        {
          Cell A = space[ set.r1*289 + set.g1*17 + loc];
          Cell B = space[ set.r1*289 + set.g0*17 + loc];
          Cell C = space[ set.r0*289 + set.g1*17 + loc];
          Cell D = space[ set.r0*289 + set.g0*17 + loc];
          value = A.count - B.count - C.count + D.count;
        }
        break;
      case 1:
        {
          Cell A = space[ set.r1*289 + loc*17 + set.b1];
          Cell B = space[ set.r1*289 + loc*17 + set.b0];
          Cell C = space[ set.r0*289 + loc*17 + set.b1];
          Cell D = space[ set.r0*289 + loc*17 + set.b0];
          value = A.count - B.count - C.count + D.count;
        }
        break;
      case 2:
        {
          Cell A = space[ loc*289 + set.g1*17 + set.b1];
          Cell B = space[ loc*289 + set.g1*17 + set.b0];
          Cell C = space[ loc*289 + set.g0*17 + set.b1];
          Cell D = space[ loc*289 + set.g0*17 + set.b0];
          value = A.count - B.count - C.count + D.count;
        }
        break;
    }
	return (value);
  }
    
  /**
   * Pixel-count counterpart of faceRedSum.
   */
  private static final long faceCountSum(Box2 set, int dir, Cell[] space) {
	long value = 1;
    switch (dir) {
      case 0:
        {
          Cell A = space[ set.r1*289 + set.g1*17 + set.b0];
          Cell B = space[ set.r1*289 + set.g0*17 + set.b0];
          Cell C = space[ set.r0*289 + set.g1*17 + set.b0];
          Cell D = space[ set.r0*289 + set.g0*17 + set.b0];
          value = -A.count + B.count + C.count - D.count;
        }
        break;
      case 1:
        {
          Cell A = space[ set.r1*289 + set.g0*17 + set.b1];
          Cell B = space[ set.r1*289 + set.g0*17 + set.b0];
          Cell C = space[ set.r0*289 + set.g0*17 + set.b1];
          Cell D = space[ set.r0*289 + set.g0*17 + set.b0];
          value = -A.count + B.count + C.count - D.count;
        }
        break;
      case 2:
        {
          Cell A = space[ set.r0*289 + set.g1*17 + set.b1];
          Cell B = space[ set.r0*289 + set.g1*17 + set.b0];
          Cell C = space[ set.r0*289 + set.g0*17 + set.b1];
          Cell D = space[ set.r0*289 + set.g0*17 + set.b0];
          value = -A.count + B.count + C.count - D.count;
        }
        break;
    }
	return (value);
  }

  /**
   * Package-level access to sumCount.
   */
  static long totalCount(Box2 set, Cell[] space) {
	return sumCount(set, space);
  }

  /**
   * Red total inside (r0,r1] x (g0,g1] x (b0,b1] by inclusion-exclusion over the eight
   * running-total corners: add the far corner, subtract the three corners with one low bound, add
   * back the three with two, subtract the origin corner. For the whole-grid box only S is nonzero,
   * so it returns the grand total.
   */
  private static final long sumRed(Box2 set, Cell[] space) {
    Cell S = space[ set.r1*289 + set.g1*17 + set.b1];
    Cell T = space[ set.r1*289 + set.g1*17 + set.b0];
    Cell U = space[ set.r1*289 + set.g0*17 + set.b1];
    Cell V = space[ set.r1*289 + set.g0*17 + set.b0];
    Cell W = space[ set.r0*289 + set.g1*17 + set.b1];
    Cell X = space[ set.r0*289 + set.g1*17 + set.b0];
    Cell Y = space[ set.r0*289 + set.g0*17 + set.b1];
    Cell Z = space[ set.r0*289 + set.g0*17 + set.b0];
    return S.red - T.red - U.red + V.red - W.red + X.red + Y.red - Z.red;
  }

  /**
   * Same corner pattern as sumRed, over green.
   */
  private static final long sumGreen(Box2 set, Cell[] space) {
    Cell S = space[ set.r1*289 + set.g1*17 + set.b1];
    Cell T = space[ set.r1*289 + set.g1*17 + set.b0];
    Cell U = space[ set.r1*289 + set.g0*17 + set.b1];
    Cell V = space[ set.r1*289 + set.g0*17 + set.b0];
    Cell W = space[ set.r0*289 + set.g1*17 + set.b1];
    Cell X = space[ set.r0*289 + set.g1*17 + set.b0];
    Cell Y = space[ set.r0*289 + set.g0*17 + set.b1];
    Cell Z = space[ set.r0*289 + set.g0*17 + set.b0];
    return S.green - T.green - U.green + V.green - W.green + X.green + Y.green - Z.green;
  }

  /**
   * Same corner pattern as sumRed, over blue.
   */
  private static final long sumBlue(Box2 set, Cell[] space) {
    Cell S = space[ set.r1*289 + set.g1*17 + set.b1];
    Cell T = space[ set.r1*289 + set.g1*17 + set.b0];
    Cell U = space[ set.r1*289 + set.g0*17 + set.b1];
    Cell V = space[ set.r1*289 + set.g0*17 + set.b0];
    Cell W = space[ set.r0*289 + set.g1*17 + set.b1];
    Cell X = space[ set.r0*289 + set.g1*17 + set.b0];
    Cell Y = space[ set.r0*289 + set.g0*17 + set.b1];
    Cell Z = space[ set.r0*289 + set.g0*17 + set.b0];
    return S.blue - T.blue - U.blue + V.blue - W.blue + X.blue + Y.blue - Z.blue;
  }

  /**
   * Number of pixels in the box, using the same corner pattern as sumRed; the palette loops use it
   * as the divisor for mean colors.
   */
  private static final long sumCount(Box2 set, Cell[] space) {
    Cell S = space[ set.r1*289 + set.g1*17 + set.b1];
    Cell T = space[ set.r1*289 + set.g1*17 + set.b0];
    Cell U = space[ set.r1*289 + set.g0*17 + set.b1];
    Cell V = space[ set.r1*289 + set.g0*17 + set.b0];
    Cell W = space[ set.r0*289 + set.g1*17 + set.b1];
    Cell X = space[ set.r0*289 + set.g1*17 + set.b0];
    Cell Y = space[ set.r0*289 + set.g0*17 + set.b1];
    Cell Z = space[ set.r0*289 + set.g0*17 + set.b0];
    return S.count - T.count - U.count + V.count - W.count + X.count + Y.count - Z.count;
  }

  /**
   * Squared error of the box: the sum of squared channel values minus |channel sums|^2 / count,
   * which equals the summed squared distance of each pixel from the box mean.
   */
  private static final float boxVariance(Box2 set, Cell[] space) {
    long sumR = sumRed(set, space);
    long sumG = sumGreen(set, space);
    long sumB = sumBlue(set, space);
	long sumCount = sumCount(set, space);
    // The eight squares terms use the same corner signs as sumRed; the subtracted term is built in
    // double before the final float.
    return space[ set.r1*289 + set.g1*17 + set.b1].squares -
    	space[ set.r1*289 + set.g1*17 + set.b0].squares -
    	space[ set.r1*289 + set.g0*17 + set.b1].squares +
    	space[ set.r1*289 + set.g0*17 + set.b0].squares -
    	space[ set.r0*289 + set.g1*17 + set.b1].squares +
    	space[ set.r0*289 + set.g1*17 + set.b0].squares +
    	space[ set.r0*289 + set.g0*17 + set.b1].squares -
    	space[ set.r0*289 + set.g0*17 + set.b0].squares -
    	(float)((double) sumR*sumR + (double) sumB*sumB + (double) sumG*sumG)/sumCount;
  }

}
