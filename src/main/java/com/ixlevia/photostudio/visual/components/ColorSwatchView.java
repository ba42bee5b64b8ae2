/*
 * Draws every colour in a shared static list as a grid of square cells and turns taps into focus,
 * selection and edit events. The list holds, in order, any vignette presets, the user's custom
 * slots (newest first until the slots wrap) and the built-in defaults. presetCount and
 * customColorCount mark those ranges; the list and the counts are static, so every instance sees
 * the same data. Custom slots are loaded from settings when the class initialises and are written
 * back by addColor and updateSelectedColor, with a border (strip) colour kept alongside each.
 * Drawing, hit-testing and the scroll positions requested by the picker component share the same
 * layout maths.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.listeners.IntListener;
import com.ixlevia.photostudio.listeners.IntPairListener;
import com.ixlevia.photostudio.listeners.VoidListener;
import com.ixlevia.photostudio.utils.ColorPalette;
import com.ixlevia.photostudio.utils.settings.SettingsStore;

import java.util.ArrayList;
import java.util.Random;

public class ColorSwatchView extends View {

    /**
     * Presets that the constructor puts at the front of the shared list when its vignette branch
     * runs.
     */
    public static final int[] vignetteColors = new int[] {
            -13287086, -11520687, -11578264, -9412795, -6055543, -7491936, -12426154,
            -13606295, -14608877, -3393987, -6135710, -6856542, -10524510, -10516831, -10444127, -10509696, -8937121,
            -6185377, -6125216, -6131105, -6135692, -12375997, -5330248, -6379068, -6506559, -6437958, -6372187,
            -5586018, -3949411, -4020323, -3957078, -4481341, -6316348
    };

    /**
     * Built-in colours, appended after the custom slots when the class loads; groupSizes splits
     * them into consecutive groups.
     */
    public static final int[] defaultColors = {
            -13828091, -10485749, -7208939, -4063203, -1048535, -131020, -121511, -43654,
            -32611, -86851, -141859, -13893631, -10551296, -7274496, -4063232, -1048575, -131072, -56026, -44204,
            -98175, -21848, -10540, -13826560, -10414592, -7199744, -3983872, -899840, -43776, -36066, -28848, -86656,
            -21125, -14937, -13824768, -10410239, -7193088, -4041728, -890112, -98048, -21426, -16004, -76119, -71992,
            -135969, -14019584, -10603263, -7450368, -4297471, -1275136, -23040, -84736, -15030, -11396, -7766, -69678,
            -14017535, -10862336, -7838463, -4683776, -1791488, -13824, -11263, -8890, -137351, -4440, -2350, -14277888,
            -11120896, -8161024, -5201664, -2373632, -4095, -69120, -3005, -2184, -1368, -812, -14802431, -12235520,
            -12235520, -9529344, -4996352, -2626816, -2626816, -1707712, -1247883, -853849, -590636, -15326975,
            -13415679, -11504896, -9529600, -9464063, -7815423, -5970687, -4986368, -3871163, -2756232, -1837401,
            -16770048, -16760064, -11504896, -9529344, -7815423, -5970687, -4920832, -3871419, -2821514, -4264023,
            -2165035, -16771072, -16697343, -16747264, -16739328, -16666112, -16663040, -16724919, -13837958, -7543130,
            -3542058, -16771323, -16763372, -16755678, -16747726, -16674752, -16732593, -16729235, -16725876, -13314648,
            -7412536, -3477277, -16772075, -16698313, -16756396, -16683405, -16741488, -16734291, -16730438, -16661304,
            -12921642, -7413020, -3674128, -16772067, -16764090, -16756629, -16683631, -16741963, -16734504, -16665377,
            -16661530, -12725782, -12856597, -7413259, -16706523, -16764331, -16756862, -16749649, -16742696, -16670209,
            -16665858, -16727554, -12791297, -7413251, -3477507, -16775398, -16704704, -16700319, -16761213, -16691292,
            -16752444, -16745266, -12478761, -8932635, -5780499, -2889993, -16710635, -16708301, -16770737, -16767379,
            -16764279, -16761179, -13475659, -10452540, -7691821, -5062175, -2694927, -16448492, -15660492, -14806448,
            -13820050, -13031542, -12176731, -10070091, -7898684, -5923887, -3949088, -2105616, -15989994, -14547148,
            -13234863, -11856020, -10412151, -9230427, -7451211, -5868347, -4286765, -2770974, -1451024, -15400426,
            -13499341, -11597999, -9761427, -8055670, -6349915, -4963659, -3839035, -2715439, -1788190, -926736,
            -14482923, -11664845, -8912559, -6224785, -3668600, -1112666, -642635, -42044, -96811, -85791, -76046,
            -13958897, -10551254, -7405502, -4390822, -1245070, -65398, -55907, -109391, -98105, -86822, -76051,
            -14024694, -10616544, -7405261, -4259770, -1245094, -65426, -55927, -174671, -32840, -152110, -76058, -1,
            -16777216, -14277082, -12566464, -10921639, -9211021, -7566196, -5855578, -4210753, -2500135, -855310,
            -11908534, -10131871, -7897732, -8815487, -6775904, -4805210, -4344406, -4802638, -4342087, -3749950,
            -2764344, -2499108
    };

    // Number of default colors in each group, in the order of defaultColors
    private static final int[] groupSizes = {33, 22, 22, 54, 55, 33, 33, 23};

    /**
     * Shared by every instance. Indices from presetCount up to customColorCount - 1 are the
     * editable custom slots; the defaults follow them.
     */
    public static final ArrayList<Integer> colors = new ArrayList<>();
    /**
     * Holds one border colour per custom slot, indexed without the preset offset. At load time a
     * slot gets an entry only if its saved strip value is present, so this list can be shorter
     * than the custom range.
     */
    private static final ArrayList<Integer> stripColors = new ArrayList<>();
    /**
     * Counts presets plus custom slots, which makes it the end of the editable range; addColor
     * resets it to 0 when it reaches 255.
     */
    private static int customColorCount = 0;

    /**
     * Set once the 255 slots have wrapped; from then on addColor overwrites slots in place instead
     * of inserting.
     */
    private static boolean slotsWrapped;

    /**
     * Number of vignette presets at the front of colors; it stays 0 unless the constructor's
     * vignette branch ran.
     */
    private static int presetCount;
    /**
     * Built once and shared; it is drawn in place of a colour value of 0 (fully transparent).
     */
    private static Bitmap checkerBitmap;

    static {
        // Loads saved slots from slot 0 up, inserting each at the front so the newest slot ends
        // up first in the list, as addColor puts it.
        final SettingsStore prefs = ServiceLocator.getResourceLoader();
        // Reads slot keys 0 to 254, the same 255-slot range that addColor cycles through. A slot
        // value that is empty or "0" counts as unused. A strip value is added only when its own
        // key holds one.
        for (int i = 0; i <= 254; ++i) {
            String value = prefs.getString("DROPPER_SLOT_COLOR_" + i, "0");
            if (!TextUtils.isEmpty(value) && !"0".equals(value)) {
                String stripValue = prefs.getString("DROPPER_SLOT_STRIP_COLOR_" + i, "0");
                if (!TextUtils.isEmpty(stripValue) && !"0".equals(stripValue)) {
                    stripColors.add(0, Integer.parseInt(stripValue));
                }
                colors.add(0, Integer.parseInt(value));
                customColorCount++;
            }
        }
        // Defaults go after all custom slots, so their indices start at customColorCount.
        for (int defaultColor : defaultColors) {
            colors.add(defaultColor);
        }
    }

    private float downX;
    private float downY;
    private int cellSize;
    private int padding;
    private float topOffset;
    private float leftMargin;

    private int itemsPerRow = 6;
    private int lastColor;

    /**
     * focusedIndex is the highlighted cell and clickedIndex the cell tapped once and waiting for a
     * second tap. selectedIndex is the cell confirmed by a second tap or by setSelectedColor, and
     * prevSelected is the selection before that, which toggleSelection can restore. -1 means none.
     */
    private int focusedIndex = -1;
    private int clickedIndex = -1;
    private int selectedIndex = -1;
    private int prevSelected;

    private Paint fillPaint;
    private Paint selectionPaint;
    private Paint bitmapPaint;
    private Drawable editIcon;
    private Paint overlayPaint;

    private int iconSize;
    private VoidListener actionListener;
    private IntListener colorListener;
    private IntPairListener eventListener;
    private ChangeListener changeListener;
    private RelativeLayout parentLayout;
    private boolean selectionLocked;
    private boolean borderPicker;
    private boolean closeOnSameColor;
    private int viewWidth;

    /**
     * Returns the default-colour group that holds packedColor, matched after forcing full alpha.
     * It returns 0 for colour 0, for a colour not in the list, or for one in the preset or custom
     * range. Group bounds are cumulative groupSizes counted from customColorCount: with 2 custom
     * slots, index 40 passes the first bound (35) and falls below the next (57), giving group 1.
     */
    public static int groupOf(final int packedColor) {
        if (packedColor == 0) return 0;

        int index = colors.indexOf(packedColor | 0xFF000000);
        if (index == -1 || index < customColorCount) return 0;

        int prev;
        if (customColorCount > 0) {
            prev = customColorCount;
        } else {
            prev = 0;
        }
        for (int i = 0; i < groupSizes.length; i++) {
            prev += groupSizes[i];
            if (index < prev) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Draws random entries from the shared list until one differs from currentColor and lies more
     * than 1000 away, as a signed int, from wrapThreshold. The generator is seeded with the
     * current time. With a threshold of 0, entries from -1000 to 1000 are rejected.
     */
    public static int pickRandomColor(final int currentColor, final int wrapThreshold) {
        Random random = new Random(System.currentTimeMillis());
        int newColor;
        do {
            do {
                newColor = colors.get(random.nextInt(colors.size()));
            } while (currentColor == newColor);
        } while (wrapThreshold <= newColor + 1000 && wrapThreshold >= newColor - 1000);
        return newColor;
    }

    /**
     * Passes callerTag as the colour to avoid, with a threshold of 0.
     */
    public static int randomColor(final int callerTag) {
        return pickRandomColor(callerTag, 0);
    }

    public static boolean containsColor(int color) {
        return colors.contains(color);
    }

    /**
     * Geometry depends on order: cellSize must be set before itemsPerRow, and itemsPerRow before
     * leftMargin.
     */
    public ColorSwatchView(final Context context, final int width, final ChangeListener listener) {
        super(context, null);
        changeListener = listener;
        try {
            // When the context's simple class name matches this string, the vignette presets are
            // inserted before all other colours and counted in both presetCount and
            // customColorCount, which shifts every custom and default index. The static list keeps
            // them for later instances as well. Any exception thrown here is swallowed.
            if (context.getClass().getSimpleName().equalsIgnoreCase("com.ixlevia.photostudio.visual.EditorVignetteActivity")) {
                ArrayList<Integer> vignetteColorList = new ArrayList<>();
                for (int c : vignetteColors) {
                    vignetteColorList.add(c);
                }
                colors.addAll(0, vignetteColorList);
                presetCount = vignetteColorList.size();
                customColorCount += presetCount;
            }
        } catch (Exception ignored) { }
        viewWidth = width;

        selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setColor(getResources().getColor(R.color.selection_color));
        // The selection outline is three dp wide.
        selectionPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.one_dp) * 3);

        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlayPaint.setStyle(Paint.Style.FILL);
        // Dims the focused custom cell beneath the edit icon.
        overlayPaint.setAlpha(50);

        lastColor = 0;
        padding = context.getResources().getDimensionPixelSize(R.dimen.color_padding);
        topOffset = context.getResources().getDimensionPixelSize(R.dimen.color_padding);
        iconSize = ServiceLocator.getContext().getResources().getDimensionPixelSize(R.dimen.gradient_item_size);
        // cellSize equals iconSize, so the cellSize / 2 - iconSize / 2 term in the offset methods
        // comes to zero.
        cellSize = iconSize;

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        itemsPerRow = getItemPerRow();
        // The float margin is truncated to whole pixels.
        leftMargin = (int) computeLeftMargin();

        bitmapPaint = new Paint();

        editIcon = context.getResources().getDrawable(R.drawable.ic_edit);

        // The checker is built from the first instance's dimensions and reused by every later
        // instance.
        if (checkerBitmap == null) {
            checkerBitmap = createCheckerBitmap(cellSize - padding);
        }
    }

    private void notifyChanged() {
        if (changeListener != null) {
            changeListener.onSwatchChanged();
        }
    }

    /**
     * Counts each cell with padding on both sides, using integer division: a width of 600, cell 80
     * and padding 10 give 600 / 100 = 6. Cells are then placed at cellSize + padding steps, and
     * computeLeftMargin splits the slack.
     */
    private int getItemPerRow() {
        return viewWidth / (cellSize + padding * 2);
    }

    private void notifyColorSelected(final int newColor) {
        if (colorListener == null)
            return;

        colorListener.onValueChanged(newColor);
    }

    /**
     * Integer division, so index -1 falls in row 0.
     */
    private int getRowOf(final int index) {
        return index / itemsPerRow;
    }

    /**
     * If focus has moved off the selected cell, moves focus and the pending click back to it and
     * returns false. If focus is already there and the earlier selection differs, reverts to that
     * earlier selection, clears the pending click and returns true. Otherwise it changes nothing
     * and returns false. Either change notifies the colour listener and redraws.
     */
    public boolean toggleSelection() {
        if (focusedIndex != selectedIndex) {
            focusedIndex = selectedIndex;
            clickedIndex = selectedIndex;
            notifyColorSelected(colors.get(selectedIndex));
            invalidate();
            return false;
        } else if (prevSelected != selectedIndex) {
            selectedIndex = prevSelected;
            focusedIndex = prevSelected;
            clickedIndex = -1;
            notifyColorSelected(colors.get(prevSelected));
            invalidate();
            return true;
        }
        return false;
    }

    /**
     * Rows are rounded up: 300 colours at 6 per row need 50 rows.
     */
    private int getRowCount() {
        final double count = colors.size();
        final double rowLength = itemsPerRow;
        return (int) Math.ceil(count / rowLength);
    }

    /**
     * Each row takes one cell plus one padding, plus one padding above and one below the grid.
     */
    public int getContentHeight() {
        return getRowCount() * (cellSize + padding) + padding * 2;
    }

    /**
     * Builds a 5 by 5 grid of alternating white and black squares. Square size is cellSize / 5
     * rounded down, so a cellSize of 72 gives 14 px squares and a 70 px bitmap. A row has an odd
     * number of squares, so counting straight on across rows makes each row start on the opposite
     * colour, which gives the checker pattern.
     */
    private static Bitmap createCheckerBitmap(int cellSize) {
        final int gridSize = 5;
        final int border = cellSize / gridSize;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int color1 = 0xFFFFFFFF;
        final int color2 = 0xFF000000;
        final int size = border * gridSize;
        Rect rect = new Rect(0, 0, border, border);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        int iter = 0;
        for (int i = 0; i < gridSize; i++) {
            for (int j = 0; j < gridSize; j++) {
                paint.setColor(iter % 2 == 0 ? color1 : color2);
                canvas.drawRect(rect, paint);
                rect.offset(border, 0);
                iter++;
            }
            // Moves back to column 0 and down one row.
            rect.offset(-size, border);
        }

        return bitmap;
    }

    /**
     * Finds the index of the group's first default colour (the custom count plus the sizes of
     * earlier groups) and returns the top of its row. With no custom slots, group 2 starts at
     * index 55, which at 6 per row is row 9.
     */
    public int getScrollOffsetFor(final int groupIdx) {
        int idx = customColorCount;
        for (int i = 0; i < groupIdx; i++) {
            idx += groupSizes[i];
        }
        return (int) (getRowOf(idx) * (cellSize + padding) + topOffset + cellSize / 2 - iconSize / 2);
    }

    /**
     * Overwrites the focused slot in place and persists it when focus is on a custom slot past the
     * presets; with focus elsewhere (a swatch tapped while the palette was open) no slot changes
     * and the tapped colour stays.
     */
    public void updateSelectedColor(final int newColor, final int stripColor) {
        if (focusedIndex >= presetCount && focusedIndex < customColorCount) {
            colors.set(focusedIndex, newColor);
            // Strip colors carry no preset offset, so the preset count is subtracted here. The
            // newest slot is first, so the preference key counts back from the last slot.
            stripColors.set(focusedIndex - presetCount, stripColor);

            // Worked case: with 4 custom slots, no presets and focus on index 0, slot key 3 is
            // rewritten.
            ServiceLocator.getResourceLoader().putLong("DROPPER_SLOT_COLOR_" + (customColorCount - 1 - focusedIndex), newColor);
            ServiceLocator.getResourceLoader().putLong("DROPPER_SLOT_STRIP_COLOR_" + (customColorCount - 1 - focusedIndex), stripColor);
            notifyColorSelected(newColor);
            changeListener.onSwatchChanged();
            invalidate();
        }
    }

    public float computeLeftMargin() {
        // Centres the row of cells: a 600 px width with 6 cells of 80 + 10 gives (600 - 540) / 2 =
        // 30. The division is on ints, and the result is then widened to float.
        return (viewWidth - (cellSize + padding) * itemsPerRow) / 2;
    }

    public int getCurrentFocusPos() {
        // Top of the focused cell's row in view coordinates, as used for scrolling.
        return (int) (getRowOf(focusedIndex) * (cellSize + padding) + topOffset + cellSize / 2 - iconSize / 2);
    }

    /**
     * Walks the cells in the same order and steps as onDraw and stops at the first cell that
     * strictly contains the point. Points in the gaps or on an edge match nothing and leave all
     * state unchanged.
     */
    private void onItemTapped(final float x, final float y) {
        float i = leftMargin;
        float j = topOffset;
        int locatedIndex = -1;
        int availableItems = 0;
        boolean found = false;

        int idx = 0;
        while (idx < colors.size()) {
            ++availableItems;
            if ((i < x) && (x < i + cellSize) && (j < y) && (y < cellSize + j)) {
                locatedIndex = idx;
                found = true;
                break;
            }
            i += cellSize + padding;
            if (availableItems == itemsPerRow) {
                j += cellSize + padding;
                i = leftMargin;
                availableItems = 0;
            }
            ++idx;
        }

        if (found) {
            focusedIndex = locatedIndex;
            // A first tap on a cell marks it pending and reports its colour; a second tap on the
            // pending cell confirms it as the selection.
            if (focusedIndex != clickedIndex) {
                clickedIndex = locatedIndex;
                notifyColorSelected(colors.get(locatedIndex));
            } else {
                prevSelected = selectedIndex;
                selectedIndex = locatedIndex;
                // A second tap on a custom color opens it for editing
                if (locatedIndex < customColorCount && locatedIndex >= presetCount) {
                    int stripColor = 0;
                    // Custom slots loaded without a strip value have none, so 0 is passed for
                    // them.
                    if (locatedIndex >= presetCount && locatedIndex < stripColors.size() + presetCount) {
                        stripColor = stripColors.get(locatedIndex - presetCount);
                    }
                    if (eventListener != null) {
                        eventListener.onPairChanged(colors.get(locatedIndex), stripColor);
                    }
                } else if (actionListener != null) {
                    actionListener.onTriggered();
                }
            }
            invalidate();
        }
    }

    public void setFocusedElement(final int focusedIndex) {
        this.focusedIndex = focusedIndex;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Same grid walk as onItemTapped: it starts at leftMargin and topOffset, steps by cellSize
        // + padding, and begins a new row after itemsPerRow cells.
        float x = leftMargin;
        float y = topOffset;
        int count = 0;

        // Translucent white (alpha 195), used for cell rims and for the outline around transparent
        // cells.
        bitmapPaint.setARGB(195, 255, 255, 255);

        for (int i = 0; i < colors.size(); i++) {
            final int color = colors.get(i);
            ++count;
            // A colour of 0 is drawn as the checker pattern with a white outline instead of a
            // fill.
            if (color == 0) {
                canvas.drawBitmap(checkerBitmap, x + padding, y + padding, bitmapPaint);
                Paint.Style style = bitmapPaint.getStyle();
                bitmapPaint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(x + padding / 2, y + padding / 2, x + cellSize - padding / 2, y + cellSize - padding / 2, bitmapPaint);
                bitmapPaint.setStyle(style);
            } else {
                // Fills the cell, lays the translucent white over everything inside half a
                // padding, then refills inside a full padding, which leaves a pale ring between
                // the two insets.
                fillPaint.setColor(color);
                canvas.drawRect(x, y, x + cellSize, y + cellSize, fillPaint);
                canvas.drawRect(x + padding / 2, y + padding / 2, x + cellSize - padding / 2, y + cellSize - padding / 2, fillPaint);
                canvas.drawRect(x + padding / 2, y + padding / 2, x + cellSize - padding / 2, y + cellSize - padding / 2, bitmapPaint);
                canvas.drawRect(x + padding, y + padding, x + cellSize - padding, y + cellSize - padding, fillPaint);
            }

            if (i == focusedIndex) {
                canvas.drawRect(x + padding, y + padding, x + cellSize - padding, y + cellSize - padding, selectionPaint);
                // A focused editable custom cell is dimmed and shows the edit icon.
                if ((i < customColorCount) && (i >= presetCount)) {
                    canvas.drawRect(x + padding, y + padding, x + cellSize - padding, y + cellSize - padding, overlayPaint);
                    editIcon.setBounds((int) (x + padding), (int) (y + padding), (int) (x + cellSize - padding), (int) (y + cellSize - padding));
                    editIcon.draw(canvas);
                }
            }

            x += cellSize + padding;
            if (count == itemsPerRow) {
                y += cellSize + padding;
                x = leftMargin;
                count = 0;
            }
        }

        super.onDraw(canvas);
    }

    public int getLastColor() {
        return lastColor;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent me) {
        // A tap is an ACTION_UP within one cell size of the down point on both axes, and the down
        // point, not the up point, is hit-tested. Returning true for every event keeps the view
        // receiving the rest of the gesture, including ACTION_UP.
        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = me.getX();
                downY = me.getY();
                break;
            case MotionEvent.ACTION_UP:
                if ((me.getX() < downX + cellSize) && (me.getX() > downX - cellSize)
                        && (me.getY() < downY + cellSize) && (me.getY() > downY - cellSize)) {
                    onItemTapped(downX, downY);
                }
                break;
        }
        return true;
    }

    public void setLastColor(final int lastColor) {
        this.lastColor = lastColor;
    }

    public void setColorListener(final IntListener listener) {
        colorListener = listener;
    }

    public void setColorViewEventListener(final IntPairListener listener) {
        eventListener = listener;
    }

    public void setOnColorActionListener(VoidListener onColorActionListener) {
        actionListener = onColorActionListener;
    }

    /**
     * With no focus it falls back to lastColor, which is set by setLastColor or by a match in
     * setSelectedColor.
     */
    public int getSelectedColor() {
        if (focusedIndex == -1) {
            return lastColor;
        } else {
            return colors.get(focusedIndex);
        }
    }

    /**
     * First searches the editable range for c exactly, then the whole list from index 0 for c with
     * full alpha. For example, 0x00123456 misses the custom slots but matches a 0xFF123456 entry
     * anywhere. The first hit becomes selected and focused and sets lastColor. With no hit, c is
     * added as a new custom colour, and the focus that addColor picks becomes the selection.
     * Either way, prevSelected and clickedIndex are reset to the new selection, so toggleSelection
     * has nothing to revert to.
     */
    public void setSelectedColor(int c) {
        if (selectionLocked) return;
        int color = 0xFF000000 | c;
        boolean matched = false;

        int i = 0;
        int j = 0;
        while (true) {
            if (i >= customColorCount) {
                // Not among the custom colors: look for the opaque color in the whole list
                while (true) {
                    if (j >= colors.size()) {
                        break;
                    }
                    if (colors.get(j) == color) {
                        lastColor = c;
                        selectedIndex = j;
                        focusedIndex = j;
                        matched = true;
                        break;
                    }
                    j++;
                }
                break;
            }
            if (colors.get(i) == c) {
                lastColor = c;
                selectedIndex = i;
                focusedIndex = i;
                matched = true;
                break;
            }
            i++;
        }

        if (!matched) {
            focusedIndex = -1;
            addColor(c, ColorPalette.findColorByHue(c));
            selectedIndex = focusedIndex;
        }

        prevSelected = selectedIndex;
        clickedIndex = selectedIndex;
    }

    /**
     * An exact match at indices 0 to customColorCount - 1 (presets included) is only focused, and
     * nothing is saved. Otherwise the colour becomes a new custom slot, saved under key
     * customColorCount before the count is incremented. For example, with 3 custom slots and no
     * presets it is inserted at index 0 and saved as slot 3, which the loader later puts first.
     * Both paths notify the colour and change listeners and redraw.
     */
    public void addColor(final int color, final int border) {
        int i = 0;
        while (true) {
            if (i >= customColorCount) {
                i = -1;
                break;
            } else if (colors.get(i) == color) {
                break;
            }
            i++;
        }
        final int matchedIdx = i;

        if (matchedIdx != -1) {
            focusedIndex = matchedIdx;
        } else {
            // After 255 custom colors the slots are reused from the start
            if (customColorCount == 255) {
                customColorCount = 0;
                slotsWrapped = true;
            }
            // After wrapping the list no longer grows: the entry at customColorCount + presetCount
            // and its strip colour are replaced.
            if (slotsWrapped) {
                colors.set(customColorCount + presetCount, color);
                stripColors.set(customColorCount, border);
            } else {
                colors.add(presetCount, color);
                stripColors.add(0, border);
            }
            // Focus and the pending click go to presetCount, the front of the custom range.
            focusedIndex = clickedIndex = presetCount;
            ServiceLocator.getResourceLoader().putLong("DROPPER_SLOT_COLOR_" + customColorCount, color);
            ServiceLocator.getResourceLoader().putLong("DROPPER_SLOT_STRIP_COLOR_" + customColorCount, border);
            customColorCount++;
        }

        notifyColorSelected(color);
        notifyChanged();
        invalidate();
    }

    public void setNeedCloseIfSameColorSelected(boolean value) {
        closeOnSameColor = value;
    }

    /**
     * Implemented by the picker component so it can resize this view when addColor or
     * updateSelectedColor changes the content.
     */
    public interface ChangeListener {
        void onSwatchChanged();
    }

    /**
     * Forgets the pending first tap, so the next tap on that cell counts as a first tap again.
     */
    public void clearPendingIndex() {
        clickedIndex = -1;
    }

    public void setParent(RelativeLayout root) {
        parentLayout = root;
    }

    public IntListener getColorListener() {
        return colorListener;
    }

    public void setBorderPicker(boolean borderPicker) {
        this.borderPicker = borderPicker;
    }
}
