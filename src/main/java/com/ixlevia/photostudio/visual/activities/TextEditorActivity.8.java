package com.ixlevia.photostudio.visual.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.listeners.IntPairListener;
import com.ixlevia.photostudio.listeners.ScrollBarListener;
import com.ixlevia.photostudio.listeners.ScrollBarCallback;
import com.ixlevia.photostudio.listeners.VoidListener;
import com.ixlevia.photostudio.listeners.IndexListener;
import com.ixlevia.photostudio.listeners.ProgressListener;
import com.ixlevia.photostudio.listeners.ScrollBarObserver;
import com.ixlevia.photostudio.listeners.EditorCallback;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.FontManager;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.PhotoHolder;
import com.ixlevia.photostudio.utils.KeyboardVisibilityListener;
import com.ixlevia.photostudio.utils.TextCookieStorage;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.ColorPickerComponent;
import com.ixlevia.photostudio.visual.components.ColorPickerMagnifier;
import com.ixlevia.photostudio.visual.components.ColorPickerView;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.FileChooserDialog;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.MultiTextEditorView;
import com.ixlevia.photostudio.visual.components.ReadyTextDialogFragment;
import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;
import com.ixlevia.photostudio.visual.components.TextStylesFragment;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;

public class TextEditorActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener, IntPairListener, ScrollBarListener, ScrollBarCallback, VoidListener, IndexListener, ProgressListener, ScrollBarObserver, EditorCallback, CustomEditText.OnBackPressedListener, HelpView.StepListener, MultiTextEditorView.OnTextSelectionChangeListener, ColorPickerMagnifier.MagnifierListener, FileChooserDialog.FileSelectListener, RecyclerItemLongClickListener, ColorPickerView.PaletteViewListener, ReadyTextDialogFragment.TextSelectionListener, TextStylesFragment.OnTextStyleListener {
    protected boolean colorPanelActive;
    protected boolean isOpenedFromAnotherApp;
    protected boolean isCookieListEmpty;
    protected boolean isVerticalTextHelpNeeded;
    protected int glowColor;
    protected RecyclerView menuRecycler;
    protected CustomEditText textInput;
    protected View categoryColorTab;
    protected View glowColorTab;
    protected View glowSizeTab;
    protected View verticalTextTab;
    protected HelpView helpView;
    protected View helpStubView;
    protected View substrateSimpleTab;
    protected View substrateSvgTab;
    protected BottomBar bottomBar;
    protected BottomBar secondaryBottomBar;
    protected DrawFigureBgHelper.DrawType substrateDrawType;
    protected boolean isMultiColorHelpNeeded;
    protected boolean isMirrorHelpNeeded;
    protected boolean gradientSelected;
    protected boolean pathEnabled;
    protected boolean shadowEnabled;
    protected boolean isFontDownloadHidden;
    protected boolean fontIsDefault;
    protected boolean hasMultiLineInput;
    protected boolean multiColorActive;
    protected Parcelable recyclerState;
    protected MultiTextEditorView textEditorView;
    protected ColorPickerComponent colorPickerPanel;
    protected ImageView categoryIcon;
    protected MiniatureAdapter miniatureAdapter;
    protected KeyboardVisibilityListener cookieHelper;
    protected String anotherAppPackageName;
    protected HashMap<Integer, Integer> charColors;
    private boolean isBlankCanvas;
    protected int charColor;
    protected int borderColor;
    protected int substrateColor;
    protected int bubbleColor;
    protected int bubbleBorderColor;
    protected int bubbleGlowColor;
    protected int textureId = -1;
    protected int gradientId = -1;
    protected int borderTextureId = -1;
    protected int borderGradientId = -1;
    protected int substrateTextureId = -1;
    protected int textAlpha = 255;
    protected int borderAlpha = 255;
    protected int fillAlpha = 100;
    protected int textureSize = 100;
    protected int substrateAlpha = 50;
    protected int selectedTemplateId = -1;
    protected Vector<CustomFont> customFonts = new Vector<>();
    protected boolean forwardEnabled = true;
    protected int editorMode = 0;
    protected int categoryState = 0;

    /**
     * Chooses the slider for the current category state and opens it; the numeric states match the
     * categories handled in applyCurrentColor.
     */
    protected void openAlphaMenu() {
        int menuId;
        int value;
        boolean showColorPanel;
        switch (categoryState) {
            // text glow
            case 15:
                menuId = R.id.menu_glow_color;
                // Glow, bubble colour and bubble glow keep alpha in 0..255 inside the view, but
                // the slider works in percent, so each is converted before display.
                value = alphaToPercent(textEditorView.getGlowAlpha());
                showColorPanel = true;
                break;
            // substrate
            case 4:
            case 5:
                menuId = R.id.menu_substrate_alpha;
                // Substrate alpha is already stored in slider units (default 50), so it is passed
                // through unchanged.
                value = substrateAlpha;
                showColorPanel = false;
                break;
            // bubble color
            case 7:
                menuId = R.id.menu_bubble_color;
                value = alphaToPercent(textEditorView.getBubbleColorAlpha());
                showColorPanel = false;
                break;
            // bubble border
            case 8:
                menuId = R.id.menu_border_size;
                // Border size is scaled by 5 to fit the slider, so a size of 4.0 shows as 20 and a
                // size of 10.0 shows as 50.
                value = (int) (textEditorView.getBubbleBorderSize() * 5f);
                showColorPanel = true;
                break;
            // bubble glow
            case 9:
                menuId = R.id.menu_glow_color;
                value = alphaToPercent(textEditorView.getBubbleGlowAlpha());
                showColorPanel = true;
                break;
            default:
                return;
        }
        // Opens the 50-based bottom-bar slider preloaded with the current value for the active
        // category; categories not listed here have no alpha slider, so the method returns without
        // changing the bars.
        showBottomBar(true, 50, menuId, value, showColorPanel, false, true);
    }

    /**
     * Pushes the colour, texture or gradient kept for the current category into the editor view;
     * unknown states only trigger a repaint.
     */
    protected void applyCurrentColor() {
        switch (categoryState) {
            // text fill
            case 2:
                // A texture or gradient overrides the plain colour; when both ids are set the
                // texture wins, and a value of -1 means "not chosen".
                if (textureId != -1 || gradientId != -1) {
                    if (textureId != -1)
                        textEditorView.setTexture(textureId);
                    else
                        textEditorView.setGradientId(gradientId);
                    break;
                }

                // With per-character colours the map is applied first and the base colour
                // afterwards, so characters without an entry still get the current colour and
                // alpha.
                if (charColors != null) {
                    textEditorView.setCharColors(charColors);
                    textEditorView.setCharColor(combineAlphaColor(textAlpha, charColor));
                } else {
                    textEditorView.setTextColor(combineAlphaColor(textAlpha, charColor));
                }
                break;
            // text border
            case 11:
                // The border uses a flat colour only when neither a border texture nor a border
                // gradient is selected; a texture takes precedence over a gradient.
                if (borderTextureId == -1 && borderGradientId == -1)
                    textEditorView.setBorderColor(combineAlphaColor(borderAlpha, borderColor));
                else {
                    if (borderTextureId != -1)
                        textEditorView.setBorderTextureId(borderTextureId);
                    else
                        textEditorView.setBorderGradientId(borderGradientId);
                }
                break;
            // text glow
            case 15:
                textEditorView.setGlowColor(glowColor);
                break;
            // bubble color
            case 7:
                textEditorView.setBubbleColor(bubbleColor);
                break;
            // bubble border
            case 8:
                textEditorView.setBubbleBorderColor(bubbleBorderColor);
                break;
            // bubble glow
            case 9:
                textEditorView.setBubbleGlowColor(bubbleGlowColor);
                break;
            // substrate
            case 5:
                // Blur keeps its own draw type and ignores colour and texture; otherwise a
                // substrate texture id of -1 falls back to a solid colour fill.
                if (substrateDrawType == DrawFigureBgHelper.DrawType.BLUR) {
                    textEditorView.setDrawType(substrateDrawType);
                } else {
                    if (substrateTextureId == -1) {
                        textEditorView.setDrawType(DrawFigureBgHelper.DrawType.COLOR);
                        textEditorView.setBackgroundColor(substrateColor);
                        textEditorView.invalidate();
                    } else {
                        textEditorView.setDrawType(DrawFigureBgHelper.DrawType.IMAGE);
                        textEditorView.setBackgroundBitmapId(substrateTextureId);
                    }
                }
                break;
        }
        // Repaint once at the end so every branch, including those that only change a setter,
        // becomes visible.
        textEditorView.invalidate();
    }

    public void refreshTextPanel() {
        cookieHelper.setEnabled(false);
        colorPickerPanel.setPaletteListener((ColorPickerView.PaletteViewListener) this);
        colorPickerPanel.showSelectedPalette();
    }

    /**
     * Keeps the menu scroll position so it can be restored after the list contents are swapped.
     */
    protected void saveRecyclerState() {
        recyclerState = menuRecycler.getLayoutManager().onSaveInstanceState();
    }

    protected void restoreRecyclerState() {
        if (recyclerState == null) {
            return;
        }

        // The saved state is cleared after use, so a later restore call without a new save does
        // nothing.
        menuRecycler.getLayoutManager().onRestoreInstanceState(recyclerState);
        recyclerState = null;
    }

    /**
     * Resets the primary bar to close, spacer and apply in that order, and hides the secondary bar
     * if it was created.
     */
    protected void clearBottomBars() {
        if (secondaryBottomBar != null) {
            secondaryBottomBar.setVisibility(View.GONE);
        }
        bottomBar.removeAllViews();
        bottomBar.addCloseButton();
        bottomBar.addEmptyLayout();
        bottomBar.addApplyButton();
    }

    @Override
    public void onEditorFinished() {
        // With no stored text styles the text menu is shown before the style list.
        if (TextCookieStorage.getInstance().isEmpty()) {
            showTextMenu(true);
        }

        showTextStyleList();
    }

    @Override
    public void setProgressShown(boolean shown) {

    }

    protected void setupKeyboardListener() {
        // Resize mode lets the layout shrink above the keyboard so the input stays visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        hideTextPresetList();
        textInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first layout pass, so the keyboard is opened
                // only once per call.
                textInput.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                textEditorView.hideSelectedControls();

                // In portrait the colour tab is hidden while typing to leave room for the
                // keyboard.
                if (!ServiceLocator.isLandscape()) {
                    categoryColorTab.setVisibility(View.GONE);
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    textInput.requestFocus();
                    imm.showSoftInput(textInput, InputMethodManager.SHOW_FORCED);
                    // The cursor is placed at the end of the existing text.
                    textInput.setSelection(textInput.length());
                }
            }
        });
    }

    public void hideKeyboard() {
        // only the text input mode has a keyboard to hide
        if (editorMode != 1) {
            return;
        }

        // Switching back to no resize stops the layout jumping once the keyboard closes.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && textInput != null) {
            textInput.clearFocus();
            imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);

            // An editor left with empty text is removed rather than committed; the delete button
            // stays visible only while more than one text view remains.
            if (textEditorView.getTextComponent().getText().isEmpty()) {
                textEditorView.removeLastEditor();
                setDeleteButtonVisible(textEditorView.getTextViewsCount() > 1);
            } else {
                textEditorView.commitSelected();
            }
            categoryColorTab.setVisibility(View.INVISIBLE);
        }
    }

    protected void showExitConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TextEditorActivity.this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.alert_save_changes).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                saveText();
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Declining discards the edits by restoring the template state before finishing as
                // cancelled.
                restoreTemplateState();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        builder.create().show();
    }

    protected void hideOptionsPanel() {
        if (miniatureAdapter == null) return;

        miniatureAdapter.refresh();
    }

    protected void restoreColorSelection() {
        gradientSelected = false;
        if (miniatureAdapter != null) {
            int mode = miniatureAdapter.getMode();
            // Mode 12 shows the category the current texture or gradient belongs to, while mode 2
            // reopens the texture menu with its size slider.
            if (mode == 12) {
                int usedId;
                if (categoryState == 2) {
                    // For text fill the category icon decides whether the gradient id or the
                    // texture id is shown; for the border the gradient wins when set.
                    usedId = (categoryIcon.getId() == R.id.menu_category_gradient) ? gradientId : textureId;
                } else if (categoryState == 11) {
                    usedId = borderGradientId != -1 ? borderGradientId : borderTextureId;
                } else {
                    usedId = substrateTextureId;
                }

                showCategoryForType(usedId);
            } else if (mode == 2) {
                showTextureMenu(textureId);
                showBottomBar(true, 50, R.id.menu_fill_texture, textureSize, false, false, false, true);
            }
        }
    }

    /**
     * Returns false when the saved font id no longer resolves; the saved id is then reset to the
     * default font so later launches do not fail the same way.
     */
    protected boolean loadDefaultFont() {
        refreshFontList();

        int id = ServiceLocator.getResourceLoader().getInt("TEXT_EDITOR_FONT_ID");
        CustomFont customFont = ServiceLocator.getStartup().getFont(id);
        boolean hasIdFont = true;
        if (customFont == null) {
            ServiceLocator.getResourceLoader().setInt("TEXT_EDITOR_FONT_ID", FontManager.DEFAULT_FONT_ID);
            customFont = ServiceLocator.getStartup().getFont(FontManager.DEFAULT_FONT_ID);
            hasIdFont = false;
        }

        // The stored index is taken from the refreshed font list, so it is -1 when the font is not
        // in that list.
        int index = customFonts.indexOf(customFont);
        ServiceLocator.getResourceLoader().setInt("TEXT_EDITOR_FONT", index);

        return hasIdFont;
    }

    protected void showPermissionDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.text_need_set_app_permissions).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                myAppSettings.setData(Uri.parse("package:" + getPackageName()));
                // Opens this app's system settings page so the user can grant permissions; the
                // dialog cannot be cancelled.
                startActivityForResult(myAppSettings, 117);
            }
        }).setCancelable(false).create().show();
    }

    protected void loadImageFromIntent() {
        isOpenedFromAnotherApp = true;
        // Blur substrate is hidden when the editor is opened by another app.
        findViewById(R.id.substrate_fill_blur).setVisibility(View.GONE);
        Intent intent = getIntent();
        String imagePath = intent.getExtras().getString("PS_EXTRA_FILE_PATH");
        ServiceLocator.getResourceLoader().setString("SELECTED_URI", "");
        ServiceLocator.getResourceLoader().setString("SELECTED_PATH", imagePath);

        // Clearing the held photo forces the image at the selected path to be loaded again.
        PhotoHolder.getInstance().setPhoto(null);
        PhotoHolder.getInstance().getPhoto(true);
        showTextStyleList();
        // The posted work runs after layout, once the view has a size to receive the bitmap.
        textEditorView.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = PhotoHolder.getInstance().getPhotoAndRefresh().getBitmap();
                if (bitmap != null) {
                    textEditorView.setBitmap(BitmapCache.cloneBitmap(bitmap));
                    cookieHelper.addListener(textEditorView.getTextComponent());
                }
                textEditorView.getSelectedBounds();

                Intent intent = getIntent();
                anotherAppPackageName = intent.getExtras().getString("PS_EXTRA_POSTERS_PACKAGE_NAME");
                String jsonStringArray = intent.getExtras().getString("PS_EXTRA_COOKIE");
                try {
                    JSONArray jsonArray = new JSONArray(jsonStringArray);
                    // An empty cookie array leaves the default style; otherwise only the first
                    // cookie is applied, with its font index resolved against the local font list.
                    isCookieListEmpty = jsonArray.length() == 0;
                    if (!isCookieListEmpty) {
                        TextCookie[] textCookies = TextCookieStorage.getInstance().getGson().fromJson(jsonStringArray, TextCookie[].class);
                        if (textCookies != null && textCookies.length > 0) {
                            TextCookie textCookie = textCookies[0];
                            int fontId = textCookie.getFontId();
                            CustomFont customFont = ServiceLocator.getStartup().getFont(fontId);
                            int index = customFonts.indexOf(customFont);
                            textCookie.setFontIndex(index);
                            textCookie.setFontId(fontId);
                            textCookie.setFontType(customFont.getTypeface());
                            applyTextCookie(textCookie);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void initEditorCanvas() {
        Bitmap bitmap = PhotoHolder.getInstance().getPhotoAndRefresh().getBitmap();
        if (bitmap == null) return;

        Bitmap bitmapClone;
        // A blank canvas copies only the photo's size and config, filled white, with black text
        // and full glow alpha for contrast; it also gets a larger zoom limit and text bounds
        // factor.
        if (isBlankCanvas) {
            bitmapClone = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            bitmapClone.eraseColor(0xffffffff);
            textEditorView.setTextColor(0xff000000);
            textEditorView.setGlowColor(0xff000000);
            textEditorView.setGlowAlpha(255);
            textEditorView.setMaxZoom(15.0f);
            textEditorView.setMaxTextBoundsHeightCoef(1.5f);
        } else {
            bitmapClone = BitmapCache.cloneBitmap(bitmap);
        }

        cookieHelper.addListener(textEditorView.getTextComponent());

        // The blurred copy is prepared up front for the blur substrate.
        BitmapCache.createBlurredBitmap(bitmapClone, true);
        textEditorView.setSelectedBitmap(BitmapCache.cloneBitmap(bitmapClone), new Runnable() {
            @Override
            public void run() {
                boolean isEditPresetOperation = getIntent().getBooleanExtra("EDIT_PRESET_OPERATION", false);

                // When editing a preset, its state is rebuilt from the last recorded operation,
                // the history is cleared, and an empty centred text is started.
                if (isEditPresetOperation && !ServiceLocator.getOperationsManager().isEmpty()) {
                    List<Operation> ops = new ArrayList<>(ServiceLocator.getOperationsManager().getOperations());
                    Operation op = ops.get(ops.size() - 1);
                    restoreFromOperation(op);
                    ServiceLocator.getOperationsManager().clear();

                    textEditorView.getTextComponent().setTextValue("");
                    textEditorView.getTextComponent().alignToContainerCenter();
                    textEditorView.getTextComponent().centerHorizontally();

                    forwardEnabled = false;
                    applyPresetOperation();
                } else if (!applyMaskOperation(getIntent().getIntExtra("OPERATION_POSITION", -1))) {
                    showTextStyleList();
                }

                // Posted so centring uses final sizes after the view has laid out the restored
                // content.
                textEditorView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (hasMultiLineInput) {
                            textEditorView.getTextComponent().alignToContainerCenter();
                            textEditorView.getTextComponent().centerHorizontally();
                        }
                    }
                });
            }
        });
    }

    protected void showVerticalTextHelp() {
        // Skipped while multi-colour mode is active, so the two hints never overlap.
        if (multiColorActive) return;

        isVerticalTextHelpNeeded = ServiceLocator.getResourceLoader().getBoolean("SHOW_VERTICAL_TEXT_HELP");
        if (isVerticalTextHelpNeeded) {
            inflateHelpStub();

            helpStubView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Waits for a non-zero width, because the hint is positioned from measured
                    // sizes; the listener is removed through the API available on the running
                    // version.
                    if (helpStubView.getWidth() != 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            helpStubView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            helpStubView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        helpStubView.setOnClickListener(TextEditorActivity.this);
                        showLineSpacingHelp();
                    }
                }
            });
        }
    }

    protected void showMultiColorHelp() {
        isMultiColorHelpNeeded = ServiceLocator.getResourceLoader().getBoolean("SHOW_MULTI_COLOR_HELP");
        if (isMultiColorHelpNeeded) {
            inflateHelpStub();
            helpStubView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (helpStubView.getWidth() != 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            helpStubView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            helpStubView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        helpStubView.setOnClickListener(TextEditorActivity.this);
                        showMultiColorHelpView();
                    }
                }
            });
        }
    }

    protected void showMirrorHelp() {
        isMirrorHelpNeeded = ServiceLocator.getResourceLoader().getBoolean("SHOW_MIRROR_HELP");
        if (isMirrorHelpNeeded) {
            inflateHelpStub();
            helpStubView.setOnClickListener(this);
            showMirrorHelpView();
        }
    }

    protected void inflateHelpStub() {
        // The stub can inflate only once, so later calls reuse the inflated view.
        if (helpStubView != null) return;

        ViewStub stub = (ViewStub) findViewById(R.id.stub_help);
        helpStubView = stub.inflate();
        helpStubView.setOnClickListener(this);
    }

    protected void showMultiColorHelpView() {
        helpView = (HelpView) helpStubView.findViewById(R.id.help_view);

        helpStubView.setVisibility(View.VISIBLE);
        int helpViewHeight = helpView.getHeight();

        int[] pos = new int[2];
        bottomBar.getLocationOnScreen(pos);

        helpView.reset();
        // The hint is placed just above the bottom bar, with its top at the bar's screen Y minus
        // the hint height.
        helpView.setStepPoint(0, pos[1] - helpViewHeight, 1);
        helpView.setTextResIds(new int[]{R.string.multi_color_text_help});
        helpView.nextStep();

        helpStubView.bringToFront();
        helpStubView.invalidate();
    }

    protected void showMirrorHelpView() {
        helpView = (HelpView) helpStubView.findViewById(R.id.help_view);

        helpStubView.setVisibility(View.VISIBLE);
        helpView.setVisibility(View.VISIBLE);

        int helpViewWidth = helpView.getWidth();
        int helpViewHeight = helpView.getHeight();

        helpView.reset();
        // Centres the hint in the overlay: the shift by one halves the free space, so a 1080
        // overlay and 400 hint give x = 340.
        helpView.setStepPoint((helpStubView.getWidth() - helpViewWidth >> 1), (helpStubView.getHeight() - helpViewHeight >> 1), 1);
        helpView.setImageResIds(new int[]{R.drawable.pic_up_down});
        helpView.setTextResIds(new int[]{R.string.mirror_text_help});
        helpView.nextStep();

        helpStubView.bringToFront();
        helpStubView.invalidate();
    }
}
