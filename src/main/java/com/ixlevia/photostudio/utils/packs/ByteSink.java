/*
 * Receives length bytes from data, starting at index begin, as a write callback.
 */
package com.ixlevia.photostudio.utils.packs;

public interface ByteSink {
	void write(byte[] data, int begin, int length);
}
