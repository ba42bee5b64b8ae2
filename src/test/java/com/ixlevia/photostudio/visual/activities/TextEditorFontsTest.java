/*
 * Robolectric test of the font panel of TextEditorActivity. It puts a font file and a text file in
 * external storage, enters a text, picks font 3, marks it a favourite and checks the favourites
 * view. It then imports the font file through the chooser dialog and checks that the new font is
 * selected and stored with its path.
 */
package com.ixlevia.photostudio.visual.activities;

import static org.junit.Assert.*;
import static com.ixlevia.photostudio.visual.activities.TextEditorScreen.click;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.visual.ScreensTestSupport;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.visual.adapters.FontAdapter;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The font panel: picking a font, marking it a favourite and finding it among the favourites,
 * importing a font file through the file chooser.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEditorFontsTest {

    /**
     * The font id of the first text cookie, the one being edited.
     */
    private static int selectedFont(TextEditorActivity editor) {
        return editor.multiTextEditor.getCookie().getTextCookies().get(0).getFontId();
    }

    @Test
    public void fontIsPickedMarkedFavouriteAndImportedFromAFile() throws Exception {
        TextEditorActivity editor = TextEditorScreen.openFromWatermark();
        // Storage must report mounted. Mine.ttf is a real font copied from the app's assets, and
        // notes.txt is a file the chooser must leave out.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        try (InputStream font = ServiceLocator.getContext().getAssets().open("fonts/Roboto-Regular.ttf")) {
            Files.copy(font, new File(storage, "Mine.ttf").toPath());
        }
        new File(storage, "notes.txt").createNewFile();

        click(editor, R.id.enter_text);
        ((EditText) editor.findViewById(R.id.bottom_bar_edit_text)).setText("Fonts");
        click(editor, R.id.bottom_bar_forward_button);
        click(editor, R.id.font);
        RecyclerView fonts = editor.findViewById(R.id.bottom_recycler_view);
        assertTrue(fonts.getAdapter() instanceof FontAdapter);

        // Font views carry the font id.
        assertNotEquals(3, selectedFont(editor));
        fonts.findViewById(3).performClick();
        ScreensTestSupport.idle();
        assertEquals(3, selectedFont(editor));

        // The favourite button marks the selected font 3 in the startup store.
        assertFalse(ServiceLocator.getStartup().getFont(3).isFavorite());
        click(editor, R.id.bottom_bar_favorite_button);
        assertTrue(ServiceLocator.getStartup().getFont(3).isFavorite());
        // The favourites view lists font 3 but not font 4; back returns to the full list with its
        // favourites entry.
        fonts.findViewById(R.id.more_favorite).performClick();
        ScreensTestSupport.idle();
        assertNotNull(fonts.findViewById(3));
        assertNull(fonts.findViewById(4));
        fonts.findViewById(R.id.back_button).performClick();
        ScreensTestSupport.idle();
        assertNotNull(fonts.findViewById(R.id.more_favorite));

        // The add button opens a dialog listing File items; notes.txt must not be among them.
        click(editor, R.id.bottom_bar_add_button);
        ListView files = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            names.add(((File) files.getAdapter().getItem(i)).getName());
        }
        assertFalse(names.contains("notes.txt"));
        shadowOf(files).performItemClick(names.indexOf("Mine.ttf"));
        ScreensTestSupport.idle();

        // The font selected after the import is a CustomFont pointing at the copied file, and the
        // dialog has closed.
        CustomFont imported = ServiceLocator.getStartup().getFont(selectedFont(editor));
        assertEquals(new File(storage, "Mine.ttf").getPath(), imported.getFilePath());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
