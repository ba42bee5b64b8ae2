/*
 * Robolectric tests of TextEditorActivity opened by another app with the EDIT_TEXT action. request
 * sets up fonts, permissions and a 320 by 240 PNG, checks that the manifest routes the action to
 * the editor, and starts it with the file path, a posters package and a JSON array of text
 * cookies. apply clicks apply and returns the result intent, whose PS_EXTRA_COOKIE carries the
 * texts back as JSON. An empty array opens a new text; a non-empty one opens that text for
 * editing.
 */
package com.ixlevia.photostudio.visual.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.visual.ScreensTestSupport;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.FontManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Job 11: another app asks for a text with the EDIT_TEXT action and gets the cookie back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEditorForAnotherAppTest {

    private static TextEditorActivity request(String cookies) throws Exception {
        ScreensTestSupport.settings();
        // The editor reads the built-in fonts, which the Application loads on a thread of its own.
        StickerFixture.waitFor(() -> ServiceLocator.getStartup().getFont(FontManager.defaultCount) != null);
        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted before the editor opens.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // A blank 320 by 240 PNG in the app's files is the picture sent with the request; its size
        // matches bmpWidth and bmpHeight in the editing test's cookie.
        File picture = new File(app.getFilesDir(), "poster.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent request = new Intent("com.ixlevia.photostudio.action.EDIT_TEXT");
        request.putExtra("PS_EXTRA_FILE_PATH", picture.getPath());
        request.putExtra("PS_EXTRA_POSTERS_PACKAGE_NAME", "com.example.posters");
        request.putExtra("PS_EXTRA_COOKIE", cookies);
        // resolveActivity goes through the manifest, so this fails unless TextEditorActivity
        // declares a filter for the action.
        ResolveInfo target = app.getPackageManager().resolveActivity(request, 0);
        assertEquals(TextEditorActivity.class.getName(), target.activityInfo.name);
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, request).setup().get();
        ScreensTestSupport.idle();
        return editor;
    }

    private static Intent apply(TextEditorActivity editor) {
        editor.findViewById(R.id.bottom_bar_apply_button).performClick();
        ScreensTestSupport.idle();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        // The result carries the same action back.
        assertEquals("com.ixlevia.photostudio.action.EDIT_TEXT", result.getAction());
        return result;
    }

    @Test
    public void anotherAppsRequestForANewTextReturnsTheTypedTextAsACookie() throws Exception {
        TextEditorActivity editor = request("[]");
        editor.findViewById(R.id.enter_text).performClick();
        ((EditText) editor.findViewById(R.id.bottom_bar_edit_text)).setText("Sale");
        ScreensTestSupport.idle();
        editor.findViewById(R.id.bottom_bar_forward_button).performClick();
        ScreensTestSupport.idle();

        Intent result = apply(editor);
        // The default is false, so a missing extra also fails.
        assertTrue(result.getBooleanExtra("PS_EXTRA_IS_NEW", false));
        // The returned extra is a JSON array whose first object is the typed text.
        JSONObject cookie = new JSONArray(result.getStringExtra("PS_EXTRA_COOKIE")).getJSONObject(0);
        assertEquals("Sale", cookie.getString("text"));
        // The font travels as a Uri the other app is granted.
        assertEquals("fonts/Montserrat-Medium.ttf", cookie.getString("fontUri"));
    }

    @Test
    public void aTextSentByAnotherAppOpensForEditingAndComesBackAsNotNew() throws Exception {
        // One cookie with text, fontId 1 and the picture's size.
        TextEditorActivity editor = request("[{\"text\":\"Old price\",\"fontId\":1,\"bmpWidth\":320,\"bmpHeight\":240}]");
        assertEquals("Old price", editor.multiTextEditor.getText());
        // Apply on the first menu opens the text panel; apply there finishes.
        editor.findViewById(R.id.bottom_bar_apply_button).performClick();
        ScreensTestSupport.idle();

        Intent result = apply(editor);
        // The default is true, so the flag must be present and false.
        assertEquals(false, result.getBooleanExtra("PS_EXTRA_IS_NEW", true));
        assertEquals("Old price", new JSONArray(result.getStringExtra("PS_EXTRA_COOKIE")).getJSONObject(0).getString("text"));
    }
}
