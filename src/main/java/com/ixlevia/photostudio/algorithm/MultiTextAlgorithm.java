/*
 * Draws several text items onto one pixel array in list order, using one TextCookieRenderer per
 * cookie. Each renderer's callback starts the next renderer on the pixels it produced, and only
 * the callback for the last cookie reports to the outer listener.
 */
package com.ixlevia.photostudio.algorithm;

import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.TextCookie;

public class MultiTextAlgorithm extends AlgorithmTask {
	private MultiTextCookie cookies;
	
	public MultiTextAlgorithm(int[] pixels, ResultListener listener, int width, int height, MultiTextCookie cookies) {
		super(pixels, listener, width, height);
		this.cookies = cookies;
	}

	@Override
	public void run() {
		// At least one cookie is required, because get(0) throws on an empty list.
		TextChainCallback cb = new TextChainCallback(cookies, 0, listener);
		TextCookie cookie = cookies.getTextCookies().get(0);
		TextCookieRenderer renderer = new TextCookieRenderer(pixels, cb, width, height, cookie);
		renderer.run();
	}
	
	/**
	 * Holds the index of the cookie just rendered. An error at any step goes straight to the outer
	 * listener and no later cookie is drawn.
	 */
	static class TextChainCallback implements ResultListener {
		private final MultiTextCookie cookies;
		private final int index;
		private final ResultListener listener;
		
		TextChainCallback(MultiTextCookie cookies, int index, ResultListener listener) {
			this.cookies = cookies;
			this.index = index;
			this.listener = listener;
		}

		@Override
		public void onError(Throwable t) {
			if (listener != null) {
				listener.onError(t);
			}
		}

		@Override
		public void onResult(final int[] pixels, final int width, final int height) {
			// Later cookies are drawn on the output of earlier ones, with the width and height
			// that step reported.
			if (index == cookies.getTextCookies().size() - 1) {
				if (listener != null) {
					listener.onResult(pixels, width, height);
				}
			} else {
				final TextChainCallback cb = new TextChainCallback(cookies, index + 1, listener);
				final TextCookie cookie = cookies.getTextCookies().get(index + 1);
				final TextCookieRenderer renderer = new TextCookieRenderer(pixels, cb, width, height, cookie);
				renderer.run();
			}
		}
		
	}
}
