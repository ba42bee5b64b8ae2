/*
 * Base for pixel jobs that run on their own thread: a subclass's run() works on pixels and reports
 * to listener. start() spawns the thread, cancel() only interrupts it, and clear() drops every
 * reference the task holds.
 */
package com.ixlevia.photostudio.algorithm;

public abstract class AlgorithmTask implements Runnable {
	
	protected ResultListener listener;
	protected int width, height;
	protected int[] pixels;
    protected int[] buffer;
	private Thread thread;

	public AlgorithmTask (int[] pixels, ResultListener listener, int width, int height) {
		this.pixels = pixels;			
		this.listener = listener;
		this.width = width;
		this.height = height;
	}
	
	public void clear() {		
		pixels = null;
		buffer = null;
		listener = null;
		thread = null;
	}
	
	public int[] getPixels() {
		return pixels;
	}
		
	public void start() {
		thread = new Thread(this);
		thread.start();
	}

	public void cancel() {		
		try {
			if (thread != null) {
				thread.interrupt();
			}
		} catch(Exception e) { 
			
		}	
	}		
}
