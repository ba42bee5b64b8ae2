/*
 * Builds a new array holding the ints 0 to 15 on each call.
 */
package com.ixlevia.photostudio.utils.packs;

public abstract class IndexArrays {

	public static int[] createIndexArray() {
		int[] res = new int[16];
		for (int i = 0; i < res.length; i++) {
			res[i] = i;
		}
		return res;
	}
}
