package com.ixlevia.photostudio.visual.activities;

import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.listeners.IntPairListener;
import com.ixlevia.photostudio.listeners.ScrollBarListener;
import com.ixlevia.photostudio.listeners.ScrollBarCallback;
import com.ixlevia.photostudio.listeners.VoidListener;
import com.ixlevia.photostudio.listeners.IndexListener;
import com.ixlevia.photostudio.listeners.ProgressListener;
import com.ixlevia.photostudio.listeners.ScrollBarObserver;
import com.ixlevia.photostudio.listeners.EditorCallback;
import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.RecyclerViewHelper;
import com.ixlevia.photostudio.utils.history.HistoryStack;
import com.ixlevia.photostudio.visual.adapters.MainMenuAdapter;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.ColorPickerComponent;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.MultiTextEditorView;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudio.visual.components.ColorPickerMagnifier;
import com.ixlevia.photostudio.visual.components.FileChooserDialog;
import com.ixlevia.photostudio.visual.components.ColorPickerView;
import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;
import com.ixlevia.photostudio.visual.components.TextEditorComponent;
import com.ixlevia.photostudio.visual.components.TextStylesFragment;

public class TextEditorActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener,
    IntPairListener, ScrollBarListener, ScrollBarCallback, VoidListener, IndexListener, ProgressListener,
    ScrollBarObserver, EditorCallback, CustomEditText.OnBackPressedListener,
    HelpView.StepListener, MultiTextEditorView.OnTextSelectionChangeListener, ColorPickerMagnifier.MagnifierListener,
    FileChooserDialog.FileSelectListener, RecyclerItemLongClickListener, ColorPickerView.PaletteViewListener,
    TextEditorComponent.TextSelectionListener, TextStylesFragment.OnTextStyleListener {

    protected int glowAlpha;
    protected int glowSize;
    protected int lastMenuId;
    protected int previousMenuId;
    protected float borderSize2;
    protected float savedScaleY;
    protected float pathOffsetX;
    protected float pathOffsetY;
    protected boolean hasBorderChanged;
    protected boolean alignmentPending;
    protected boolean hasShadowChanged;
    protected boolean isPreviewVisible;
    protected boolean hasBubbleChanged;
    protected boolean favoriteMode;
    protected boolean colorPanelActive;
    protected boolean gradientPanelActive;
    protected boolean isAlignMode;
    protected boolean isBorderEnabled;
    protected float borderWidth;
    protected int selectedItemIndex;
    protected int previousItemIndex;
    protected RecyclerView menuRecyclerView;
    protected CustomEditText textInputField;
    protected View toolbarView;
    protected View alphaMenuView;
    protected View categoryPanelView;
    protected ScrollBarContainer scrollBarContainer;
    protected BottomBar bottomBar;
    protected BottomBar secondaryBottomBar;
    protected DrawFigureBgHelper.DrawType drawType;
    protected DrawFigureBgHelper.DrawType borderDrawType;
    protected boolean hasBubbleBorderChanged;
    protected boolean hasSecondaryPanel;
    protected boolean isBorderMode;
    protected boolean isBubbleMode;
    protected boolean hasVerticalAlign;
    protected MultiTextEditorView multiTextEditor;
    protected ColorPickerComponent optionsPanel;
    protected LinearLayout categoryLayout;
    protected ImageView categoryIcon;
    protected LinearLayout borderMenuLayout;
    protected LinearLayout backgroundLayout;
    protected LinearLayout bubbleLayout;
    protected LinearLayout borderColorLayout;
    protected LinearLayout glowBar;
    protected LinearLayout bubbleBar;
    protected LinearLayout mirrorPanel;
    protected MainMenuAdapter itemMapper;
    protected int fillColor;
    protected int borderColor;
    protected int backgroundColor;
    protected int bubbleColor;
    protected int bubbleBorderColor;
    protected int bubbleGlowColor;
    protected int savedMenuCategory;
    /**
     * An id of -1 means no texture, gradient or item is selected.
     */
    protected int textureId = -1;
    protected int gradientId = -1;
    protected int borderTextureId = -1;
    protected int borderGradientId = -1;
    protected int backgroundBitmapId = -1;
    protected int bubbleId = -1;
    protected int fillAlpha = 255;
    protected int textureAlpha = 255;
    protected int gradientAlpha = 255;
    protected int borderAlpha2 = 255;
    protected int substrateAlpha = 255;
    protected int bubbleAlpha = 255;
    /**
     * The opacity fields are percentages (0..100). Their matching alpha fields use the 0..255
     * range.
     */
    protected int fillOpacity = 100;
    protected int textureOpacity = 100;
    protected int fillGradientAlpha = 100;
    protected int borderTransparency = 100;
    protected int borderSize = 50;
    protected int defaultShadowOffset = 50;
    protected int fontSizeIndex = -1;
    protected int glowAlpha2 = -1;
    protected int lastTextureId = -1;
    protected int bubbleIndex = -1;
    protected int bubbleBorderIndex = -1;
    protected int savedBorderGradientId = -1;
    protected int savedSubstrateItemId = -1;
    protected int lineSpacing = 100;
    protected int savedTextureAlpha = 100;
    protected int glowSizeLevel = 100;
    protected int savedShadowAlpha = 100;
    protected int currentSize = 50;
    protected int bubbleSize = 50;
    protected int bubbleBorderLevel = 50;
    protected int curveIndex = -1;
    protected int closedPathIndex = -1;
    protected int lastDownloadedPackId = -1;
    /**
     * Tablets show 4 miniature columns, other devices 3.
     */
    protected int columnCount = ServiceLocator.isTablet() ? 4 : 3;
    protected HistoryStack<MultiTextCookie> cookieHistory = new HistoryStack<>();
    /** Current editor mode */
    protected int editorMode = 0;
    protected int activeMenu = 0;

    /**
     * Restores the values saved when a menu was last confirmed, undoing a live scroll-bar preview.
     * Which state is restored depends on the id of the current scroll bar container.
     */
    protected void applyScrollBarValue() {
        // With no scroll bar container there is no preview to undo, so the editor is not
        // invalidated either.
        if (scrollBarContainer == null) {
            return;
        }
        // The editor is updated only when the saved value differs from the current one, which
        // avoids a needless redraw.
        if (scrollBarContainer.getId() == R.id.menu_text_scale) {
            if (bubbleSize != defaultShadowOffset) {
                defaultShadowOffset = bubbleSize;
                multiTextEditor.setSelectedFill(defaultShadowOffset);
            }
        } else if (scrollBarContainer.getId() == R.id.menu_border_transparency) {
            // bubbleBorderIndex and savedBorderGradientId hold the border texture and gradient
            // saved when the border menu was confirmed.
            borderTextureId = bubbleBorderIndex;
            borderGradientId = savedBorderGradientId;
            // The opacity is kept as a percentage (0..100) and converted to a 0..255 alpha before
            // it is passed to the editor.
            if (savedShadowAlpha != borderTransparency) {
                borderTransparency = savedShadowAlpha;
                borderAlpha2 = percentToAlpha(borderTransparency);
                multiTextEditor.setBorderAlpha(borderAlpha2);
            }

            // A saved texture takes priority over a saved gradient. Only when both are -1 does the
            // border fall back to the stored plain color.
            if (borderTextureId != -1 || borderGradientId != -1) {
                if (borderTextureId != -1) {
                    multiTextEditor.setBorderTextureId(borderTextureId);
                } else {
                    multiTextEditor.setBorderGradientId(borderGradientId);
                }
            } else {
                // The stored color is made opaque because its transparency is applied separately
                // through borderAlpha2.
                borderColor = toOpaqueColor(ServiceLocator.getSettings().getStoredInt("TEXT_EDITOR_BORDER_COLOR"));
                applyBorderColor();
                optionsPanel.getSwatchView().refreshSwatch();
            }
        } else if (scrollBarContainer.getId() == R.id.menu_border_size) {
            // If the size was never changed, the border is cleared instead, unless the gradient
            // panel is active.
            if (currentSize != borderSize) {
                borderSize = currentSize;
                borderSize2 = toNormalizedSize(borderSize);
                applyBorderSize();
                applyBorderColor();
            } else if (!gradientPanelActive) {
                clearBorder();
            }
        } else if (scrollBarContainer.getId() == R.id.menu_fill_color ||
                scrollBarContainer.getId() == R.id.menu_fill_texture ||
                scrollBarContainer.getId() == R.id.menu_fill_gradient) {
            // lastTextureId and bubbleIndex hold the fill texture and gradient saved at the last
            // confirm of the fill menu.
            textureId = lastTextureId;
            gradientId = bubbleIndex;
            TextCookie selectedCookie = null;
            // The most recent history entry is the reference state. An empty history leaves
            // selectedCookie null, so the fill falls back to the texture, gradient or color
            // branch.
            if (!cookieHistory.getItems().isEmpty()) {
                MultiTextCookie multiTextCookie = cookieHistory.getItems().lastElement();
                selectedCookie = multiTextCookie.getSelected();
            }

            // Per-character colors win over any other fill, so texture and gradient are reset to
            // -1 to match what is drawn.
            if (selectedCookie != null && selectedCookie.getCharColors() != null) {
                multiTextEditor.setCharColors(selectedCookie.getCharColors());
                textureId = -1;
                gradientId = -1;
            } else {
                if (textureId != -1) {
                    textureOpacity = savedTextureAlpha;
                    textureAlpha = percentToAlpha(textureOpacity);
                    multiTextEditor.setTexture(textureId);
                    multiTextEditor.setTextureAlpha(textureAlpha);
                } else if (gradientId != -1) {
                    // glowSizeLevel holds the saved gradient opacity percentage in this branch.
                    fillGradientAlpha = glowSizeLevel;
                    gradientAlpha = percentToAlpha(fillGradientAlpha);
                    multiTextEditor.setGradientId(gradientId);
                    multiTextEditor.setGradientAlpha(gradientAlpha);
                } else {
                    // The stored fill color is made opaque and recombined with fillAlpha, so the
                    // alpha is kept even when the opacity did not change.
                    fillColor = toOpaqueColor(ServiceLocator.getSettings().getStoredInt("TEXT_EDITOR_FILL_COLOR"));
                    if (lineSpacing != fillOpacity) {
                        fillOpacity = lineSpacing;
                        fillAlpha = percentToAlpha(fillOpacity);
                        multiTextEditor.setTextColor(combineAlphaColor(fillAlpha, fillColor));
                        multiTextEditor.setColorAlpha(fillAlpha);
                    } else {
                        multiTextEditor.setTextColor(combineAlphaColor(fillAlpha, fillColor));
                    }
                    optionsPanel.getSwatchView().refreshSwatch();
                }

            }
        } else if (scrollBarContainer.getId() == R.id.menu_substrate_alpha ||
                scrollBarContainer.getId() == R.id.menu_substrate_fill_blur) {
            // Both substrate scroll bars share one restore path.
            restoreDrawState();
        } else if (scrollBarContainer.getId() == R.id.menu_glow_size) {
            multiTextEditor.setGlowSize(fontSizeIndex);
        }
        
        // Runs after every branch, including an id that no branch matched, so the editor always
        // redraws once a container exists.
        invalidateEditor();
    }

    /**
     * Backs out of the current menu level. Branches that end in return skip the shared tail below,
     * so they do not reset the selected image, reopen the main menu or save an undo state.
     */
    protected void handleBackAction() {
        // In text input mode (editorMode 1), going back only clears the input and the selected
        // background. The rest of the method is skipped.
        if (editorMode == 1) {
            textInputField.setText("");
            multiTextEditor.clearSelectedBackground();
        } else {
            if (!alignmentPending) {
                // An open border menu is discarded: the border is cleared and the color component
                // is closed before the menu hides.
                if (borderMenuLayout.getVisibility() == View.VISIBLE) {
                    hasBubbleChanged = false;
                    clearBorder();
                    if (optionsPanel.isComponentVisible()) {
                        optionsPanel.setComponentVisible(false);
                    }
                    updateBottomBar(false, 0, 0, 0, false, false);
                    hideBorderOptions();
                } else {
                    // hasBorderChanged and activeMenu 19 are sub-modes that reset themselves and
                    // return without running the shared tail.
                    if (hasBorderChanged) {
                        resetLineSpacing();
                        return;
                    }
                    // Handles the sub-mode for activeMenu 19.
                    if (activeMenu == 19) {
                        resetLetterSpacing();
                        return;
                    }
                    // Mirror mode is turned off before the move mode, and the editor is redrawn
                    // between the two steps.
                    if (activeMenu == 20) {
                        multiTextEditor.setMirrorMode(false);
                        multiTextEditor.invalidate();
                        disableMirrorMoveMode();
                        updateBottomBar(false, 0, 0, 0, false, false);
                    } else {
                        if (backgroundLayout.getVisibility() != View.VISIBLE && !hasSecondaryPanel) {
                            // This test also treats an open glow color scroll bar as a glow
                            // sub-panel, which is closed by resetting the glow size.
                            if (borderColorLayout.getVisibility() != View.VISIBLE && (scrollBarContainer == null || scrollBarContainer.getId() != R.id.menu_glow_color)) {
                                if (activeMenu == 12) {
                                    resetEditing();
                                } else if (!isPathTextMenu()) {
                                    if (menuRecyclerView.getVisibility() != View.VISIBLE) {
                                        updateBottomBar(false, 0, 0, 0, false, false);
                                    } else {
                                        // The cast assumes a visible recycler view always holds a
                                        // MiniatureAdapter here. Mode 21 clears the selection,
                                        // mode 19 restores the panel, and any other mode drops the
                                        // substrate.
                                        MiniatureAdapter adapter = (MiniatureAdapter) menuRecyclerView.getAdapter();
                                        if (adapter.getMode() != 21) {
                                            if (adapter.getMode() == 19) {
                                                setPanelVisible(true);
                                            } else {
                                                multiTextEditor.setBackgroundColor(0);
                                                multiTextEditor.setShapeType(DrawFigureBgHelper.ShapeType.NONE);
                                                clearSubstrate();
                                                updateBottomBar(false, 0, 0, 0, false, false);
                                            }
                                        } else {
                                            clearSelection();
                                        }
                                    }
                                } else {
                                    clearSelection();
                                }
                            } else {
                                activeMenu = 0;
                                applyGlowSize(-1, -1);
                            }
                        } else {
                            // Inside the bubble editor, activeMenu 9 (glow) and 8 (border) return
                            // to the bubble editor with that effect zeroed instead of closing the
                            // substrate panel.
                            if (activeMenu == 9) {
                                if (optionsPanel.isComponentVisible()) {
                                    optionsPanel.setComponentVisible(false);
                                    updateMiniatureSize();
                                }
                                multiTextEditor.setBubbleGlowSize(0);
                                borderColorLayout.setVisibility(View.GONE);

                                showBubbleEditor();

                                return;
                            } else if (activeMenu == 8) {
                                if (optionsPanel.isComponentVisible()) {
                                    optionsPanel.setComponentVisible(false);
                                    updateMiniatureSize();
                                }
                                multiTextEditor.setBubbleBorderSize(0);
                                borderColorLayout.setVisibility(View.GONE);

                                showBubbleEditor();

                                return;
                            }

                            // Leaving the substrate panel fully resets the background to no shape
                            // with COLOR draw type, both in the editor and in the cached fields.
                            activeMenu = 0;
                            hasSecondaryPanel = false;

                            multiTextEditor.setBackgroundColor(0);
                            multiTextEditor.setShapeType(DrawFigureBgHelper.ShapeType.NONE);
                            multiTextEditor.setDrawType(DrawFigureBgHelper.DrawType.COLOR);
                            drawType = DrawFigureBgHelper.DrawType.COLOR;
                            borderDrawType = DrawFigureBgHelper.DrawType.COLOR;

                            borderMenuLayout.setVisibility(View.GONE);
                            borderColorLayout.setVisibility(View.GONE);
                            bubbleLayout.setVisibility(View.GONE);

                            hideSubstrateOptions();

                            // The border option stays disabled while vertical alignment is on.
                            setBorderEnabled(!hasVerticalAlign);
                        }
                    }
                }
            } else {
                setPanelVisible(true);
            }

            resetSelectedImage();
            showTextEditorMenu();
            setMiniatureVisible(true);
            saveUndoState();
        }
    }

    /**
     * Path-text menus are recognized only by the id of the current scroll bar container, so this
     * is false when there is none.
     */
    protected boolean isPathTextMenu() {
        return scrollBarContainer != null && (scrollBarContainer.getId() == R.id.menu_path_text_size || scrollBarContainer.getId() == R.id.menu_text_path_v_position || scrollBarContainer.getId() == R.id.menu_text_path_h_offset);
    }

    /**
     * Confirms the current menu level. The undo state is saved first, before any branch can return
     * early or change the editor.
     */
    protected void confirmMenuSelection() {
        saveUndoState();
        if (editorMode == 4) {
            enterTextPanelMode();
        } else if (alignmentPending) {
            setPanelVisible(false);
        } else if (hasShadowChanged) {
            showTextureEditor(false);
        } else if (activeMenu == 2) {
            // A visible palette only commits the picked color and keeps the menu open. The same
            // pattern repeats in the other color menus.
            if (optionsPanel.isPaletteVisible()) {
                applyFillPaletteColor();
                return;
            }
            isBorderMode = false;
            hideEditorPanels();
            showTextEditorMenu();
            setMiniatureVisible(true);
            updateBottomBar(false, 0, 0, 0, false, false);

            // The confirmed texture or gradient is saved into the restore fields used by
            // applyScrollBarValue. With neither set, both restore fields are cleared and the color
            // is persisted instead.
            if (categoryIcon != null) {
                if (textureId != -1 || gradientId != -1) {
                    if (textureId != -1) {
                        lastTextureId = textureId;
                    } else {
                        bubbleIndex = gradientId;
                    }
                } else {
                    lastTextureId = -1;
                    multiTextEditor.setTexture(textureId);

                    bubbleIndex = -1;
                    multiTextEditor.setGradientId(gradientId);
                    ServiceLocator.getSettings().putStoredString("TEXT_EDITOR_FILL_COLOR", String.valueOf(combineAlphaColor(fillAlpha, fillColor)));
                }

                // The texture and gradient ids are stored even when they are -1, so the stored
                // settings also record that none is set.
                ServiceLocator.getSettings().putStoredInt("TEXT_EDITOR_FILL_TEXTURE", textureId);
                ServiceLocator.getSettings().putStoredInt("TEXT_EDITOR_FILL_GRADIENT", gradientId);
            }
        } else if (activeMenu == 3) {
            if (optionsPanel.isPaletteVisible()) {
                applyFillPaletteColor();
                return;
            }
            activeMenu = 0;
            multiTextEditor.setMultiColorMode(false);
            textureId = multiTextEditor.getTextureId();
            gradientId = multiTextEditor.getGradientId();
            hideEditorPanels();
            showTextEditorMenu();
            setMiniatureVisible(true);
            updateBottomBar(false, 0, 0, 0, false, false);
        } else if (activeMenu == 10 || activeMenu == 11) {
            if (optionsPanel.isPaletteVisible()) {
                optionsPanel.applyPaletteColor();
                optionsPanel.scrollToFocusLater();
                updateBottomBarMode(true, 50, R.id.menu_border_transparency, borderTransparency, false, false, true);
            } else if (optionsPanel.isComponentVisible()) {
                activeMenu = 10;
                updateMiniatureSize();
                multiTextEditor.undoSelected();
                optionsPanel.setComponentVisible(false);
                updateBottomBar(true, 50, R.id.menu_border_size, borderSize, true, false);

                hideEditorPanels();
                showBorderMenuItems();

                ServiceLocator.getSettings().putStoredString("TEXT_EDITOR_BORDER_COLOR", String.valueOf(combineAlphaColor(borderAlpha2, borderColor)));
            } else if (categoryLayout.getVisibility() != View.VISIBLE) {
                // Confirming the border menu saves a snapshot of the texture, gradient and size.
                // applyScrollBarValue later restores it.
                bubbleBorderIndex = borderTextureId;
                savedBorderGradientId = borderGradientId;
                currentSize = borderSize;
                borderMenuLayout.setVisibility(View.GONE);
                resetSelectedImage();

                hideBorderOptions();
                showTextEditorMenu();
                setMiniatureVisible(true);
                updateBottomBar(false, 0, 0, 0, false, false);

                hasBubbleChanged = true;

                // remove path button
                if (multiTextEditor.getBorderSize() > 0.0F && (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)) {
                    itemMapper.removeItem(R.id.text_editor_path);
                }
            } else {
                activeMenu = 10;
                isBorderMode = false;
                isBubbleMode = false;

                hideEditorPanels();

                updateMiniatureSize();
                multiTextEditor.undoSelected();

                showBorderMenuItems();
                updateBottomBar(true, 50, R.id.menu_border_size, borderSize, true, false);
            }
        } else if (hasSecondaryPanel) {
            if (optionsPanel.isPaletteVisible()) {
                optionsPanel.applyPaletteColor();
                optionsPanel.scrollToFocusLater();
                openAlphaMenu();
            } else if (borderColorLayout.getVisibility() == View.VISIBLE) {
                if (optionsPanel.isComponentVisible()) {
                    updateMiniatureSize();
                    optionsPanel.setComponentVisible(false);
                    // The bubble glow size is a float that the scroll bar shows as a percentage.
                    // For example, 0.375 becomes 38.
                    updateBottomBar(true, 50, R.id.menu_glow_size, Math.round(multiTextEditor.getBubbleGlowSize() * 100.0F), true, false);
                } else {
                    activeMenu = 6;
                    borderColorLayout.setVisibility(View.GONE);
                    showBubbleEditor();
                }
            } else if (bubbleLayout.getVisibility() == View.VISIBLE) {
                if (optionsPanel.isComponentVisible()) {
                    updateMiniatureSize();

                    if (activeMenu == 8) {
                        ServiceLocator.getSettings().putStoredString("TEXT_EDITOR_BUBBLE_BORDER_COLOR", String.valueOf(multiTextEditor.getBubbleBorderColor()));
                        // The border size is scaled by 5 and truncated. For example, 0.5 gives
                        // level 2.
                        bubbleBorderLevel = (int) (multiTextEditor.getBubbleBorderSize() * 5.0F);
                    }

                    activeMenu = 6;

                    optionsPanel.setComponentVisible(false);
                    updateBottomBar(false, 0, 0, 0, true, false);
                    multiTextEditor.undoSelected();
                } else {
                    bubbleLayout.setVisibility(View.GONE);
                    showSubstrateOptions();
                    hasSecondaryPanel = false;
                    activeMenu = 4;
                }
            } else {
                isBorderMode = false;
                hasSecondaryPanel = false;
                activeMenu = 6;

                if (optionsPanel.isComponentVisible()) {
                    updateMiniatureSize();
                    optionsPanel.setComponentVisible(false);
                    updateBottomBar(false, 0, 0, 0, true, false);

                    multiTextEditor.undoSelected();
                }

                if (bubbleBar.getVisibility() == View.VISIBLE) {
                    hideMainOptions();
                    multiTextEditor.undoSelected();
                }

                showSubstrateOptions();
            }
        } else if (backgroundLayout.getVisibility() == View.VISIBLE) {
            // The confirmed substrate item is saved before the substrate panel closes and its
            // state is persisted.
            savedSubstrateItemId = savedMenuCategory;
            setBorderEnabled(!hasVerticalAlign);

            hideSubstrateOptions();
            showTextEditorMenu();
            setMiniatureVisible(true);

            saveSubstrateState();
        } else if (activeMenu == 15) {
            if (optionsPanel.isPaletteVisible()) {
                optionsPanel.applyPaletteColor();
                optionsPanel.scrollToFocusLater();
                // While the palette is visible, the glow color scroll bar keeps showing the
                // current glow alpha.
                updateBottomBarMode(true, 50, R.id.menu_glow_color, multiTextEditor.getGlowAlpha(), true, false, true);
            } else if (optionsPanel.isComponentVisible()) {
                activeMenu = 14;
                optionsPanel.setComponentVisible(false);
                multiTextEditor.undoSelected();

                updateMiniatureSize();
                categoryPanelView.setSelected(false);
                alphaMenuView.setSelected(true);
                borderColorLayout.setVisibility(View.VISIBLE);

                updateBottomBar(true, 50, R.id.menu_glow_color, multiTextEditor.getGlowAlpha(), true, false);
            }
        } else if (activeMenu == 14) {
            multiTextEditor.undoSelected();
            activeMenu = 0;
            // The confirmed glow size and alpha are copied into the fields that
            // applyScrollBarValue later restores for the glow size bar.
            fontSizeIndex = multiTextEditor.getGlowSize();
            glowAlpha2 = multiTextEditor.getGlowAlpha();
            borderColorLayout.setVisibility(View.GONE);

            setMiniatureVisible(true);
            updateBottomBar(false, 0, 0, 0, false, false);
            showOverlay();
        } else if (hasBorderChanged) {
            disableMirrorMode();
            updateBottomBar(false, 0, 0, 0, false, false);
            showOverlay();
        } else if (activeMenu == 19) {
            resetMenuSelection();
            updateBottomBar(false, 0, 0, 0, false, false);
            showOverlay();
        } else if (activeMenu == 20) {
            disableMirrorMoveMode();
            updateBottomBar(false, 0, 0, 0, false, false);
            showOverlay();
        } else if (activeMenu == 12) {
            activeMenu = 0;
            multiTextEditor.setLampVisibility(false);
            glowBar.setVisibility(View.GONE);
            setMiniatureVisible(true);
            updateBottomBar(false, 0, 0, 0, false, false);
            showOverlay();
        } else if (isPathTextMenu()) {
            setPathMenuVisible(false);
            showTextureCategory(curveIndex);
            updateBottomBar(false, 0, 0, 0, true, false);
        } else if (menuRecyclerView.getVisibility() == View.VISIBLE && (menuRecyclerView.getAdapter() instanceof MiniatureAdapter)) {
            MiniatureAdapter adapter = (MiniatureAdapter) menuRecyclerView.getAdapter();
            if (adapter.getMode() == 21) {
                // Confirming a closed-path miniature saves the current curve index as the closed
                // path.
                closedPathIndex = curveIndex;
                restoreTextOptions();
                showTextEditorMenu();
            } else if (adapter.getMode() == 19) {
                setPanelVisible(false);
            } else {
                clearSubstrate();
                showSubstrateOptions();
            }
        } else if (scrollBarContainer == null) {
            // On confirm in the main mode, an empty active text is removed before entering the
            // panel mode. The delete button stays visible only while more than one text view
            // remains.
            if (editorMode == 0 && multiTextEditor.hasAnyText()) {
                if (multiTextEditor.getText().isEmpty()) {
                    multiTextEditor.removeLastEditor();
                    setDeleteButtonVisible(multiTextEditor.getTextViewsCount() > 1);
                }
                enterTextPanelMode();
            } else {
                // With no text at all, confirm saves and finishes the text.
                saveText();
            }
        } else {
            updateBottomBar(false, 0, 0, 0, false, false);
        }
    }

    private void applyFillPaletteColor() {
        optionsPanel.applyPaletteColor();
        optionsPanel.scrollToFocusLater();
        updateBottomBarMode(true, 50, R.id.menu_fill_color, fillOpacity, false, false, true);
    }

    protected void disableMirrorMode() {
        activeMenu = 0;
        itemMapper.setSelectedId(-1);
        hasBorderChanged = false;
    }

    protected void resetMenuSelection() {
        activeMenu = 0;
        itemMapper.setSelectedId(-1);
    }

    protected void disableMirrorMoveMode() {
        activeMenu = 0;
        mirrorPanel.setVisibility(View.GONE);
        multiTextEditor.setMirrorMoveMode(false);
        setMiniatureVisible(true);
    }

    /**
     * Reapplies the selected cookie from the latest history entry. With an empty history or no
     * selection, only mirror mode is turned off.
     */
    protected void restoreLastCookie() {
        TextCookie selected = null;
        if (!cookieHistory.getItems().isEmpty()) {
            MultiTextCookie multiTextCookie = cookieHistory.getItems().lastElement();
            selected = multiTextCookie.getSelected();
        }

        if (selected != null) {
            applyTextCookie(selected);
        } else {
            multiTextEditor.setMirrorMode(false);
        }
    }

    /**
     * In portrait with a secondary bar, the edit text fills the main bar and the buttons move to
     * the secondary bar. Otherwise all of them share the main bar. The forward button always goes
     * on whichever bar holds the buttons.
     */
    protected void setupTextInput() {
        BottomBar bar;
        if (!ServiceLocator.checkLandscape() && secondaryBottomBar != null) {
            bottomBar.removeAllViews();
            
            textInputField = bottomBar.addEditText(multiTextEditor.getText(), multiTextEditor.getTextWatcher());
            bottomBar.setApplyAdded(true);
            
            secondaryBottomBar.setVisibility(View.VISIBLE);
            secondaryBottomBar.removeAllViews();
            secondaryBottomBar.addCloseButton();
            secondaryBottomBar.addCapitalizeButton();
            secondaryBottomBar.addEmptyLayout();
            bar = secondaryBottomBar;
        } else {
            bottomBar.removeAllViews();
            bottomBar.addCloseButton();
            bottomBar.addCapitalizeButton();
            textInputField = bottomBar.addEditText(multiTextEditor.getText(), multiTextEditor.getTextWatcher());
            bar = bottomBar;
        }
        bar.addForwardButton();

        onStopLoading();

        textInputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The keyboard listener is attached only once the field actually gains focus.
                    setupKeyboardListener();
                }
            }
        });

        // Focus is requested after the field is laid out, because it was just added to the bar.
        textInputField.post(new Runnable() {

            @Override
            public void run() {
                textInputField.requestFocus();
            }
        });
    }

    /**
     * Switches to text input (editorMode 1). Pending mirror and activeMenu 19 sub-modes are closed
     * first, so they do not stay active behind the input bar.
     */
    public void showTextInput() {
        if (hasBorderChanged) {
            disableMirrorMode();
        }

        if (activeMenu == 19) {
            resetMenuSelection();
        }

        hideOverlay();
        isAlignMode = true;
        setMiniatureVisible(false);
        
        categoryLayout.setVisibility(View.GONE);

        setupTextInput();
        hideRecyclerView();

        editorMode = 1;

        // Grid decorations are cleared so they do not carry over to the hidden recycler view.
        if (menuRecyclerView.getLayoutManager() instanceof GridLayoutManager) {
            RecyclerViewHelper.clearDecorations(menuRecyclerView);
        }

        isBorderMode = false;
        // The banner is hidden on a later pass of the editor's message queue, after the layout
        // changes above.
        multiTextEditor.post(new Runnable() {
            @Override
            public void run() {
                setBannerVisible(false);
            }
        });
    }

}
