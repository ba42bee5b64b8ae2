package com.ixlevia.photostudio.visual.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.listeners.EditorCallback;
import com.ixlevia.photostudio.listeners.IndexListener;
import com.ixlevia.photostudio.listeners.IntPairListener;
import com.ixlevia.photostudio.listeners.ProgressListener;
import com.ixlevia.photostudio.listeners.ScrollBarCallback;
import com.ixlevia.photostudio.listeners.ScrollBarListener;
import com.ixlevia.photostudio.listeners.ScrollBarObserver;
import com.ixlevia.photostudio.listeners.VoidListener;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.data.TextPath;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.GradientTextureCache;
import com.ixlevia.photostudio.utils.RecyclerViewHelper;
import com.ixlevia.photostudio.utils.KeyboardVisibilityListener;
import com.ixlevia.photostudio.utils.BubbleIconLoader;
import com.ixlevia.photostudio.utils.TextPathPreviewLoader;
import com.ixlevia.photostudio.utils.TextCookieStorage;
import com.ixlevia.photostudio.utils.TextureMiniLoader;
import com.ixlevia.photostudio.visual.adapters.FontAdapter;
import com.ixlevia.photostudio.visual.adapters.GradientListAdapter;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.visual.components.ColorPickerMagnifier;
import com.ixlevia.photostudio.visual.components.ColorPickerView;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.FileChooserDialog;
import com.ixlevia.photostudio.visual.components.GridPainter;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.MultiTextEditorView;
import com.ixlevia.photostudio.visual.components.ReadyTextDialogFragment;
import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudio.visual.components.TextEditorComponent;
import com.ixlevia.photostudio.visual.components.TextStylesFragment;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class TextEditorActivity extends BaseActivity
        implements View.OnClickListener, View.OnKeyListener, IntPairListener, ScrollBarListener, ScrollBarCallback, VoidListener, IndexListener, ProgressListener, ScrollBarObserver,
        EditorCallback, CustomEditText.OnBackPressedListener, HelpView.StepListener, MultiTextEditorView.OnTextSelectionChangeListener, ColorPickerMagnifier.MagnifierListener,
        FileChooserDialog.FileSelectListener, RecyclerItemLongClickListener, ColorPickerView.PaletteViewListener,
        ReadyTextDialogFragment.TextSelectionListener, TextStylesFragment.OnTextStyleListener {

    protected int bubbleOpacity;
    protected int listPadding;
    protected int itemSize;
    protected int[] screenSize;
    protected boolean gradientPanelActive;
    protected boolean colorPanelActive;
    protected boolean hasGlow;
    protected boolean isBorderMode;
    protected boolean isOpenedFromAnotherApp;
    protected int downloadedPackId;
    protected int shadowAlpha;
    protected float borderWidth;
    protected float savedShadowOffsetY;
    protected int fontPackId;
    protected int backgroundAlphaValue;
    protected RecyclerView fontRecyclerView;
    protected RecyclerView menuRecyclerView;
    protected CustomEditText textInputField;
    protected View toolbarView;
    protected ScrollBarContainer scrollBarContainer;
    protected DrawFigureBgHelper.DrawType drawType;
    protected boolean isBubbleBorderEnabled;
    protected boolean isBackgroundPicked;
    protected boolean isBorderEnabled;
    protected boolean isBubbleMode;
    protected boolean isAlignButtonLocked;
    protected boolean isBorderBackgroundPicked;
    protected boolean hasVerticalAlign;
    protected MultiTextEditorView multiTextEditor;
    protected ImageView categoryIcon;
    protected LinearLayout borderMenuLayout;
    protected LinearLayout glowBar;
    private boolean isFitToScreenApplied;
    protected MiniatureAdapter shapeAdapter;
    protected GradientListAdapter fontAdapter;
    protected Parcelable layoutManagerState;
    protected KeyboardVisibilityListener cookieHelper;
    protected String anotherAppPackageName;
    private boolean isMaskMode;
    protected int fillColor;
    protected int backgroundColor;
    protected int bubbleColor;
    protected int bubbleBorderColor;
    protected int borderStyle;
    protected int savedMenuCategory;
    protected int gradientId = -1;
    protected int backgroundBitmapId = -1;
    protected int bubbleId = -1;
    protected int bubbleBorderId = -1;
    protected int fillAlpha = 255;
    protected int gradientAlpha = 255;
    protected int bubbleGlowAlpha = 255;
    protected int borderAlpha2 = 255;
    protected int substrateOpacity = 100;
    protected int borderSize = 50;
    protected int borderTransparency = 50;
    protected int defaultShadowOffset = 50;
    protected int savedFillTextureId = -1;
    protected int curveIndex = -1;
    protected int closedPathIndex = -1;
    protected int alignmentValue = 0;
    protected Vector<CustomFont> customFonts = new Vector<>();
    protected int editorMode = 0;
    protected int activeMenu = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Shared loaders are released before super.onDestroy so their cached previews do not
        // outlive the activity.
        TextPathPreviewLoader.getInstance().release();
        BubbleIconLoader.getInstance().release();
        TextureMiniLoader.getInstance().release();
        hideKeyboard();
        cookieHelper.removeLayoutListener();

        super.onDestroy();
        // Cleared after super so the static reference does not keep this destroyed activity's grid
        // painter alive.
        GridPainter.activeInstance = null;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back is left unconsumed here so onKeyDown can route it to onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) return false;
        // Characters are committed on key release, so one press appends once rather than on both
        // down and up.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    multiTextEditor.appendSelectedText("\n");
                    return true;
                case KeyEvent.KEYCODE_DEL:
                    // Delete is forwarded as an alpha change on the selection rather than a text
                    // removal; keep this mapping if changing key handling.
                    multiTextEditor.setSelectedAlpha(1);
                    return true;
                // Shift alone produces no character, so it is swallowed to avoid appending a zero
                // char from getUnicodeChar.
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                    return true;
                default:
                    // Keys without a printable mapping yield 0 here and still get appended as a
                    // character.
                    char key = (char) event.getUnicodeChar();
                    multiTextEditor.appendSelectedText(String.valueOf(key));
                    return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            multiTextEditor.appendSelectedText(event.getCharacters());
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        hideKeyboard();
        super.onPause();
    }

    @SuppressLint("Override")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the result for request code 117 is handled; an empty result array means the request
        // was interrupted and is ignored.
        if (requestCode == 117 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                showPermissionDialog();
            } else {
                // The image is loaded only when the activity was started with the external
                // edit-text action, since only then is there an image in the intent to read.
                if ("com.ixlevia.photostudio.action.EDIT_TEXT".equals(getIntent().getAction())) {
                    loadImageFromIntent();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideOptionsPanel();
        restoreEditorState();

        // Mode 1 is the typing mode; focus and the keyboard listener are restored only there.
        if (editorMode == 1) {
            textInputField.requestFocus();
            setupKeyboardListener();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("IS_OPENED_FROM_ANOTHER_APP", isOpenedFromAnotherApp);
        outState.putString("ANOTHER_APP_PACKAGE_NAME", anotherAppPackageName);
        outState.putInt("LAST_MAIN_CATEGORY", editorMode);
        outState.putBoolean("IS_TYPING_MODE", multiTextEditor.isSelectedTypeMode());

        // A vertical selection is temporarily unflipped so the saved cookie holds unrotated
        // geometry; the vertical flag is stored separately on the cookie and the flip is restored
        // right after, leaving the live view unchanged.
        boolean isVertical = multiTextEditor.isSelectedFlipped();
        if (isVertical) {
            multiTextEditor.setSelectedFlags(false, false);
        }
        MultiTextCookie multiTextCookie = multiTextEditor.getCookie();
        // Assumes the selected index is valid in the cookie list; with no selection this get would
        // throw.
        TextCookie tc = (TextCookie) multiTextCookie.getTextCookies().get(multiTextEditor.getSelectedIndex());
        tc.setVertical(isVertical);
        if (isVertical) {
            multiTextEditor.setSelectedFlags(true, false);
        }
        outState.putParcelable("TEXT_COOKIE", multiTextCookie);
        outState.putBoolean("IS_MASK_MODE", isMaskMode);
        outState.putBoolean("FIT_TO_SCREEN_APPLIED", isFitToScreenApplied);
    }

    protected void resetEditing() {
        activeMenu = 0;
        multiTextEditor.setSelectedEnabled(false);
        multiTextEditor.setLampVisibility(false);
        multiTextEditor.resetSelectedEditor();
        glowBar.setVisibility(View.GONE);
        setMiniatureVisible(true);
        setBottomBarState(false, 0, 0, 0, false, false);
        showOverlay();
        saveUndoState();
    }

    protected void selectTexture(int packId) {
        // Ids below 100001150 are plain texture packs; ids at or above it are looked up as
        // gradient style packs by their index in the cache.
        if (packId < 100001150) {
            showTextureList(packId);
        } else {
            int position = GradientTextureCache.getInstance().getPackIndex(packId);
            showStyleList(position, packId);
        }
    }

    @Override
    public void onBack(boolean isStyleAllowed) {
        if (TextCookieStorage.getInstance().isEmpty()) {
            showTextMenu(true);
        }
        if (isStyleAllowed) {
            showKeyboard();
            setupKeyboardListener();
        } else {
            enterTextPanelMode();
        }
    }

    protected void clearSelection() {
        curveIndex = -1;
        closedPathIndex = -1;
        hasGlow = false;

        addAlignmentItems();
        multiTextEditor.getTextComponent().setTextPath((TextPath) null);
        setPathMenuVisible(false);
        setBottomBarState(false, 0, 0, 0, false, false);
    }

    protected void showTextureList(int position) {
        isBubbleMode = false;
        // The adapter is built once and reused; later calls only update its listener and
        // selection.
        if (fontAdapter == null) {
            fontAdapter = new GradientListAdapter(this, GradientTextureCache.getInstance().getTexturesDescending(), GradientTextureCache.getInstance().getPackIds(), itemSize);
        }
        fontAdapter.setListener(this);
        fontAdapter.setSelected(position);

        RecyclerViewHelper.resetGridRecyclerViewDefault(menuRecyclerView, listPadding);
        menuRecyclerView.setVisibility(View.VISIBLE);
        menuRecyclerView.setAdapter(fontAdapter);
        // The selection is given as a pack id and translated to an adapter position before
        // scrolling.
        menuRecyclerView.scrollToPosition(fontAdapter.getPosition(position));
    }

    protected void resetLineSpacing() {
        // The slider mirrors the default multiplier of 1.0 converted to progress units, so the bar
        // and the editor stay in sync.
        backgroundAlphaValue = TextEditorComponent.lineSpacingToProgress(1.0f);

        multiTextEditor.setLineSpacingMultiplier(1.0f);
        if (scrollBarContainer != null) {
            scrollBarContainer.setValueByIndex(backgroundAlphaValue);
        }
    }

    protected void setSubstrateItemChecked(int position) {
        shapeAdapter.setSelected(position);

        DrawFigureBgHelper.ShapeType shapeType = DrawFigureBgHelper.shapeTypeAt(position);
        multiTextEditor.setShapeType(shapeType);

        shapeAdapter.notifyDataSetChanged();
        // The shape position is persisted as a string so the next session starts with the same
        // substrate shape.
        ServiceLocator.getResourceLoader().setValue("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE", String.valueOf(position));
    }

    protected void resetLetterSpacing() {
        // Resets to zero spacing and moves the slider to the matching position.
        bubbleOpacity = TextEditorComponent.progressToLetterSpacing(0.0f);
        multiTextEditor.setLetterSpacingMultiplier(0.0f);
        if (scrollBarContainer != null) {
            scrollBarContainer.setValueByIndex(bubbleOpacity);
        }
    }

    /**
     * The previously highlighted icon is switched back to its normal drawable before the new one
     * is looked up and highlighted, so only one category appears pressed.
     */
    protected void selectCategoryIcon(int id) {
        if (categoryIcon != null) {
            if (categoryIcon.getId() == R.id.menu_category_texture) {
                categoryIcon.setImageResource(R.drawable.ic_texture_white);
            } else if (categoryIcon.getId() == R.id.menu_category_color) {
                categoryIcon.setImageResource(R.drawable.lib_ic_color_white);
            } else if (categoryIcon.getId() == R.id.menu_category_gradient) {
                categoryIcon.setImageResource(R.drawable.ic_gradient_white);
            } else if (categoryIcon.getId() == R.id.menu_category_multi_color) {
                categoryIcon.setImageResource(R.drawable.manual_correction_white);
            } else if (categoryIcon.getId() == R.id.menu_category_browse) {
                categoryIcon.setImageResource(R.drawable.lib_ic_browse_white);
            }
        }

        categoryIcon = (ImageView) findViewById(id);
        if (id == R.id.menu_category_texture) {
            categoryIcon.setImageResource(R.drawable.ic_texture_pressed);
        }  else if (id == R.id.menu_category_color) {
            categoryIcon.setImageResource(R.drawable.lib_ic_color_pressed);
        } else if (id == R.id.menu_category_gradient) {
            categoryIcon.setImageResource(R.drawable.gradient_on);
        } else if (id == R.id.menu_category_multi_color) {
            categoryIcon.setImageResource(R.drawable.ic_manual_correction_pressed);
        } else if (id == R.id.menu_category_browse) {
            categoryIcon.setImageResource(R.drawable.lib_ic_browse_pressed);
        }
    }

    /**
     * Maps a 0..100 percent to a 0..255 channel value, for example 50 becomes round(127.5) = 128.
     */
    protected int progressToActualValue(int value) {
        return Math.round(value * 2.55f);
    }

    protected void showShadowPanel() {
        setProgressShown(true);
        glowBar.setVisibility(View.VISIBLE);
        menuRecyclerView.setVisibility(View.GONE);
        findViewById(R.id.menu_shadow_radius).setSelected(true);
        findViewById(R.id.menu_shadow_alpha).setSelected(false);

        // Current shadow values are captured before any default is applied so the panel can be
        // reverted.
        downloadedPackId = multiTextEditor.getShadowRadius();
        shadowAlpha = multiTextEditor.getShadowAlpha();
        borderWidth = multiTextEditor.getTextComponent().getShadowAngle();
        savedShadowOffsetY = multiTextEditor.getTextComponent().getShadowDistance();

        // A radius of -1 means no shadow; 50 is used as a starting value so the slider has
        // something to show.
        if (multiTextEditor.getShadowRadius() == -1) {
            multiTextEditor.setShadowRadius(50);
        }

        setBottomBarState(true, 50, R.id.menu_shadow_radius, multiTextEditor.getShadowRadius(), true, false);
        // Posted so the selection state is restored after the pending layout of the newly shown
        // panel.
        multiTextEditor.post(new Runnable() {
            @Override
            public void run() {
                multiTextEditor.setSelectedEnabled(true);
                multiTextEditor.setLampVisibility(true);

                multiTextEditor.restoreSelectedState();
                multiTextEditor.invalidate();
            }
        });
    }

    /**
     * Inverse of progressToActualValue: 128 becomes round(50.2) = 50, so a round trip can shift by
     * one.
     */
    protected int alphaToPercent(int alpha) {
        return Math.round(alpha / 2.55F);
    }

    protected void applyFillMode() {
        multiTextEditor.refreshSelected();
        multiTextEditor.resetSelectedTransform();
        multiTextEditor.invalidate();
    }

    protected void applyStrokeMode() {
        multiTextEditor.refreshSelected();
        multiTextEditor.updateSelectedBounds();
        multiTextEditor.invalidate();
    }

    public int getAlphaChannel(int color) {
        return Color.alpha(color);
    }

    protected void applyGradientMode() {
        multiTextEditor.clearSelectedText();
    }

    protected void applyTextureMode() {
        multiTextEditor.hideSelectedBorder();
    }

    protected void showFontList(int packId) {
        boolean isDownloadedList;
        Vector<CustomFont> fonts;
        List<Integer> restFonts;

        // For Cyrillic text, fonts listed as excluded are dropped from every list shown.
        if (multiTextEditor.getTextComponent().hasCyrillicText()) {
            restFonts = ServiceLocator.getStartup().getExcludedFontIds();
        } else {
            restFonts = Collections.emptyList();
        }

        // Zero or negative ids are special lists: -17 is favorites, every other such id shows all
        // downloaded fonts.
        if (packId <= 0) {
            if (packId == -17) {
                fonts = ServiceLocator.getStartup().getFavoriteFonts(restFonts);
                isDownloadedList = false;
            } else {
                fonts = ServiceLocator.getStartup().getFonts(0, restFonts);
                isDownloadedList = true;
            }
        } else {
            // The scroll position of the current list is saved before switching into a pack, so
            // returning to the downloaded list restores it.
            layoutManagerState = fontRecyclerView.getLayoutManager().onSaveInstanceState();
            fonts = ServiceLocator.getStartup().getFonts(packId, restFonts);
            isDownloadedList = false;
        }

        FontAdapter adapter = new FontAdapter(this, multiTextEditor.getTextComponent().getPreviewText(), fonts,
                multiTextEditor.getFontId(), isDownloadedList);

        // For the downloaded list, the pack of the currently selected font becomes the active font
        // pack.
        if (packId == 0) {
            fontPackId = adapter.getSelectedAddonId();
        }
        fontRecyclerView.setAdapter(adapter);
        // Pack and favorite lists jump to the selected font; the downloaded list restores the
        // saved scroll once and then drops it.
        if (!isDownloadedList) {
            fontRecyclerView.scrollToPosition(adapter.getSelectedPosition());
        } else if (layoutManagerState != null) {
            fontRecyclerView.getLayoutManager().onRestoreInstanceState(layoutManagerState);
            layoutManagerState = null;
        }
        setFavoriteIcon(ServiceLocator.getStartup().containsPack(adapter.getPackId())
                && ServiceLocator.getStartup().getPack(adapter.getPackId()).isFavorite());
    }

    protected void showBorderMenu() {
        menuRecyclerView.setVisibility(View.GONE);
        borderMenuLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The loop index is stored as the font's list position alongside its id; returns false if no
     * font matches, leaving state untouched.
     */
    protected boolean selectFontById(int fontId) {
        int i = 0;
        for (CustomFont customFont : customFonts) {
            if (customFont.getId() == fontId) {
                ServiceLocator.getResourceLoader().setValue("TEXT_EDITOR_FONT", String.valueOf(i));
                multiTextEditor.setFont(customFont.getTypeface());
                multiTextEditor.setFontId(customFont.getId());
                ServiceLocator.getResourceLoader().setValue("TEXT_EDITOR_FONT_ID", String.valueOf(customFont.getId()));
                fontPackId = customFont.getPackId();
                saveUndoState();

                if (hasVerticalAlign) {
                    applyTextureMode();
                    applyGradientMode();
                }
                return true;
            }
            i++;
        }

        return false;
    }

    protected void showBackgroundSettings() {
        activeMenu = 5;
        isBackgroundPicked = true;
        hideSubstrateOptions();
        updateSubstrateMenu();
        // Categories 6 and up are the substrate ones, so the saved draw type picks which options
        // reopen; otherwise color options are the default.
        if (savedMenuCategory >= 6) {
            showMainOptions();
            switch (drawType) {
                case BLUR:
                    showSubstrateBlurOptions();
                    break;
                case COLOR:
                    showSubstrateColorOptions();
                    break;
                case IMAGE:
                    showSubstrateTextureOptions();
                    break;
                default:
                    break;
            }
        } else {
            showSubstrateColorOptions();
        }
        // The draw state is backed up after the panel is set up, so cancelling returns to what was
        // active on entry.
        backupDrawState();
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void requestStoragePermission(int resultCode) {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, resultCode);
    }
}
