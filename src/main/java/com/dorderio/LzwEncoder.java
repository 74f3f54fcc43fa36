package com.dorderio;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Implements the LZW compressor of the GIF image format.
 * 
 */
class LzwEncoder {

	private int hashKeys[];
	private int hashCodes[];
	private byte[] pixelBuffer;
	private DataOutput output;

	/**
	 * Creates a new LZW compressor.
	 * 
	 * @param output
	 *            the destination
	 */
	public LzwEncoder(DataOutput output) {
		this.output = output;
		// The dictionary never holds more than 4096 codes. The probe index (pixel << 4) ^ ent
		// always stays below 4096, so this 5003-slot table keeps empty slots for probing to stop
		// at.
		hashKeys = new int[5003];
		hashCodes = new int[5003];
		// Sub-blocks are written once 254 bytes are collected, so 256 bytes always leaves room.
		pixelBuffer = new byte[256];
	}

	private void releaseBuffers() {
		hashCodes = null;
		hashKeys = null;
		pixelBuffer = null;
	}

	/**
	 * Clients should call this method to get rid of the buffers earlier than
	 * during the GC run.
	 * <p>
	 * The buffers are not reallocated, so the encoder can not encode
	 * any more data after this call.
	 * @param encoder an LzwEncoder to release
	 */
	static void release(LzwEncoder encoder) {
		encoder.releaseBuffers();
	}
	
	/**
	 * Compresses a block of Image data
	 * 
	 * @param pixels
	 *            an array of palettized pixels
	 * @param initialCodeSize
	 *            the initial LZW code size in bits
	 * @throws IOException
	 *            if writing to the output fails
	 */
	public void encode(byte[] pixels, int initialCodeSize) throws IOException {
		
		// Nothing at all is written for an empty array, not even a clear code.
		if (pixels.length == 0) 
			return;
		
		//current position in pixel[] 
		int currPos = 0;
		
		// initialCodeSize is the first code width, one more than the root size. With 9, clearCode
		// is 256, noBlockCode 257, freeCode 258 and maxCode 511.
		int maxCode = (1 << initialCodeSize) - 1;
		int codeSize = initialCodeSize;
		int clearCode = 1 << (codeSize - 1);
		int noBlockCode = clearCode + 1;
		int freeCode = noBlockCode + 1;
		int tableSize = 5003;
		
		//reset the hash table
		for (int i = tableSize; --i >= 0;) hashKeys[i] = -1;
		
		//init the variables
		int ent = pixels[currPos++] & 0xFF;
		int bitBuffer = 0, bitCount = 0;
		int pixelCounter = pixels.length;

		//place CLEAR code
		bitBuffer |= (clearCode << bitCount);
		bitCount += codeSize;

		//counter for bytes in the block
		int blockCount = 0;
		
		//main encoding loop
		while (currPos < pixelCounter) {
						
			//get next pixel
			int pixel = pixels[currPos++] & 0xFF;
			// This is a unique key for the pair (current string code, next pixel): ent fits in 12
			// bits and pixel sits above them.
			int fcode = (pixel << 12) + ent;
			
			//calc the hashing index (i.e. position in the table)
			int i = (pixel << 4) ^  ent;

			//hash table hit
			if (hashKeys[i] == fcode){
				//continue extending the code for the next pixel
				ent = hashCodes[i];
				continue;
			}

			//otherwise a non-empty hash position means a miss (a collision)
			int disp;
			if (hashKeys[i] != -1) {
				// The second probe steps backwards by tableSize - i and wraps below zero. An empty
				// slot (-1) ends the search.
				disp = tableSize - i;	
				
				//if the above hashing function generates zero index...
				if (i == 0){
				//...then set the probe step to the constant value
					disp = 1;
				}
				do {
					i -= disp;
					if (i < 0){
						i += tableSize;
					}

					//if the probed position holds the matching entry...
					if ( hashKeys[i] == fcode){
				    	//...then extend the current code
						ent = hashCodes[i];
						break;
					}
				//search until the matching entry or an empty position is reached
				} while (hashKeys[i] != -1);
				// The probe stops either on a match or on an empty slot. Only an empty slot falls
				// through to emit a code and add an entry there.
				if ( hashKeys[i] == fcode ) continue;
			}

			
			//Output the current code
			bitBuffer |= (ent << bitCount);
			bitCount += codeSize;
			//flush the computed code...
			while(bitCount >= 8){
				// Codes are packed low bit first. Each full byte goes to the sub-block buffer, and
				// at 254 bytes the buffer is written as a length byte followed by the data.
				pixelBuffer[blockCount++] = (byte)bitBuffer;
				bitBuffer = bitBuffer >> 8;
				bitCount-=8;
				if(blockCount >= 254){
					output.write(blockCount);
					output.write(pixelBuffer, 0, blockCount);
					blockCount = 0; 
				}
			}
						
			// The width grows once freeCode passes what the current width can address. At 12 bits
			// maxCode becomes 4096, which freeCode never exceeds, so the width stays 12 until a
			// clear.
			if(freeCode > maxCode){
				//increment the code's bit capacity
				if(++codeSize == 12) maxCode = 1 << codeSize;
				else maxCode = (1 << codeSize) - 1;
			}
			
			//check the code capacity
			if (freeCode < 4096) {
				hashCodes[i] = freeCode++; 
				//add the next code to the hash table
				hashKeys[i] = fcode;
			} else {
				//otherwise reset the dictionary, clearing the hash map
				for (i = tableSize; --i >= 0;) hashKeys[i] = -1;
				// The dictionary restarts just after the end code. The clear code below is emitted
				// in the old width, before codeSize is reset.
				freeCode = noBlockCode + 1; 

				//add a new CLEAR code to the buffer
				bitBuffer |= (clearCode << bitCount);
				bitCount += codeSize;

				//flush the buffer to pixelBuffer				
				while(bitCount >= 8){
					pixelBuffer[blockCount++] = (byte)bitBuffer;
					bitBuffer = bitBuffer >> 8;
					bitCount-=8;
					if(blockCount >= 254){
						output.write(blockCount);
						output.write(pixelBuffer, 0, blockCount);
						blockCount = 0; 
					}
				}

				//reset the maxCode to the initial size
				codeSize = initialCodeSize;
				maxCode = (1 << codeSize) - 1;
			}

			//start a new string with the current pixel
			ent = pixel;
		}

		//add the missing ent code
		bitBuffer |= (ent << bitCount);
		bitCount += codeSize;

		//force the last code value to be sent and flushed from the bit buffer			
		while(bitCount >= 8){
			pixelBuffer[blockCount++] = (byte)bitBuffer;
			bitBuffer = bitBuffer >> 8;
			bitCount-=8;
			if(blockCount >= 254){
				output.write(blockCount);
				output.write(pixelBuffer, 0, blockCount);
				blockCount = 0; 
			}
		}

		//the very last code will be added to the bit buffer... 
		if(freeCode > maxCode){
			//increment the code's bit capacity
			if(++codeSize == 12) maxCode = 1 << codeSize;
			else maxCode = (1 << codeSize) - 1;
		}
		// The end code follows the final string code, at the width the loop's check would have
		// reached.
		bitBuffer |= (noBlockCode << bitCount);
		bitCount += codeSize;
		//...then flush all remaining bits from the bit buffer
		while(bitCount >= 8){
			pixelBuffer[blockCount++] = (byte)bitBuffer;
			bitBuffer = bitBuffer >> 8;
			bitCount-=8;
			if(blockCount >= 254){
				output.write(blockCount);
				output.write(pixelBuffer, 0, blockCount);
				blockCount = 0; 
			}
		}
		// This pads the last partial byte with zero bits. bitCount going negative only ends the
		// loop.
		while(bitCount > 0){
			pixelBuffer[blockCount++] = (byte)bitBuffer;
			bitBuffer = bitBuffer >> 8;
			bitCount-=8;
			if(blockCount >= 254){
				output.write(blockCount);
				output.write(pixelBuffer, 0, blockCount);
				blockCount = 0; 
			}

		}
		//flush the last block into the stream if it still not empty
		if(blockCount > 0){ 
			output.write(blockCount);
			output.write(pixelBuffer, 0, blockCount);
		}

		//no endOfBlock block is written immediately after the raster data

	}
	
}
