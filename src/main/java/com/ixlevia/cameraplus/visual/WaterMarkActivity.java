/*
 * Lets the user pick a watermark from a two-column grid of stored sticker and text templates,
 * choose a random one, or choose none. The choice is recorded in the resource loader under
 * RANDOM_UNIQUE_ID, and TEMPLATE_UNIQUE_ID is removed for "none". Creating or editing a template
 * first resets the shared operations history, then opens the sticker or text editor on a blank
 * placeholder photo from ensureSelectedImage. When an editor returns OK, onActivityResult takes
 * the last recorded operation, turns it into a template cookie, marks it used, and selects it in
 * the grid.
 */
package com.ixlevia.cameraplus.visual;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.data.StickerCookieExt;
import com.ixlevia.cameraplus.data.TemplateCookie;
import com.ixlevia.cameraplus.data.TextCookieExt;
import com.ixlevia.cameraplus.utils.TemplateCookieStore;
import com.ixlevia.cameraplus.utils.TemplateMiniatureCache;
import com.ixlevia.cameraplus.utils.TemplateThumbnailLoader;
import com.ixlevia.cameraplus.visual.adapters.TemplateAdapter;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.Photo;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.data.cookies.StickerOperationCookie;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.PhotoHolder;
import com.ixlevia.photostudio.utils.Utils;
import com.ixlevia.photostudio.visual.activities.EditorStickersActivity;
import com.ixlevia.photostudio.visual.activities.StickerChooserActivity;
import com.ixlevia.photostudio.visual.activities.TextEditorActivity;
import com.ixlevia.photostudio.visual.adapters.decoration.GridSpacingDecoration;
import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

public class WaterMarkActivity extends AppCompatActivity implements View.OnClickListener, RecyclerItemLongClickListener {
    /**
     * Holds the ordered template ids shown in the grid; its selection is cleared whenever one of
     * the two buttons below is chosen.
     */
    private TemplateAdapter adapter;

    /**
     * These two buttons work as a pair with the grid selection: choosing one deselects the other
     * and the grid, and choosing a template deselects both.
     */
    private View doNotUseButton;
    private View randomButton;

    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watermark);

        Utils.changeStatusBarColor(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
            actionBar.setTitle(R.string.set_object);
        }

        final int offsetSpacing = getResources().getDimensionPixelSize(R.dimen.recycler_view_decorator_space);
        // The adapter starts from the store's ordered ids, and positions in click callbacks index
        // the same ordering.
        adapter = new TemplateAdapter(this, TemplateCookieStore.getInstance().getOrderedIds());
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.addItemDecoration(new GridSpacingDecoration(offsetSpacing));
        recyclerView.setAdapter(adapter);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        doNotUseButton = findViewById(R.id.do_not_use_btn);
        randomButton = findViewById(R.id.random_btn);

        // The random flag wins over everything else. Without it, a missing template id means
        // "none". Otherwise neither button starts selected.
        if (ServiceLocator.getResourceLoader().isCachedTrue("RANDOM_UNIQUE_ID")) {
            randomButton.setSelected(true);
        } else if (!ServiceLocator.getResourceLoader().contains("TEMPLATE_UNIQUE_ID")) {
            doNotUseButton.setSelected(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves exactly like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void addSticker() {
        // Clears earlier operations before a new edit so that only the new sticker's result comes
        // back in onActivityResult. The history keeps only its base entry, which getOperations and
        // OPERATION_POSITION count from.
        ServiceLocator.getOperationsManager().resetWithBitmap(null);
        // When ensureSelectedImage fails, no editor opens, but the history has already been reset.
        if (ensureSelectedImage()) {
            Intent intent = new Intent(this, StickerChooserActivity.class);
            intent.putExtra("SHOW_TAGS", false);
            intent.putExtra("HIDE_MULTIPLY_ADD", true);
            intent.putExtra("DISABLE_TRANSFORM", true);
            intent.putExtra("HIDE_FAVORITE", true);
            intent.putExtra("HIDE_CREATE_BUTTON", true);
            // Request 10001 marks a new item; onActivityResult reads its result from the live
            // operations list.
            startActivityForResult(intent, 10001);
        }
    }

    private void editTemplate(int selectedPosition) {
        ServiceLocator.getOperationsManager().resetWithBitmap(null);
        if (ensureSelectedImage()) {
            // The position is resolved against the store's current ordered list, so it must match
            // the order the adapter shows.
            UUID uniqueId = TemplateCookieStore.getInstance().getOrderedIds().get(selectedPosition);
            final TemplateCookie cookie = TemplateCookieStore.getInstance().getCookie(uniqueId);
            // A missing cookie returns silently, with the history already reset and no editor
            // opened.
            if (cookie == null) {
                return;
            }
            if (cookie.getType() == TemplateCookie.Type.STICKER) {
                StickerCookieExt stickerCookie = (StickerCookieExt) cookie;
                // The editor opens with the sticker centred (x and y 0.5), scaled by 2.0 and
                // offset by 0.25; onActivityResult resets these to 1.0 and zero before the result
                // is stored.
                stickerCookie.setDiff(2.0f);
                stickerCookie.setX(0.5f);
                stickerCookie.setY(0.5f);
                stickerCookie.setLeftOffset(0.25f);
                stickerCookie.setTopOffset(0.25f);
                Vector<SvgCookies> v = new Vector<>();
                v.add(stickerCookie);
                // Type 25 is the sticker operation type that onActivityResult checks for; type 18
                // below is the text type.
                Operation operation = new Operation(25, new StickerOperationCookie(v, false));
                ServiceLocator.getOperationsManager().addOperation(operation, null);
                // The copy is taken after the template operation is added, and results of request
                // 10002 are read with getCopiedOperations rather than getOperations.
                ServiceLocator.getOperationsManager().getOperationsCopy(true);

                Intent intent = new Intent(this, EditorStickersActivity.class);
                intent.putExtra("HIDE_MULTIPLY_ADD", true);
                intent.putExtra("DISABLE_TRANSFORM", true);
                intent.putExtra("HIDE_FAVORITE", true);
                // After a reset leaves only the base entry, adding the template makes this size 2,
                // so the editor is given the position just past the template operation.
                intent.putExtra("OPERATION_POSITION", ServiceLocator.getOperationsManager().getOperations().size());
                startActivityForResult(intent, 10002);
            } else if (cookie.getType() == TemplateCookie.Type.TEXT) {
                TextCookieExt textCookie = (TextCookieExt) cookie;
                MultiTextCookie multiTextCookie = new MultiTextCookie(textCookie);
                Operation operation = new Operation(18, multiTextCookie);
                ServiceLocator.getOperationsManager().addOperation(operation, null);
                ServiceLocator.getOperationsManager().getOperationsCopy(true);

                Intent intent = new Intent(this, TextEditorActivity.class);
                // Text editing is switched off when the template's id is already in the store.
                intent.putExtra("DISABLE_TEXT_EDIT", TemplateCookieStore.getInstance().containsId(textCookie.getUniqueId()));
                intent.putExtra("DISABLE_MULTI_TEXT", true);
                intent.putExtra("DISABLE_STYLES_BLUR", true);
                intent.putExtra("FORCE_CENTER_TEXT", true);
                intent.putExtra("DISABLE_TRANSFORM", true);
                intent.putExtra("DRAW_IMAGE_SHADOW", false);
                intent.putExtra("OPERATION_POSITION", ServiceLocator.getOperationsManager().getOperations().size());
                startActivityForResult(intent, 10002);
            }
        }
    }

    private void addText() {
        ServiceLocator.getOperationsManager().resetWithBitmap(null);
        if (ensureSelectedImage()) {
            Intent intent = new Intent(this, TextEditorActivity.class);
            intent.putExtra("DISABLE_MULTI_TEXT", true);
            intent.putExtra("DISABLE_STYLES_BLUR", true);
            intent.putExtra("FORCE_CENTER_TEXT", true);
            intent.putExtra("DISABLE_TRANSFORM", true);
            intent.putExtra("DRAW_IMAGE_SHADOW", false);
            // Uses the same flags as a text template edit but launches as a new item (10001), with
            // no preset operation and no OPERATION_POSITION.
            startActivityForResult(intent, 10001);
        }
    }

    private void removeTemplate(int selectedPosition) {
        List<UUID> updatedIds = TemplateCookieStore.getInstance().getOrderedIds();
        // The id is taken from the ordered list at the clicked position. Its miniature, thumbnail
        // and stored cookie are then dropped, and the adapter gets a fresh copy of the list
        // without it.
        UUID uniqueId = updatedIds.remove(selectedPosition);
        TemplateMiniatureCache.getInstance().removeMiniature(uniqueId);
        TemplateThumbnailLoader.getInstance().removeBitmap(uniqueId);
        TemplateCookieStore.getInstance().deleteCookie(uniqueId);
        adapter.setTemplates(new ArrayList<>(updatedIds));
    }

    /**
     * Makes sure an editable image exists: clears the current one, or creates a blank
     * 200x200 temp image when none is available.
     */
    private boolean ensureSelectedImage() {
        // Any exception, for example while saving the temp file, makes this return false, and
        // every caller then launches nothing.
        try {
            Photo imageToEdit = PhotoHolder.getInstance().getPhoto(false);
            if (imageToEdit != null && imageToEdit.getBitmap() != null && !imageToEdit.getBitmap().isRecycled()) {
                imageToEdit.getBitmap().eraseColor(Color.TRANSPARENT);
            }
            // This is not an else branch: after a successful erase the bitmap is still valid, so
            // the blank image is only created when none was usable.
            if (imageToEdit == null || imageToEdit.getBitmap() == null || imageToEdit.getBitmap().isRecycled()) {
                Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
                PhotoPath path = FileIOTools.save2TempFile(bitmap, null, true);
                // The placeholder's path and URI are stored under SELECTED_PATH and SELECTED_URI
                // before the Photo is built from them.
                ServiceLocator.getResourceLoader().putString("SELECTED_PATH", path.getPath());
                ServiceLocator.getResourceLoader().putString("SELECTED_URI", path.getUri());
                Photo newPhoto = Photo.create(path.getPath(), path.getUri(), getContentResolver());
                PhotoHolder.getInstance().setPhoto(newPhoto);
                PhotoHolder.getInstance().loadSmallCopyPhoto();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.add_sticker_btn:
                addSticker();
                break;
            case R.id.add_text_btn:
                addText();
                break;
            // "Random" only sets the flag to "1" and keeps any stored TEMPLATE_UNIQUE_ID, while
            // "do not use" below removes it and sets the flag to "0".
            case R.id.random_btn:
                doNotUseButton.setSelected(false);
                randomButton.setSelected(true);
                adapter.setSelected((UUID) null);
                ServiceLocator.getResourceLoader().putString("RANDOM_UNIQUE_ID", "1");
                break;
            case R.id.do_not_use_btn:
                doNotUseButton.setSelected(true);
                randomButton.setSelected(false);
                adapter.setSelected((UUID) null);
                ServiceLocator.getResourceLoader().remove("TEMPLATE_UNIQUE_ID");
                ServiceLocator.getResourceLoader().putString("RANDOM_UNIQUE_ID", "0");
                break;
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView.Adapter recyclerAdapter, View v, int position, long id) {
        // Any long click on a grid item turns random off and deselects both buttons before the
        // clicked child view is checked.
        ServiceLocator.getResourceLoader().putString("RANDOM_UNIQUE_ID", "0");
        doNotUseButton.setSelected(false);
        randomButton.setSelected(false);

        // The id argument carries the clicked child view's id; ids other than edit and remove only
        // clear the flags above.
        int viewId = (int) id;
        if (viewId == R.id.edit_btn) {
            editTemplate(position);
        } else if (viewId == R.id.remove_btn) {
            removeTemplate(position);
        }
        // Returns false, so the long click isn't reported as consumed.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        List<Operation> operations;
        // New items (10001) read the live history, and every other request reads the copy taken in
        // editTemplate.
        if (requestCode == 10001) {
            operations = ServiceLocator.getOperationsManager().getOperations();
        } else {
            operations = ServiceLocator.getOperationsManager().getCopiedOperations();
        }

        // The placeholder photo file is deleted and the holder cleared on every result, including
        // a cancelled one.
        FileIOTools.removeFile(this, PhotoHolder.getInstance().getPhoto(false).getFilePath());
        PhotoHolder.getInstance().setPhoto(null);

        // A set PACKAGE_REMOVED flag triggers one grid reload and is then cleared, so the next
        // result doesn't reload again.
        if (ServiceLocator.getResourceLoader().isCachedTrue("PACKAGE_REMOVED")) {
            ServiceLocator.getResourceLoader().putBoolean("PACKAGE_REMOVED", false);

            List<UUID> updatedTemplates = TemplateCookieStore.getInstance().getOrderedIds();
            adapter.setTemplates(updatedTemplates);
        }

        // -1 is Activity.RESULT_OK; a cancelled editor or an empty history stores nothing.
        if (resultCode == -1 && !operations.isEmpty() && (requestCode == 10001 || requestCode == 10002)) {
            // The editor's result is taken to be the most recent operation in the list.
            Operation lastOperation = operations.get(operations.size() - 1);

            TemplateCookie cookie = null;
            if (lastOperation.getType() == 25) {
                Vector<SvgCookies> cookies = ((StickerOperationCookie) lastOperation.getCookie()).getSvgCookies();
                SvgCookies svgCookie = cookies.get(0);
                // Resets the placement set for editing to a neutral one (scale 1.0, position and
                // offsets 0) before the sticker is stored as a template.
                svgCookie.setDiff(1.0f);
                svgCookie.setX(0.0f);
                svgCookie.setY(0.0f);
                svgCookie.setLeftOffset(0.0f);
                svgCookie.setTopOffset(0.0f);
                cookie = new StickerCookieExt(svgCookie);
            } else if (lastOperation.getType() == 18) {
                MultiTextCookie multiTextCookie = (MultiTextCookie) lastOperation.getCookie();
                // Only the first text cookie is kept; multi-text is disabled in the editor
                // launches.
                TextCookie textCookie = multiTextCookie.getTextCookies().get(0);
                cookie = new TextCookieExt(textCookie);
            }


            if (cookie != null) {
                // The saved template is marked used, its cached thumbnail is dropped, and the grid
                // is reloaded with the template selected and scrolled into view.
                TemplateCookieStore.getInstance().markUsed(cookie);
                TemplateThumbnailLoader.getInstance().removeBitmap(cookie.getUniqueId());
                List<UUID> updatedTemplates = TemplateCookieStore.getInstance().getOrderedIds();
                adapter.setTemplates(updatedTemplates);
                adapter.setSelected(cookie.getUniqueId());
                recyclerView.scrollToPosition(adapter.indexOf(cookie.getUniqueId()));

                // Choosing a concrete template turns random off and leaves neither button
                // selected.
                ServiceLocator.getResourceLoader().putString("RANDOM_UNIQUE_ID", "0");
                doNotUseButton.setSelected(false);
                randomButton.setSelected(false);
            }
        }
    }
}
