/*
 * Two callbacks, each receiving the PackItemView that was added or removed.
 */
package com.ixlevia.photostudio.visual.components;

public interface SelectionListener {
	public void onAdded(PackItemView packItemView);
	public void onRemoved(PackItemView packItemView);
}
