package com.dorderio;

import java.io.IOException;

/**
 * Implements the LZW decoder aka decompressor
 * that enables the GIF reader to process the image data.
 *
 */
class LzwDecoder{
	
	//current row of the frame being filled
	int pixelPos;
	
	//input stream
    UnreadInputStream in;
     
    //current pass
	int pass;
	
	//uncompressed image data
	GifFrame frame;
    int frameWidth, frameHeight;
    boolean interlaced;
    
    //values retrieval from code stream
    int bitBuffer,bitCount,blockSize,blockIndex;
    
    //decoding helpers
    int codeSize;
    int codeMask;
    int codeLimit;
    
    //codes
    int nextCode;
    int minCodeSize;
    int clearCode;
    int endCode;
    int firstCode;
    
    //Each entry in LZW dictionary is represented as (prefix, suffix) pair. 
    int prefixCodes[];
    int suffixCodes[];

    //in the worst case at most 2^12 pixels will be produced 
    //so the pixels stack has the size of 4096 ints
    int pixelStack[];          
  
    //LZW block buffer 
    byte block[];

	
	//bit masks for each code size
	final static int[]CODE_MASKS = new int[] {
		0x0001, 0x0003, 0x0007, 0x000F, 
		0x001F, 0x003F, 0x007F, 0x00FF,
		0x01FF, 0x03FF, 0x07FF, 0x0FFF
	};
	
	//Read one code from the input stream
	int readCode() throws IOException{
		// Between calls, bitCount holds the 0..7 unused high bits of the byte in bitBuffer. With
		// 9-bit codes the first call takes 8 bits plus 1 of the next byte, leaving 7, and the next
		// call starts from bitBuffer >> 1.
		int encodedCode, overLapBits, remainingBits;
			
		if(bitCount==0){
			if(blockIndex>=blockSize){
				// Data comes in sub-blocks: a length byte, then that many bytes, kept at
				// block[1..blockSize].
				blockSize = in.read();
	    		if(blockSize==-1) throw new IOException("Invalid input stream: more data is expected!");
				block[0] = (byte)blockSize;
				blockSize = in.read(block,1,blockSize);
	    		if(blockSize==-1) throw new IOException("Invalid input stream: more data is expected!");
				blockIndex = 0;
	    		//encountered the block terminator
				if(blockSize==0) return endCode;
			}

			blockIndex++;
			bitBuffer = block[blockIndex]&255;
			bitCount = 8;
			encodedCode = bitBuffer;
		}else{
			overLapBits = bitCount-8;
			if(overLapBits<0){
		  	encodedCode = bitBuffer >> (0-overLapBits);
			}else{
			encodedCode = bitBuffer << overLapBits;
			}
		}
		while (codeSize > bitCount) {
			if(blockIndex>=blockSize){
				blockSize = in.read();
	    		if(blockSize==-1) throw new IOException("Invalid input stream: more data is expected!");
				block[0] = (byte)blockSize;
				blockSize = in.read(block,1,blockSize);
	    		if(blockSize==-1) throw new IOException("Invalid input stream: more data is expected!");
				blockIndex = 0;
	    		//signal
				if(blockSize==0) return endCode;
			}
			blockIndex++;
			bitBuffer = block[blockIndex]&255;
			remainingBits = (bitBuffer << bitCount);
			encodedCode += remainingBits;
			bitCount+=8;
		}
		bitCount-=codeSize;
		// CODE_MASKS[n - 1] is (1 << n) - 1, which drops the bits above the code width.
		return encodedCode&codeMask;

	}

	/**
     * Initializes the decoder for frame data
	 * @param input the input stream to read the GifFrame data from
	 * @param frame the GifFrame data placeholder 
	 * @param minCodeSize the initial code size
     * @throws IOException
     */
	public void init(
			UnreadInputStream input,
			GifFrame frame,
			int minCodeSize) throws IOException{
		
		// Only 0..11 is accepted, so codeSize, one more, is at most 12 and stays inside
		// CODE_MASKS.
		if(minCodeSize<0 || minCodeSize>=CODE_MASKS.length)
			throw new IOException("Invalid input stream: unsupported LZW code size!");

		//get the data
		this.in = input;
		this.frame = frame;
		this.interlaced = frame.interlaced;
		
		//frame data reader stuff
	    this.minCodeSize = minCodeSize;
	    this.pass = 1;
	    this.pixelPos = 0;
	    
	    //start adjusting all other
	    //CodeSize depends on MinCodeSize
	    codeSize = this.minCodeSize+1;
	    codeLimit = 1<<codeSize;

		//initial LZW values
		clearCode = 1<<this.minCodeSize;
		endCode = clearCode+ 1; 
		// With minCodeSize 8, clearCode is 256, endCode 257 and the first dictionary entry 258.
		// Codes start 9 bits wide with codeLimit 512.
		firstCode = nextCode = endCode + 1;

	    //no bits cached
	    bitBuffer = -1;
	    bitCount = 0; 
	    blockSize = 0;
	    blockIndex = 0;
	    codeMask = CODE_MASKS[codeSize-1];
		
	    //LZW buffers
		pixelStack = new int[4096];
		prefixCodes = new int[4096];
		suffixCodes = new int[4096];
		block = new byte[256];
		
		frameWidth = frame.width;
		frameHeight = frame.height;
		
		// Decoding runs at once and fills frame.pixels before init returns.
		decodePixels();
		
	}

	
	void decodePixels() throws IOException{
		int pixelIndex = 0;
		int currentCode, stackPointer, oldCode = 0, finChar = 0, inCode; 
		byte[] row = new byte[frameWidth];

		//while prefix is not the terminal code
		while((currentCode = readCode())!= endCode){

			//step 1: ClearCode resets the table
			//-------------------------------
			if (currentCode == clearCode) {
				
				//new clear code
				codeSize = this.minCodeSize+1;
				codeMask = CODE_MASKS[codeSize-1];
				nextCode = firstCode;
				codeLimit = 1<<codeSize;

				//check next code but ignore ClearCodes
				do{ 
					// The first code after a clear is a root pixel. It is written directly,
					// without adding an entry.
					currentCode = readCode();
				}while(currentCode == clearCode);

				//an EndCode right after the ClearCodes is skipped
				if (currentCode == endCode) continue;

				//step 2: no ClearCodes,  END_OF_INFORMATION yet
				//----------------------	------------------

				row[pixelIndex++] = (byte)currentCode;
							
				if(pixelIndex==frameWidth){
					if(pixelPos<frameHeight)
						System.arraycopy(row, 0, frame.pixels, (pixelPos*frameWidth), row.length);
					// Interlaced rows go 0, 8, 16..., then 4, 12..., then 2, 6..., then 1, 3,
					// 5...; a pass with no rows in a short frame is skipped. A position past the
					// height after pass 4 wraps to row 0.
					if(interlaced){
						//adjust y depending on the pass number
						if(pass==1)			pixelPos+=8;
						else if(pass==2) 	pixelPos+=8;
						else if(pass==3)	pixelPos+=4;
						else if(pass==4) 	pixelPos+=2;
						while(pixelPos>=frameHeight && pass<5){ pass++;
							if(pass==2) 		pixelPos = 4;
							else if(pass==3) 	pixelPos = 2;
							else if(pass==4) 	pixelPos = 1;
							else if(pass==5) 	pixelPos = 0;
						}
						if(pixelPos>=frameHeight) pixelPos = 0;
					}else pixelPos++;
					pixelIndex = 0;
				}
				
				oldCode = finChar = currentCode;

				continue;
			}


			//step 3: decode the code into the pixel stack
			//--------------------------------------

			//
			if(currentCode>=nextCode){
				//KwKwK procedure
				inCode = oldCode;
				// A code not yet in the table decodes as the previous string plus its own first
				// pixel. That pixel is pushed first so it comes out last.
				pixelStack[0] = finChar;
				stackPointer = 1;
			}else{
				//this code is already in table
				inCode = currentCode;
				stackPointer = 0;
			}

			//unpack the first and next codes
			//-------------------------------

			while(inCode>=firstCode){
				// prefixCodes[c] holds the last pixel of entry c and suffixCodes[c] the code it
				// extends. Walking back pushes pixels in reverse until a root below firstCode is
				// reached. This guard stops chains longer than the stack.
				if(stackPointer>=pixelStack.length-1)
					throw new IOException("Invalid input stream: corrupted LZW code chain!");
				//unravel the prefixCodes to next table 
				pixelStack[stackPointer++] = prefixCodes[inCode]; 
				inCode = suffixCodes[inCode];
			}
			//put the first char of the string to the stack
			pixelStack[stackPointer++] = inCode; 

			//remember the first char of this string
			finChar = inCode; 

			//Add a new string to the table,
			//but only if space is still available
			if(nextCode<codeLimit){
				// The new entry is the previous string plus the first pixel of this one.
				prefixCodes[nextCode] = finChar;
				suffixCodes[nextCode] = oldCode;
				nextCode++;
			}

			//Bump up the code size,
			//but only if it isn't size which be 12
			if(nextCode>=codeLimit && codeSize<12){				
				// The mask for the next width is taken before codeSize grows. At 12 bits codeLimit
				// stays 4096, and no entries are added until a clear code.
				codeMask = CODE_MASKS[codeSize];
				codeSize++;
				codeLimit<<=1;
			}

			//fill the row with stack
			while(stackPointer>0){
				// Popping restores the string in forward order.
				row[pixelIndex++] = (byte)pixelStack[--stackPointer];
				
				if(pixelIndex==frameWidth){
					// Rows at or past frameHeight are decoded but not stored.
					if(pixelPos<frameHeight)
						System.arraycopy(row, 0, frame.pixels, (pixelPos*frameWidth), row.length);
					if(interlaced){
						//adjust y depending on the pass number
						if(pass==1)			pixelPos+=8;
						else if(pass==2) 	pixelPos+=8;
						else if(pass==3)	pixelPos+=4;
						else if(pass==4) 	pixelPos+=2;
						while(pixelPos>=frameHeight && pass<5){ pass++;
							if(pass==2) 		pixelPos = 4;
							else if(pass==3) 	pixelPos = 2;
							else if(pass==4) 	pixelPos = 1;
							else if(pass==5) 	pixelPos = 0;
						}
						if(pixelPos>=frameHeight) pixelPos = 0;
					}else pixelPos++;
					
					pixelIndex = 0;
				}
			} 
			
			oldCode = currentCode;
		
		}

		// A last partial row is written when the data ends mid-row.
		if(pixelIndex!=0 && pixelPos<frameHeight){ //something left to draw
			System.arraycopy(row, 0, frame.pixels, (pixelPos*frameWidth), row.length);
			if(interlaced){
				//adjust y depending on the pass number
				if(pass==1)			pixelPos+=8;
				else if(pass==2) 	pixelPos+=8;
				else if(pass==3)	pixelPos+=4;
				else if(pass==4) 	pixelPos+=2;
				while(pixelPos>=frameHeight && pass<5){ pass++;
					if(pass==2) 		pixelPos = 4;
					else if(pass==3) 	pixelPos = 2;
					else if(pass==4) 	pixelPos = 1;
					else if(pass==5) 	pixelPos = 0;
				}
				if(pixelPos>=frameHeight) pixelPos = 0;
			}else pixelPos++;
		}
		
		
	}
	

}
