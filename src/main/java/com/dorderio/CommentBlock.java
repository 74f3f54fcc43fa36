package com.dorderio;

/**
 * Represents the GIF Comment extension block
 * 
 */
class CommentBlock {

	String text = null;

	/**
	 * Creates a new CommentBlock with given text.
	 * @param text A String
	 * @throws IllegalArgumentException if the <code>text</code> is set to <code>null</code> reference
	 */
	CommentBlock(String text){
		if(text == null) throw new IllegalArgumentException("Comment String is null");
		this.text = text;
	}
	
	/**
	 * Builds the comment extension block content as byte array.
	 * @return byte array containing Comment Extension block as byte array
	 */
	byte[] toBytes(){
		
		int textLength = text.length();

		byte[] commentTextBytes = new byte[textLength];
		for (int i=0; i<textLength; i++) {
			// Only the low 8 bits of each char are kept, one byte per char.
			commentTextBytes[i] = (byte)text.charAt(i);
		}
 
		// The size is 2 header bytes, the text, one length byte per sub-block and the zero
		// terminator. 300 chars give 2 + 300 + 1 + 2 = 305 bytes; empty text gives 3.
		byte[] block = new byte[2 + textLength + (textLength/255) + (textLength%255>0?2:1)];
		
		block[0] = (byte)0x21; //the Extension Introducer
		block[1] = (byte)0xFE; //Comment Extension label
		int blockIdx = 2;

		//flush the data into successive sub-blocks
		//data will be preceded with its length, 1 byte limited to 255 max
		int currPos = 0;			
		int commentNum = textLength/255;
		for(int i=0; i<commentNum;i++){
			//length
			block[blockIdx++]=(byte)0xFF;		
			//data
			System.arraycopy(commentTextBytes, currPos, block, blockIdx, 255);
			currPos+=255;
			blockIdx+=255;
		}
		if(textLength%255>0){
			//last sub-block
			block[blockIdx++] = (byte)(textLength%255);
			System.arraycopy(commentTextBytes, currPos, block, blockIdx, (textLength%255));
			blockIdx+=(textLength%255);
		}
		
		//null sub-block to finish the CommentBlock chain of sub-blocks
		block[blockIdx] = (byte)0x00;
		
		return block;
	}

}
