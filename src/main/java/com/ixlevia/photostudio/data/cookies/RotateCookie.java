/*
 * Keeps a vector of integer rotation operations and an auto-rotate flag. getOperations hands back
 * the same vector passed to the constructor, not a copy.
 */
package com.ixlevia.photostudio.data.cookies;

import java.io.Serializable;
import java.util.Vector;

public class RotateCookie implements Serializable {
	private static final long serialVersionUID = -7735842630725701660L;
	private Vector<Integer> operations;
	private boolean isAutoRotate;

	public RotateCookie(Vector<Integer> operations, boolean autoRotate) {
		this.operations = operations;
		isAutoRotate = autoRotate;
	}

	public Vector<Integer> getOperations() {
		return operations;
	}
}
