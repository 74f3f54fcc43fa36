/*
 * Reduces a frame's pixels to indices into a target palette by error diffusion, one row at a time,
 * writing the results back into the frame's pixel array. The constructor captures the frame and
 * palettes and seeds the error rows. dither() then feeds each row through diffuseRow, which keeps
 * two error rows per channel and swaps them between calls. The scan direction alternates every
 * row, so rows must be processed in order from the top.
 */
package com.dorderio;

import java.util.Random;

class Dither{

    // Floyd-Steinberg error dithering
    // modified for serpentine dithering

	int
	width;
	
	GifFrame frame;
	
	/**
	 * Table of 33*33*33 entries, indexed by 5-bit red, green and blue values each offset by one,
	 * yielding a target palette index.
	 */
	byte
	colorLookup[];
	
	byte
	paletteRed[],
	paletteGreen[],
	paletteBlue[];
	
	int
	// One more element on each side to accommodate FS error propagation
	redErrors[], 
	redNext[], 
	greenErrors[], 
	greenNext[], 
	blueErrors[], 
	blueNext[];
	
	boolean
	leftToRight;
	
	/**
	 * Output index written for every pixel whose source index equals frame.transparentIndex.
	 */
	int
	transparentIndex;

	public Dither(				
			byte paletteRed[],
			byte paletteGreen[],
			byte paletteBlue[],
			byte colorLookup[],
			int transparentIndex,
			GifFrame frame
	) {
		this.paletteRed = paletteRed;
		this.paletteGreen = paletteGreen;
		this.paletteBlue = paletteBlue;

		this.transparentIndex = transparentIndex;

		this.frame = frame;
		this.width = frame.width;

		this.colorLookup = colorLookup;
		initErrors();
	}


    /**
     * Reads source indices from colorIndex and writes palette indices into ditheredIndex at the
     * same columns. Error for column c lives at padded position c+1.
     */
    void diffuseRow(byte[] colorIndex, byte[] ditheredIndex){
	
    	int colorIdx, ditheredIdx, endIdx;

		int 
		r, g, b, /* Current pixel values */ 
		rerr, gerr, berr, /* Current pixel error */
		k;
		
		//r, g, b are int pixel components used in an intermediate calculation			

		for (int i = redNext.length-1;  i>=0; i--) {
			redNext[i] = greenNext[i] = blueNext[i] = 0;
		}

		if (leftToRight) {
			colorIdx = 0;
			ditheredIdx = 0;
			endIdx = width;
		}else {
			colorIdx = width-1;
			ditheredIdx = width-1;
			endIdx = -1;
		}

		while(true){
			
			// A transparent pixel gets the output transparent index and spreads no error, so error
			// carried into its column is dropped.
			if((colorIndex[colorIdx]&0xff)==frame.transparentIndex){
				//process the transparent pixel
				if(leftToRight){
					ditheredIndex[ditheredIdx++] = (byte)transparentIndex;
					colorIdx++;
					if (colorIdx >= endIdx) {
						break;
					}
				}else{
					ditheredIndex[ditheredIdx--] = (byte)transparentIndex;
					colorIdx--;
					if (colorIdx <= endIdx) {
						break;
					}
				}
				continue;
			}

			/* Take the pixel color from the frame palette. */
			r = (int)(frame.reds[colorIndex[colorIdx]&0xff])&0xff;
			g = (int)(frame.greens[colorIndex[colorIdx]&0xff])&0xff;
			b = (int)(frame.blues[colorIndex[colorIdx]&0xff])&0xff;
			// Add the error carried to this pixel from its already dithered neighbours.
			r += redErrors[colorIdx+1];
			g += greenErrors[colorIdx+1];
			b += blueErrors[colorIdx+1];

			if (r < 0) r = 0; else if (r > 255) r = 255;
			if (g < 0) g = 0; else if (g > 255) g = 255;
			if (b < 0) b = 0; else if (b > 255) b = 255;
			
			// Each channel becomes 5 bits plus one. For example, r=g=b=0 gives 1*1089+1*33+1 =
			// 1123, and 255 each gives 32*1089+32*33+32 = 35936, the last entry of a 35937-entry
			// table.
			k = colorLookup[((r>>3)+1)*33*33+((g>>3)+1)*33+(b>>3)+1] & 0xff;
			
			r = paletteRed[k]&0xff;
			g = paletteGreen[k]&0xff;
			b = paletteBlue[k]&0xff;

			if (leftToRight) {

				ditheredIndex[ditheredIdx++] = (byte) k;

				// The error uses the unclamped sum of source and carried error, then is limited to
				// ±32 so one pixel cannot push its neighbours far.
				rerr = (frame.reds[colorIndex[colorIdx]&0xff]&0xff)+redErrors[colorIdx+1]-r;  
				
				if (rerr > 32) rerr = 32;
				else if (rerr < -32) rerr = -32;
				// Red and blue send 7/16 ahead, with 1/8 behind-below, 1/4 below and 1/16
				// ahead-below. For example, 32 gives 14, 4, 8 and 2, and -32 gives -14, -4, -8 and
				// -2 because shifts round down.
				redErrors[colorIdx+2] += (rerr*7)>>4;
				redNext[colorIdx] += rerr>>3;  
				redNext[colorIdx+1] += rerr>>2;  
				redNext[colorIdx+2] += rerr>>4;  

				gerr = (frame.greens[colorIndex[colorIdx]&0xff]&0xff)+greenErrors[colorIdx+1]-g;
				
				if (gerr > 32) gerr = 32;
				else if (gerr < -32) gerr = -32; 
				// Green sends 3/8 ahead and 3/32, 3/16 and 3/64 below. For example, 32 gives 12,
				// 3, 6 and 1.
				greenErrors[colorIdx+2] += (gerr*3)>>3; greenNext[colorIdx] += (gerr*3)>>5;
				greenNext[colorIdx+1] += (gerr*3)>>4;  greenNext[colorIdx+2] += (gerr*3)>>6;

				berr = (frame.blues[colorIndex[colorIdx]&0xff]&0xff)+blueErrors[colorIdx+1]-b;
				
				if (berr > 32) berr = 32;
				else if (berr < -32) berr = -32;

				blueErrors[colorIdx+2] += (berr*7)>>4;
				blueNext[colorIdx] += berr>>3;  
				blueNext[colorIdx+1] += berr>>2;  
				blueNext[colorIdx+2] += berr>>4;

				colorIdx++;
				if (colorIdx >= endIdx) {
					break;
				}

			}else {

				ditheredIndex[ditheredIdx--] = (byte)k;

				rerr = (frame.reds[colorIndex[colorIdx]&0xff]&0xff)+redErrors[colorIdx+1]-r;  
				
				if (rerr > 32) rerr = 32;
				else if (rerr < -32) rerr = -32;

				// Mirror of the left-to-right case: "ahead" is now the lower column, so padded
				// index colorIdx, and behind-below is colorIdx+2.
				redErrors[colorIdx] += (rerr*7)>>4;
				redNext[colorIdx+2] += rerr>>3;  redNext[colorIdx+1] += rerr>>2;  
				redNext[colorIdx] += rerr>>4;

				gerr = (frame.greens[colorIndex[colorIdx]&0xff]&0xff)+greenErrors[colorIdx+1]-g;
				
				if (gerr > 32) gerr = 32;
				else if (gerr < -32) gerr = -32; greenErrors[colorIdx] += (gerr*3)>>3;
				greenNext[colorIdx+2] += (gerr*3)>>5;  
				
				greenNext[colorIdx+1] += (gerr*3)>>4;  
				greenNext[colorIdx] += (gerr*3)>>6;

				berr = (frame.blues[colorIndex[colorIdx]&0xff]&0xff)+blueErrors[colorIdx+1]-b;
				
				if (berr > 32) berr = 32;
				else if (berr < -32) berr = -32; 
				blueErrors[colorIdx] += (berr*7)>>4;
				blueNext[colorIdx+2] += berr>>3; blueNext[colorIdx+1] += 
				berr>>2; blueNext[colorIdx] += berr>>4;
				colorIdx--;
				if (colorIdx <= endIdx) {
					break;
				}
			}
		}

		// Swap the error lists
		int tempArray[] = redErrors; redErrors = redNext; redNext = tempArray;
		// The old current row becomes the next-row buffer and is zeroed at the start of the next
		// call.
		tempArray = greenErrors; greenErrors = greenNext; greenNext = tempArray;
		tempArray = blueErrors; blueErrors = blueNext; blueNext = tempArray;

		leftToRight = !leftToRight;

    }

    
    /**
     * Both buffers get width+2 entries so the writes at positions 0 and width+1 stay in bounds.
     */
    void initErrors() {
    	redErrors = new int[width + 2];
    	redNext = new int[width + 2];
    	greenErrors = new int[width + 2];
    	greenNext = new int[width + 2];
    	blueErrors = new int[width + 2];
    	blueNext = new int[width + 2];

    	Random randomGen = new Random();
    	
    	for (int col = 0; col < width + 2; col++) {
    		// nextInt(3)-2 yields -2, -1 or 0, giving the first row a small random bias. The Next
    		// rows are left at zero.
    		redErrors[col] = randomGen.nextInt(3)-2;
    		greenErrors[col] = randomGen.nextInt(3)-2;
    		blueErrors[col] = randomGen.nextInt(3)-2;
    	}
    	
    	leftToRight = true;
    }

    
    public void dither(){
		byte[] srcRow = new byte[width];
		byte[] ditheredRow = new byte[width];
		for(int row=0; row<frame.height; row++){
			// Each row is copied out, dithered into the second buffer and copied back. The input
			// row therefore still holds frame-palette indices until its own turn.
			System.arraycopy(frame.pixels, width*row, ditheredRow, 0, width);
			diffuseRow(ditheredRow, srcRow);
			System.arraycopy(srcRow, 0, frame.pixels, width*row, width);
		}
    }

	
}
