/*
 * Runs one native filter, chosen by algorithmId with parameters attrs, over the pixel array
 * through NDKBridge. The bridge is created on the first run and kept for later runs of the same
 * instance. Success and failure go to the listener. With no listener, a failure is rethrown to the
 * caller, which is how the blur helpers see native errors.
 */
package com.ixlevia.photostudio.algorithm;

import com.ixlevia.photostudio.utils.EffectConstants;

public class NdkAlgorithm extends AlgorithmTask {
	protected int algorithmId;
	protected float[] attrs;
	protected boolean keepOriginal;
	/**
	 * Gates only the start-up logging; errors are still printed whenever EffectConstants.enabled
	 * is set.
	 */
	protected boolean verbose = true; 
	private NDKBridge bridge;
	
	public NdkAlgorithm(int[] pixels, ResultListener listener, int width, int height, int algorithmId, float[] attrs) {
		this(pixels, listener, width, height, algorithmId, attrs, false);
	}
	
	public NdkAlgorithm(int[] pixels, ResultListener listener, int width, int height, int algorithmId, float[] attrs, boolean keepOriginal) {
		super(pixels, listener, width, height);
		this.algorithmId = algorithmId;
		this.attrs = attrs;
		this.keepOriginal = keepOriginal;
	}
	
	@Override
	public void run() {
		try {
			if (EffectConstants.enabled && verbose) {
	    		System.out.println("::::Start NDKAlgorithm, ID: " + algorithmId + " w: " + width + " h: " +  height);
	    		if (attrs == null) {
	    			System.out.println("::::run NDKAlgorithm, attrs is null");
	    		} else {
		    		StringBuffer buf = new StringBuffer();
		    		
		    		for (int i = 0; i < attrs.length; i++) {
		    			buf.append(attrs[i]).append(' ');
		    		}
		    		
		    		System.out.println("::::run NDKAlgorithm, attrs: " + buf.toString());
	    		}
	    	}
			
			// A buffer is allocated here only when none is set; a buffer already present, such as
			// the one BlurAlgorithm.run prepares, is passed on as is.
			if (keepOriginal && buffer == null) {
				buffer = new int[pixels.length];
			}
			
			if (bridge == null) {
				bridge = new NDKBridge();
			}
			
			int ndkResult = bridge.applyFilterWithTiming(pixels, buffer, width, height, algorithmId, attrs, true, keepOriginal);
			
			// the native side reports an out of memory failure with 1
			if (ndkResult == 1) {
				throw new OutOfMemoryError();
			}
			
			// A throw from the listener's onResult is caught below and reported through onError.
			if (listener != null) {
				listener.onResult(pixels, width, height);
			}
		} catch (Throwable e) {
			if (EffectConstants.enabled) {
				System.out.println("::::NDK algorithm error: " + e);
			}
			
			if (listener != null) {
				listener.onError(e);
			} else {
				throw e;
			}
		}
	}
}
