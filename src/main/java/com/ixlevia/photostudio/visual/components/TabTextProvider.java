/*
 * Supplies the tab count and a view for each tab index of a ClipartSwipeyTabs strip.
 */
package com.ixlevia.photostudio.visual.components;

import android.widget.TextView;

public interface TabTextProvider {
    TextView getTabView(int index, ClipartSwipeyTabs tabs);

    int getCount();
}
