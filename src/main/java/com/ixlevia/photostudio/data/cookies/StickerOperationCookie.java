/*
 * Bundles a vector of SvgCookies with a flag that marks them as decor. Both accessors return what
 * the constructor received, and the vector is returned by reference.
 */
package com.ixlevia.photostudio.data.cookies;

import java.io.Serializable;
import java.util.Vector;

public class StickerOperationCookie implements Serializable {
	private static final long serialVersionUID = 6544714259740949959L;
	private boolean isDecor;
	private Vector<SvgCookies> v;

	public StickerOperationCookie(Vector<SvgCookies> svgCookies, boolean isDecor) {
		this.isDecor = isDecor;
		this.v = svgCookies;
	}

	public boolean isDecor() {
		return isDecor;
	}

	public Vector<SvgCookies> getSvgCookies() {
		return v;
	}
}
