package com.dorderio;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

class FrameRenderer {

	/**
	 * The alpha bits are zero, so this is fully transparent white, and backgroundRgb is
	 * 0x00FFFFFF.
	 */
	static final Color transparentWhite = new Color(0xFFFFFF, true);
	static final int backgroundRgb = transparentWhite.getRGB();
	
	private GifImage gif = null;
	
	int
    frameIndex = 0;
	
	boolean 
	started = false;
	
	private BufferedImage
	canvas = null,
	savedCanvas = null;
	
	private Graphics2D
    canvasGraphics = null,
    savedGraphics = null;

    
    
    /**
     * Creates new FrameRenderer
     */
    FrameRenderer(GifImage gif) {
    	this.gif = gif;
    }
    
    
    
	/**
	 * Renders the next animation frame.
	 * 
	 * A call to this method involves rendering current frame to buffer of the size of the whole animation
	 * area.
	 * @return the rendered frame, or null for an unsupported disposal method
	 */
	BufferedImage renderNextFrame(){
		
		if(!started){
		    canvas = new BufferedImage(
		    		gif.getScreenWidth(), 
		    		gif.getScreenHeight(), 
		    		BufferedImage.TYPE_INT_ARGB
		    );
		    //start with a fully transparent white background
		    canvasGraphics = canvas.createGraphics();
		    canvasGraphics.setBackground(FrameRenderer.transparentWhite);
		    canvasGraphics.clearRect(0, 0, gif.getScreenWidth(), gif.getScreenHeight());
			started = true;
		}

		GifFrame frame = gif.getFrame(frameIndex);
		Point p = frame.computePosition(gif.getScreenWidth(), gif.getScreenHeight());
		// This stays null for disposal methods other than 0 to 3; frameIndex still advances.
		BufferedImage output = null;
		
		// The returned image is the live canvas, so drawing later frames changes it too.
		if(frame.disposalMethod == 0 ||
		   frame.disposalMethod == 1){
			//in both cases drawing the image to the canvas will keep it
			//it will be painted atop current canvas contents 
			canvasGraphics.drawImage(frame.getAsBufferedImage(), null, p.x, p.y);

			//this is output
			output = canvas;
			
		} else if(frame.disposalMethod == 3){
			//prepare saved canvas
			if(savedCanvas==null){
			    // canvas itself is left untouched here, so the next frame is drawn over the state
			    // from before this one.
			    savedCanvas = new BufferedImage(
			    		gif.getScreenWidth(), 
			    		gif.getScreenHeight(), 
			    		BufferedImage.TYPE_INT_ARGB
			    );
			    savedGraphics = savedCanvas.createGraphics();
			    //start with a fully transparent white background
			    savedGraphics.setBackground(FrameRenderer.transparentWhite);
			    savedGraphics.clearRect(0, 0, gif.getScreenWidth(), gif.getScreenHeight());
			}
			
			//copy current canvas to savedCanvas
			int[] currentCanvasData = ((DataBufferInt)canvas.getRaster().getDataBuffer()).getData();
			int[] savedCanvasData = ((DataBufferInt)savedCanvas.getRaster().getDataBuffer()).getData();
			// The full copy overwrites every pixel of savedCanvas. Both images have the screen
			// size and TYPE_INT_ARGB, which is backed by DataBufferInt, so the arrays are the same
			// length.
			System.arraycopy(currentCanvasData, 0, savedCanvasData, 0, currentCanvasData.length);
			
			//draw new frame over saved canvas
			savedGraphics.drawImage(frame.getAsBufferedImage(), null, p.x, p.y);
			
			//this is output
			output = savedCanvas;
			
		} else if(frame.disposalMethod == 2){

			//prepare saved canvas
			if(savedCanvas==null){
			    savedCanvas = new BufferedImage(
			    		gif.getScreenWidth(), 
			    		gif.getScreenHeight(), 
			    		BufferedImage.TYPE_INT_ARGB
			    );
			    savedGraphics = savedCanvas.createGraphics();
			}
			
			//copy current canvas to savedCanvas
			int[] currentCanvasData = ((DataBufferInt)canvas.getRaster().getDataBuffer()).getData();
			int[] savedCanvasData = ((DataBufferInt)savedCanvas.getRaster().getDataBuffer()).getData();
			System.arraycopy(currentCanvasData, 0, savedCanvasData, 0, currentCanvasData.length);
			
			//draw the frame on saved canvas for output
			savedGraphics.drawImage(frame.getAsBufferedImage(), null, p.x, p.y);

			//this is output
			output = savedCanvas;
			
			// clear the frame area on the current canvas
			canvasGraphics.setBackground(FrameRenderer.transparentWhite);
			// The frame area is cleared on canvas only after it was drawn into the output, so the
			// output still shows it.
			canvasGraphics.clearRect(p.x, p.y, frame.width, frame.height);

		}
		
		//increment the current animationFrameIndex
		frameIndex++;
		// After the last frame, the renderer resets and drops its GifImage reference.
		if(frameIndex==gif.getNumberOfFrames()) reset();
		
		return output;
		
	}

	void reset(){

		if(started){
			started = false;
			if(canvasGraphics!=null) canvasGraphics.dispose();
		    if(savedGraphics!=null) savedGraphics.dispose();
		}
		
		savedCanvas = null;
		savedGraphics = null;
		canvas = null;
		canvasGraphics = null;
		gif = null;
		
	}
	
}
