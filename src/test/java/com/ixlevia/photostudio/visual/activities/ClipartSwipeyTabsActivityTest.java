/*
 * Drives ClipartSwipeyTabsActivity with the sticker editor's pick request, command 41 for pack 12,
 * after StickerFixture has started the app and installed that pack. The pager must open on the
 * pack's page rather than on the default stickers. The test then finds that page's sticker grid by
 * its six items and clicks sticker 1124. The activity must finish with RESULT_OK and return the
 * id.
 */
package com.ixlevia.photostudio.visual.activities;

import static com.ixlevia.photostudio.visual.activities.StickerFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.ixlevia.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipartSwipeyTabsActivityTest {
    @Test
    public void aStickerPickedOnAPacksPageIsReturned() throws Exception {
        // Startup must finish before the pack is installed and before the activity is built.
        awaitStartup();
        install(12);
        // The sticker editor's request for a sticker (41) on the pack of its last sticker.
        Intent request = new Intent().putExtra("command", 41).putExtra("packId", 12);
        ClipartSwipeyTabsActivity activity = Robolectric.buildActivity(ClipartSwipeyTabsActivity.class, request).setup().get();
        idle();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // The default stickers, then one page per installed sticker pack.
        assertEquals(2, pager.getAdapter().getCount());
        // Page 0 holds the default stickers, so index 1 is pack 12, the only pack installed here.
        assertEquals(1, pager.getCurrentItem());

        // The pager can hold more than one RecyclerView. The pack's grid is the one whose adapter
        // has six items, and if several match, the last one found is used.
        RecyclerView grid = null;
        for (RecyclerView list : find(pager, RecyclerView.class, new java.util.ArrayList<>()))
            if (list.getAdapter() != null && list.getAdapter().getItemCount() == 6) grid = list;
        // Sticker views carry their sticker id as view id, so 1124 is looked up directly in the
        // grid.
        grid.findViewById(1124).performClick();
        idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1124, shadowOf(activity).getResultIntent().getIntExtra("id", -1));
    }
}
