package com.dorderio;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Extension blocks written into the GIF stream as packed long values.
 * When a value is set, it is packed little-endian into the written bytes.
 */
class GraphicControlExtension {

	int transparentIndex = -1;
	
	/**
	 * Creates the extension without a value set.
	 */
	GraphicControlExtension(){}

	/**
	 * Creates the extension with the given value.
	 * @param transparentIndex the value to write, 0..65535
	 */
	GraphicControlExtension(int transparentIndex){
		setTransparentIndex(transparentIndex);
	}

	//values outside 0..65535 are stored as 0
	void setTransparentIndex(int idx){
		// A negative value such as -1 stores 0, so this never unsets the extension.
		transparentIndex = (idx<0||idx>65535? 0 : idx);
	}

	/** 
	 * Writes this Extension into current output
	 * @param output target for bytes
	 * @throws IOException
	 */
	void write(DataOutput output) throws IOException{
		// -1 remains only after the no-argument constructor. Then 16 bytes are written; otherwise
		// 32.
		if(transparentIndex>-1){
			output.writeLong(2449689153111348035L);
			output.writeLong(4706337692427748097L);
			// writeLong is big-endian, so bits 56..63 and then 48..55 are written first. The index
			// comes out low byte first: 0x1234 writes 0x34, then 0x12.
			output.writeLong(
					0x21fe096769L |								
							(long)(transparentIndex&0xff)<<56 | 
							(long)(transparentIndex>>8&0xff)<<48);
			output.writeLong(7364628274668654592L);			
		}else{
			output.writeLong(2449408885625599082L);
			output.writeLong(7311150136474738688L);
		}
	}
	
}
