package com.dorderio;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implements an InputStream with the unread feature
 * 
 */
class UnreadInputStream extends InputStream{

	InputStream in;
	
	protected byte[] buffer;

    /**
     * The index of the next buffered byte; the bytes from here to the
     * end of the buffer are unread data. 
     */
    protected int position;

	public UnreadInputStream(InputStream in, int aBufferSize){
		this.in = in;
        if (aBufferSize <= 0) {
            throw new IllegalArgumentException();
        }
        buffer = new byte[aBufferSize];
        // The buffer fills from the end. Bytes from position to buffer.length are pushed back and
        // are read before the wrapped stream.
        position = aBufferSize; // no valid bytes in the buffer yet
    }

    @Override
	public int available() throws IOException{
    	if(buffer==null) throw new IOException();
    	// This counts pushed-back bytes plus what the wrapped stream reports.
    	return buffer.length-position+in.available();
    }

    @Override
	public void close() throws IOException{
    	buffer = null;
    	if(in!=null){
    	 in.close();
    	 in = null;
    	}
    }

    @Override
	public int read() throws IOException{
    	if(buffer==null) throw new IOException();
    	//increment the counter of bytes read
    	if (position<buffer.length) {
    		count++;
    		return buffer[position++] & 0xff;
    	}
    	int b = in.read();
    	if (b != -1)
    		count++;
    	return b;
    }

    @Override
   	public int read(byte[] b, int off, int len) throws IOException{

    	int bytesRead;
    	int bytesCopied = len;
    	int bytesNeeded = len;

    	// The loop runs until len bytes are gathered. It returns len, or -1 if the stream ends
    	// first, even when some bytes were already copied into b. A len of 0 returns 0.
    	while((bytesRead = 
    			readBuffered(b,off,bytesNeeded))!=-1){

    		count+=bytesRead; //increment the counter of bytes read

    		if(bytesRead==bytesNeeded) return bytesCopied;
   			
   			bytesNeeded-=bytesRead;
   			off+=bytesRead;
    	}
    	
    	return -1;
    
    }

	private int readBuffered(byte[] b, int off, int len) throws IOException{
    	if(buffer==null) throw new IOException();
    	int bytesRead = 0;
        if (off < 0 || off > b.length || len < 0 ||
                len > b.length - off) {
            throw new ArrayIndexOutOfBoundsException();
        }
        // These are bytes still pushed back; they are served first.
        int isBuffered = buffer.length - position;
        
        if (isBuffered > 0) {
            if (isBuffered >= len){ //buffer contains enough bytes to read
            	bytesRead = len;    //take only the requested length
            }else{                  //not enough
                bytesRead = isBuffered; //only empty the buffer
            }
            System.arraycopy(buffer, position, b, off, bytesRead);
            off += bytesRead;
            position += bytesRead;
        }
        
        //still available to read? 
        if(bytesRead==len){
        	//the buffer was enough for the block
        	return bytesRead;
        }else{
        	//the buffer was not enough, read the rest from the underlying stream
        	int inputRead = in.read(b, off, len-bytesRead);
            if(inputRead>0){
            	//total in this call
            	bytesRead += inputRead;
            }else if(bytesRead==0){
            	//-1 means no more data
                return inputRead;
            }
        }
        
        return bytesRead;
    }

    /** 
     * The counter of bytes read so far
     */
	int count;
    
    /**
     * Implements a push-back feature to 'unread' data got from parent stream
     * previously.
     * Recently acquired data that should not be consumed at this stage must be made 
     * available for a next read.
     * 
     * @param unreadBytes byte array that contains data kept for unread
     * @throws IOException if the buffer has no room for the data
     */
	public void unread(byte[] unreadBytes) throws IOException{
   		int unreadByteCount = unreadBytes.length;
   		// The call fails, changing nothing, when the room in front of position is too small.
   		if (unreadByteCount > position) throw new IOException();
        // count is lowered so it covers only bytes consumed.
        count-=unreadByteCount;
   		position-= unreadByteCount;
        // Bytes are placed just before position, so the latest unread comes back first, each array
        // in its own order.
        System.arraycopy(unreadBytes, 0, buffer, position, unreadByteCount);
    }
    
    
    
}
