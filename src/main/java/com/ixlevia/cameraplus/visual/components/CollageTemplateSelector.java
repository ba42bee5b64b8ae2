/*
 * Offers fixed collage layouts for three picture proportions and tracks which layout, and which
 * frame within it, is current. Each static array lists five layouts in the same order: full photo,
 * two in a row, two in a column, a 2x2 grid and three in a row. A template index therefore means
 * the same layout whatever the proportion. The array in use is whatever
 * CollageFragment.PictureFormat.fromSettings() returns, looked up again on each call. The starting
 * index is read from the COLLAGE_TEMPLATE_INDEX preference when the selector is built.
 */
package com.ixlevia.cameraplus.visual.components;

import android.graphics.Rect;

import com.ixlevia.cameraplus.core.CameraApplication;

import java.util.Arrays;

public class CollageTemplateSelector {
	/**
	 * Cells are unit squares, so the 2x2 grid measures 2 x 2. Landscape lists hold the same cells
	 * as the portrait ones in another order, for example reversed for the row layouts.
	 */
	public static final CollageTemplate[] SQUARE_TEMPLATES = { new CollageTemplate(Arrays.asList(new Rect(0, 0, 1, 1))),// full
																														// photo
			new CollageTemplate(Arrays.asList(new Rect(0, 0, 1, 1), new Rect(1, 0, 2, 1)), Arrays.asList(new Rect(1, 0, 2, 1),
					new Rect(0, 0, 1, 1))),// 2 in a row
			new CollageTemplate(Arrays.asList(new Rect(0, 0, 1, 1), new Rect(0, 1, 1, 2))),// 2 in a col
			new CollageTemplate(Arrays.asList(new Rect(0, 0, 1, 1), new Rect(1, 0, 2, 1), new Rect(0, 1, 1, 2), new Rect(1, 1, 2, 2)),
        Arrays.asList(new Rect(1, 0, 2, 1), new Rect(1, 1, 2, 2), new Rect(0, 0, 1, 1), new Rect(0, 1, 1, 2))), // 4
			// grid
			new CollageTemplate(Arrays.asList(new Rect(0, 0, 1, 1), new Rect(1, 0, 2, 1), new Rect(2, 0, 3, 1)),
          Arrays.asList(new Rect(2, 0, 3, 1), new Rect(1, 0, 2, 1), new Rect(0, 0, 1, 1))) };

	/**
	 * Each cell is 3 wide and 4 tall. Two in a row gives a 6 x 4 template, so each frame has a
	 * relative width of 3/6 = 0.5.
	 */
	public static final CollageTemplate[] RATIO_3_4_TEMPLATES = { new CollageTemplate(Arrays.asList(new Rect(0, 0, 3, 4))),// full
																														// photo
			new CollageTemplate(Arrays.asList(new Rect(0, 0, 3, 4), new Rect(3, 0, 6, 4)), Arrays.asList(new Rect(3, 0, 6, 4),
					new Rect(0, 0, 3, 4))),// 2 in a row
			new CollageTemplate(Arrays.asList(new Rect(0, 0, 3, 4), new Rect(0, 4, 3, 8))),// 2 in a col
			new CollageTemplate(Arrays.asList(new Rect(0, 0, 3, 4), new Rect(3, 0, 6, 4), new Rect(0, 4, 3, 8), new Rect(3, 4, 6,
					8)), Arrays.asList(new Rect(3, 0, 6, 4), new Rect(3, 4, 6, 8), new Rect(0, 0, 3, 4), new Rect(0, 4, 3, 8))), // 4 grid
			new CollageTemplate(Arrays.asList(new Rect(0, 0, 3, 4), new Rect(3, 0, 6, 4), new Rect(6, 0, 9, 4)),
          Arrays.asList(new Rect(6, 0, 9, 4), new Rect(3, 0, 6, 4), new Rect(0, 0, 3, 4))) };

	/**
	 * Each cell is 9 wide and 16 tall, so the 2x2 grid spans 18 x 32 and three in a row spans 27 x
	 * 16.
	 */
	public static final CollageTemplate[] RATIO_9_16_TEMPLATES = {
			new CollageTemplate(Arrays.asList(new Rect(0, 0, 9, 16))),// full
			// photo
			new CollageTemplate(Arrays.asList(new Rect(0, 0, 9, 16), new Rect(9, 0, 18, 16)), Arrays.asList(new Rect(9, 0, 18, 16),
					new Rect(0, 0, 9, 16))),// 2 in a row
			new CollageTemplate(Arrays.asList(new Rect(0, 0, 9, 16), new Rect(0, 16, 9, 32))),// 2 in a col
			new CollageTemplate(Arrays.asList(new Rect(0, 0, 9, 16), new Rect(9, 0, 18, 16), new Rect(0, 16, 9, 32), new Rect(9,
					16, 18, 32)), Arrays.asList(new Rect(9, 0, 18, 16), new Rect(9, 16, 18, 32), new Rect(0, 0, 9, 16), new Rect(0,
					16, 9, 32))), // 4 grid
			new CollageTemplate(Arrays.asList(new Rect(0, 0, 9, 16), new Rect(9, 0, 18, 16), new Rect(18, 0, 27, 16)),
          Arrays.asList(new Rect(18, 0, 27, 16), new Rect(9, 0, 18, 16), new Rect(0, 0, 9, 16))) };

	private int templateIndex;
	/**
	 * Index into the current template's frames; reset to 0 whenever the layout changes.
	 */
	private int currentFrame = 0;
	private CollageTemplate currentTemplate;


  /**
   * Indexes at or past the end of the current array fall back to 0, so 7 gives the full-photo
   * layout. A negative index throws ArrayIndexOutOfBoundsException.
   */
  public static CollageTemplate getTemplate(int templateIndex) {
    if (templateIndex >= CollageFragment.PictureFormat.fromSettings().getCollageTemplates().length) {
      templateIndex = 0;
    }
    return CollageFragment.PictureFormat.fromSettings().getCollageTemplates()[templateIndex];
  }


	public CollageTemplateSelector() {
		// The saved index is clamped the same way as in getTemplate, so a value of 5 or more opens
		// the full-photo layout.
		int templateIndex = CameraApplication.getInstance().getPreferences().getIntOrZero("COLLAGE_TEMPLATE_INDEX");
    CollageTemplate[] templates = CollageFragment.PictureFormat.fromSettings().getCollageTemplates();
    if (templateIndex >= templates.length) {
			templateIndex = 0;
		}
    currentTemplate = templates[templateIndex];
		this.templateIndex = templateIndex;
	}

	public CollageTemplate getCurrentTemplate() {
		return currentTemplate;
	}

	/**
	 * Changing the layout resets currentFrame to 0, because an index such as 3 from the 2x2 grid
	 * does not exist in a one-frame layout.
	 */
	public void setTemplate(int templateIndex) {
		if (templateIndex >= getTemplateCount()) {
			templateIndex = 0;
		}
    this.currentTemplate = getTemplate(templateIndex);
		this.templateIndex = templateIndex;
		currentFrame = 0;
	}

	public int getCurrentFrame() {
		return currentFrame;
	}

	/**
	 * The value is stored without any check against the current template's frame count.
	 */
	public void setCurrentFrame(int currentFrame) {
		this.currentFrame = currentFrame;
	}

	public int getTemplateIndex() {
		return templateIndex;
	}

	/**
	 * Read from settings on every call, so the count follows whatever array fromSettings returns
	 * at that moment.
	 */
	public int getTemplateCount() {
    return CollageFragment.PictureFormat.fromSettings().getCollageTemplates().length;
	}

}
