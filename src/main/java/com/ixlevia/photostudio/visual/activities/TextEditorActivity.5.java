package com.ixlevia.photostudio.visual.activities;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.LayoutUtils;
import com.ixlevia.photostudio.utils.TextPathManager;
import com.ixlevia.photostudio.utils.TextureManager;
import com.ixlevia.photostudio.visual.adapters.FontAdapter;
import com.ixlevia.photostudio.visual.adapters.GradientListAdapter;
import com.ixlevia.photostudio.visual.adapters.MainMenuAdapter;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.visual.adapters.OptionAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.ColorPickerComponent;
import com.ixlevia.photostudio.visual.components.ColorPickerMagnifier;
import com.ixlevia.photostudio.visual.components.ColorPickerView;
import com.ixlevia.photostudio.visual.components.ColorSwatchView;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.FileChooserDialog;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.MultiTextEditorView;
import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;
import com.ixlevia.photostudio.visual.components.ReadyTextDialogFragment;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudio.visual.components.TextDialogCallbacks;
import com.ixlevia.photostudio.visual.components.TextStylesFragment;

public class TextEditorActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener,
        IntPairListener, ScrollBarListener, ScrollBarCallback, VoidListener, IndexListener, ProgressListener, ScrollBarObserver, EditorCallback,
        CustomEditText.OnBackPressedListener, HelpView.StepListener,
        MultiTextEditorView.OnTextSelectionChangeListener, ColorPickerMagnifier.MagnifierListener,
        FileChooserDialog.FileSelectListener, RecyclerItemLongClickListener,
        ColorPickerView.PaletteViewListener, ReadyTextDialogFragment.TextSelectionListener, TextStylesFragment.OnTextStyleListener {

    protected int curveIndex = -1;
    protected int closedPathIndex = -1;
    protected int activeMenu = 0;
    protected int lastMenuId;

    protected int fillColor, borderColor;

    protected int downloadedPackId;

    /**
     * Long-click handler for every list in the editor; it branches on the adapter type and then on
     * the clicked view id. Every path returns true, so the long click is always consumed.
     */
    @Override
    @SuppressLint("ResourceType")
    public boolean onItemLongClick(RecyclerView.Adapter adapter, View view, int position, long id) {
        int id2 = view.getId();

        if (adapter instanceof FontAdapter) {
            if (id2 == R.id.back_button) {
                favoriteMode = false;
                downloadedPackId = 0;
            } else if (id2 == R.id.more_favorite) {
                // pseudo pack id of the favorite fonts
                favoriteMode = true;
                downloadedPackId = -17;
            } else if (id2 == R.id.addon_installed) {
                // Marks the pack id held before this click, before it is replaced by the view's
                // tag.
                ServiceLocator.getStoreRegistry().markAsViewed(new Integer[]{downloadedPackId});
                favoriteMode = true;
                downloadedPackId = (Integer) view.getTag(R.id.custom_tag);
            } else {
                // Nothing happens if the font is already selected. The favorite icon and adapter
                // selection change only when selectFontById succeeds.
                if (multiTextEditor.getFontId() != id2) {
                    if (selectFontById(id2)) {
                        boolean favorite = ServiceLocator.getStartup().hasFont(id2) && ServiceLocator.getStartup().getFont(id2).isFavorite();
                        setFavoriteIcon(favorite);
                        ((FontAdapter) adapter).setSelectedId(id2);
                    }
                }
                return true;
            }

            // Rebuilds the font list for the pack id just chosen, which is 0 after back.
            showFontList(downloadedPackId);
        } else if (adapter instanceof OptionAdapter) {
            OptionAdapter optionAdapter = (OptionAdapter) adapter;
            optionAdapter.setSelectedId(position);
            optionsPanel.scrollToItem(position);
        } else if (adapter instanceof MiniatureAdapter) {
            MiniatureAdapter miniatureAdapter = (MiniatureAdapter) adapter;
            // Mode 19 is the mask list. A long click on the current mask hides the panel.
            if (miniatureAdapter.getMode() == 19) {
                if (multiTextEditor.getMaskId() == id2) {
                    setPanelVisible(false);
                } else {
                    miniatureAdapter.setSelectedId(id2);
                    multiTextEditor.setMask(id2);
                }

            } else {
                // bubble or background
                if (menuRecyclerView.getVisibility() == View.VISIBLE && bubbleBar.getVisibility() == View.VISIBLE) {
                    if (substrateView.isSelected()) {
                        // Keeps the item that was active before the first change, so a later
                        // restore can roll back. It is written only while still -1.
                        if (savedSubstrateItemId == - 1) {
                            savedSubstrateItemId = savedMenuCategory;
                        }

                        // substrates
                        if (savedMenuCategory == id2 && drawType != DrawFigureBgHelper.DrawType.SVG) {
                            showBackgroundSettings();
                        } else {
                            savedMenuCategory = id2;

                            setBorderEnabled(false);
                            // Only shape categories below 6 get a thickness bar; the others get a
                            // plain bottom bar.
                            if (savedMenuCategory < 6) {
                                substrateThickness = toProgressValue(multiTextEditor.getThickness());
                                rebuildBottomBar(R.id.menu_substrate_thickness, substrateThickness);
                            } else {
                                showBottomBar(false, 0, 0, 0, true, false);
                            }

                            if (drawType == DrawFigureBgHelper.DrawType.SVG) {
                                // Leaving bubble mode falls back to an image background when a
                                // bitmap is chosen, and to a color otherwise.
                                drawType = (backgroundBitmapId != -1) ? DrawFigureBgHelper.DrawType.IMAGE : DrawFigureBgHelper.DrawType.COLOR;

                                multiTextEditor.setDrawType(drawType);
                            }

                            setSubstrateShape(savedMenuCategory);
                        }
                    } else {
                        // bubble
                        if (savedBubbleId == -1) {
                            // Same rule as the substrate: remember the bubble that was active
                            // before the first change.
                            savedBubbleId = bubbleId;
                        }

                        // A repeated long click on the active bubble opens its editor instead of
                        // reselecting it.
                        if (bubbleId == id2 && drawType == DrawFigureBgHelper.DrawType.SVG) {
                            showBubbleEditor();
                        } else {
                            bubbleId = id2;
                            showBottomBar(false, 0, 0, 0, true, false);
                            bubbleAdapter.setSelectedId(bubbleId);
                            bubbleAdapter.notifyDataSetChanged();
                            multiTextEditor.setBubbleId(bubbleId);
                            if (drawType != DrawFigureBgHelper.DrawType.SVG) {
                                drawType = DrawFigureBgHelper.DrawType.SVG;
                                multiTextEditor.setDrawType(DrawFigureBgHelper.DrawType.SVG);
                                // Colors are adjusted only when the text has a plain color fill,
                                // with no texture and no gradient.
                                if (textureId == -1 && gradientId == -1) {
                                    if (multiTextEditor.getBorderSize() > 0.0F) {
                                        // text with a border: the bubble takes the text color
                                        bubbleColor = multiTextEditor.getTextColor();
                                        multiTextEditor.setBubbleColor(bubbleColor);
                                    } else if (multiTextEditor.getTextColor() == multiTextEditor.getBubbleColor()) {
                                        bubbleColor = ColorSwatchView.randomColor(multiTextEditor.getTextColor());
                                        multiTextEditor.setBubbleColor(bubbleColor);
                                    }
                                }
                            }
                            // A zero-alpha bubble would be invisible after selection, so it is
                            // raised to fully opaque.
                            if (multiTextEditor.getBubbleColorAlpha() == 0) {
                                multiTextEditor.setBubbleColorAlpha(255);
                            }
                        }
                    }
                } else {
                    // path
                    if (categoryLayout.getVisibility() != View.VISIBLE && backgroundLayout.getVisibility() != View.VISIBLE) {
                        // Remembers the path that was active before the first change; only set
                        // once.
                        if (closedPathIndex == -1) {
                            closedPathIndex = curveIndex;
                        }
                        // A second long click on the current path opens the path text size
                        // control.
                        if (curveIndex == id2) {
                            showPathTextSize();
                        } else {
                            curveIndex = id2;
                            textureAdapter.setSelectedId(curveIndex);
                            textureAdapter.notifyDataSetChanged();

                            multiTextEditor.getTextComponent().setTextPath(TextPathManager.getInstance().getTextPath(curveIndex));
                        }
                    } else if (id2 == R.id.addon_install) {
                        onAddOnViewClick((CustomAddOnElementView) view);
                    } else if (id2 == R.id.add_on_get_more) {
                        // The add-on pack opened depends on whether a texture category is shown.
                        int packId = (categoryIcon.getId() == R.id.menu_category_texture || categoryIcon.getId() == R.id.substrate_fill_texture) ? 300 : 1200;
                        openAddOnsFor(packId);
                    } else if (id2 == R.id.add_texture) {
                        openColorPalette(130);
                    } else if (id2 == R.id.addon_installed) {
                        CustomAddOnElementView itemView = (CustomAddOnElementView) view;
                        ServiceLocator.getStoreRegistry().markAsViewed(new Integer[]{itemView.getPack().getId()});
                        onAddOnViewClick(itemView);

                        // The bottom bar that follows an install depends on the active menu: 2 is
                        // fill texture, 5 is substrate, 11 is border.
                        if (activeMenu == 2) {
                            // apply texture
                            int labelId = R.id.menu_fill_texture;
                            showBottomBar(true, 50, labelId, borderOpacity, false, false);
                        } else if (activeMenu == 5) {
                            boolean isTransparent = findViewById(R.id.substrate_fill_color).isSelected();

                            showBottomBar(backgroundBitmapId != -1, 50, R.id.menu_substrate_alpha, substrateOpacity, false, backgroundBitmapId == -1, isTransparent);
                        } else if (activeMenu == 11) {
                            showBottomBar(borderTextureId != -1, 50, R.id.menu_border_transparency, borderTransparency, false, borderTextureId == -1);
                        }
                        return true;
                    } else if (id2 == R.id.back_button) {
                        isBorderMode = false;

                        restoreColorSelection();
                        return true;
                    } else if (borderTextureId == id2 && activeMenu == 11) {
                        isBorderMode = false;
                        hideEditorPanels();
                        updateMiniatureSize();
                        multiTextEditor.undoSelected();
                        showBorderMenuItems();
                        showBottomBar(true, 50, R.id.menu_border_size, borderSize,  true, false);
                        return true;
                    } else if (textureId == id2 && categoryLayout.getVisibility() == View.VISIBLE &&
                            (TextureManager.isCustomTexture(textureId) ||
                                    TextureManager.isTextureAvailable(textureId) ||
                                    TextureManager.isInPurchasedPackRange(textureId))) {

                        enterTextureMode();
                        return true;
                    } else if (((activeMenu == 11 && borderTextureId == id2) ||
                            (activeMenu == 2 && textureId == id2)) && categoryLayout.getVisibility() == View.VISIBLE ||
                            (backgroundBitmapId == id2 && backgroundLayout.getVisibility() == View.VISIBLE)) {

                        // to editor and keep selected
                        isBorderMode = false;
                        hideEditorPanels();
                        showTextEditorMenu();
                        setMiniatureVisible(true);
                        hideMainOptions();
                        saveUndoState();
                        return true;
                    } else {
                        // The pack is processed first; the texture is applied only in onComplete.
                        // id2 is captured by the callback, so it must stay effectively final.
                        TextDialogCallbacks.CompletionCallback completionCallback;
                        if (categoryLayout.getVisibility() == View.VISIBLE) {
                            if (categoryIcon.getId() == R.id.menu_category_texture || categoryIcon.getId() == R.id.menu_category_browse) {
                                completionCallback = new TextDialogCallbacks.CompletionCallback() {
                                    @Override
                                    public void onComplete() {
                                        if (activeMenu == 11) {
                                            borderTextureId = id2;
                                            borderGradientId = -1;
                                            multiTextEditor.setBorderTextureId(borderTextureId);
                                            updateColorAdapter();
                                            showBottomBar(true, 50, R.id.menu_border_transparency, borderTransparency,false, false);
                                        } else {
                                            textureId = id2;
                                            gradientId = -1;
                                            multiTextEditor.setTexture(textureId);
                                            multiTextEditor.setTextureAlpha(textureAlpha);
                                            updateColorAdapter();

                                            // Rebuilds the bottom bar only when it is not already
                                            // showing the fill-texture control.
                                            if (scrollBarContainer == null || scrollBarContainer.getId() != R.id.menu_fill_texture) {
                                                showBottomBar(true, 50, R.id.menu_fill_texture, borderOpacity, false, false, false, !isBorderMode);
                                            }
                                        }
                                    }
                                };
                                ServiceLocator.getViewController().processPack(this, TextureManager.getInstance().getTexture(id2).getPackId(), "texture", completionCallback);
                            }
                        } else {
                            completionCallback = new TextDialogCallbacks.CompletionCallback() {
                                @Override
                                public void onComplete() {
                                    // The opacity bar is shown only when switching from no
                                    // background bitmap to one. It is checked before
                                    // backgroundBitmapId is overwritten.
                                    if (backgroundBitmapId == -1) {
                                        showBottomBar(true, 50, R.id.menu_substrate_alpha, substrateOpacity, false, false);
                                    }
                                    backgroundBitmapId = id2;
                                    applyTextureBackground();
                                    updateColorAdapter();
                                }
                            };
                            ServiceLocator.getViewController().processPack(this, TextureManager.getInstance().getTexture(id2).getPackId(), "texture", completionCallback);
                        }
                        // Runs immediately as well as in the callbacks, so the adapter refreshes
                        // even before processPack completes.
                        updateColorAdapter();
                        return true;
                    }
                }
            }
        } else if (adapter instanceof GradientListAdapter) {
            if (id2 == R.id.back_button) {
                showTextureList(activeMenu == 11 ? borderGradientId : gradientId);
            } else {
                // Ids below this bound are treated as groups and open their style list; ids at or
                // above it are single gradients applied directly.
                if (id2 < 100001100) {
                    showStyleList(id2, activeMenu == 11 ? borderGradientId : gradientId);
                } else {
                    // Menu 11 targets the text border; any other menu targets the fill. Setting a
                    // gradient clears the texture id on the same target, so the two never coexist.
                    if (activeMenu == 11) {
                        if (borderGradientId != id2) {
                            borderGradientId = id2;
                            borderTextureId = -1;
                            multiTextEditor.setBorderGradientId(borderGradientId);

                            // In bubble mode the selection is mirrored in the style list;
                            // otherwise it goes to the font list.
                            if (isBubbleMode) {
                                styleAdapter.setSelectedId(borderGradientId);
                            } else {
                                fontAdapter.setSelectedId(borderGradientId);
                            }
                            showBottomBar(true, 50, R.id.menu_border_transparency, borderTransparency, false, false);
                        } else {
                            reapplySelection();
                        }
                    } else {
                        if (gradientId != id2) {
                            gradientId = id2;
                            textureId = -1;
                            multiTextEditor.setGradientId(gradientId);
                            multiTextEditor.setGradientAlpha(gradientAlpha);
                            if (isBubbleMode) {
                                styleAdapter.setSelectedId(gradientId);
                            } else {
                                fontAdapter.setSelectedId(gradientId);
                            }

                            // The gradient bar is rebuilt only when it is not already shown.
                            if (scrollBarContainer == null || scrollBarContainer.getId() != R.id.menu_fill_gradient) {
                                showBottomBar(true, 50, R.id.menu_fill_gradient, fillGradientAlpha, false, false);
                            }
                        } else {
                            reapplySelection();
                        }
                    }

                    invalidateEditor();
                }
            }
        } else if (adapter instanceof MainMenuAdapter) {
            handleMenuClick(view);
        }

        return true;
    }

    protected void saveDefaultBorderColor() {
        // Writes the default border color only when the stored color, made opaque, is not among
        // the swatch colors. The value is stored as a decimal string.
        if (!ColorSwatchView.containsColor(toOpaqueColor(ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_BORDER_COLOR")))) {
            ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_BORDER_COLOR", String.valueOf(-44204));
        }
    }

    protected void invalidateEditor() {
        multiTextEditor.postInvalidate();
    }

    public void showBorderMenuItems() {
        if (borderMenuLayout != null && borderMenuLayout.getVisibility() == View.VISIBLE) {
            findViewById(R.id.menu_border_color).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_border_size).setVisibility(View.VISIBLE);

            findViewById(R.id.menu_border_size).setSelected(true);
        }
    }

    protected void hideBorderMenuItems() {
        findViewById(R.id.menu_border_color).setVisibility(View.GONE);
        findViewById(R.id.menu_border_size).setVisibility(View.GONE);
    }

    /**
     * In landscape the menu is a side column: width is itemSize times the column count and height
     * is the full screen height. In portrait it is a full-width strip above the configuration
     * layout, with height itemSize times the column count.
     */
    protected RelativeLayout.LayoutParams createMenuLayoutParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        if (ServiceLocator.isLandscape()) {
            params.width = itemSize * getColumnCount();
            params.height = screenSize[1];
            // In RTL both END and RIGHT rules are added; in LTR only RIGHT is added.
            if (LayoutUtils.isRtl()) {
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
            }
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            params.width = screenSize[0];
            params.height = itemSize * getColumnCount();
            params.addRule(RelativeLayout.ABOVE, R.id.configuration_component_layout);
        }
        return params;
    }

    /**
     * Only the values of the current draw type are saved. Colors are saved with their alpha merged
     * in.
     */
    protected void saveSubstrateSettings() {
        if (drawType == DrawFigureBgHelper.DrawType.COLOR) {
            ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_SUBSTRATE_FILL_COLOR", String.valueOf(colorWithAlpha(substrateAlpha, backgroundColor)));
        } else if (drawType == DrawFigureBgHelper.DrawType.IMAGE) {
            ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", String.valueOf(backgroundBitmapId));
        }
        if (drawType == DrawFigureBgHelper.DrawType.SVG) {
            ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_BUBBLE_COLOR",
                    String.valueOf(colorWithAlpha(multiTextEditor.getBubbleColorAlpha(), multiTextEditor.getBubbleColor())));
            ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_BUBBLE_BORDER_COLOR", String.valueOf(multiTextEditor.getBubbleBorderColor()));
            ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_BUBBLE_GLOW_COLOR",
                    String.valueOf(colorWithAlpha(multiTextEditor.getBubbleGlowAlpha(), multiTextEditor.getBubbleGlowColor())));
        }
        // Stored as the enum ordinal, so reordering DrawType changes what saved values mean.
        ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE2", String.valueOf(drawType.ordinal()));
    }

    /**
     * Snapshots the current substrate state so restoreSubstrateSettings can roll back to it. Which
     * fields are saved depends on the draw type.
     */
    protected void backupSubstrateSettings() {
        savedDrawType = drawType;
        shapeType = multiTextEditor.getShapeType();
        if (drawType == DrawFigureBgHelper.DrawType.SVG) {
            bubbleGlowColor = multiTextEditor.getBubbleGlowColor();
            bubbleBorderColor = multiTextEditor.getBubbleBorderColor();
            bubbleColor = multiTextEditor.getBubbleColor();
            bubbleColorLevel = alphaToProgress(multiTextEditor.getBubbleColorAlpha());
            bubbleGlowOpacity = alphaToProgress(multiTextEditor.getBubbleGlowAlpha());
            // Sizes are kept as integer levels: border size times 5, glow size times 100. The cast
            // truncates, so a border of 2.5 becomes level 12 and restores as 12 / 5 = 2.4.
            // restoreSubstrateSettings divides by the same factors, so both sides must change
            // together.
            bubbleBorderLevel = (int) (multiTextEditor.getBubbleBorderSize() * 5.0F);
            bubbleGlowSizeLevel = (int) (multiTextEditor.getBubbleGlowSize() * 100.0F);
        } else if (drawType != DrawFigureBgHelper.DrawType.COLOR && !multiTextEditor.getShapeType().name().contains("EMPTY")) {
            if (drawType == DrawFigureBgHelper.DrawType.IMAGE) {
                savedBackgroundBitmapId = backgroundBitmapId;
                multiTextEditor.setBackgroundBitmapId(backgroundBitmapId);
            } else if (drawType == DrawFigureBgHelper.DrawType.BLUR) {
                savedBlurLevel = blurLevel;
                multiTextEditor.setBlurRadiusLevel(multiTextEditor.getBlurRadiusLevel());
            }
        } else {
            savedOpacityLevel = substrateOpacity;
            savedSubstrateThickness = substrateThickness;
            multiTextEditor.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Draw type and shape are set before the per-type values, so the values below apply to the
     * restored mode rather than the current one.
     */
    protected void restoreSubstrateSettings() {
        drawType = savedDrawType;
        savedMenuCategory = savedSubstrateItemId;
        multiTextEditor.setDrawType(drawType);
        setSubstrateShape(savedMenuCategory);
        if (drawType == DrawFigureBgHelper.DrawType.SVG) {
            // Stored colors carry alpha; toOpaqueColor drops it, and alpha is rebuilt separately
            // from the saved progress levels.
            bubbleGlowColor = toOpaqueColor(ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_BUBBLE_GLOW_COLOR"));
            bubbleBorderColor = ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_BUBBLE_BORDER_COLOR");
            bubbleColor = toOpaqueColor(ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_BUBBLE_COLOR"));
            multiTextEditor.setBubbleGlowColor(bubbleGlowColor);
            multiTextEditor.setBubbleBorderColor(bubbleBorderColor);
            multiTextEditor.setBubbleColor(bubbleColor);
            bubbleColorAlpha = progressToAlpha(bubbleColorLevel);
            multiTextEditor.setBubbleColorAlpha(bubbleColorAlpha);
            bubbleGlowAlpha = progressToAlpha(bubbleGlowOpacity);
            multiTextEditor.setBubbleGlowAlpha(bubbleGlowAlpha);
            multiTextEditor.setBubbleBorderSize(bubbleBorderLevel / 5.0F);
            multiTextEditor.setBubbleGlowSize(bubbleGlowSizeLevel / 100.0F);
        } else if (drawType == DrawFigureBgHelper.DrawType.COLOR) {
            backgroundColor = toOpaqueColor(ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_SUBSTRATE_FILL_COLOR"));
            multiTextEditor.setBackgroundColor(backgroundColor);
            optionsPanel.getColorPicker().reset();
            substrateThickness = savedSubstrateThickness;
            multiTextEditor.setThickness(toThickness(substrateThickness));
        } else if (drawType == DrawFigureBgHelper.DrawType.IMAGE) {
            // Falls back to the editor's current bitmap when no id was backed up.
            backgroundBitmapId = savedBackgroundBitmapId == -1 ? multiTextEditor.getBackgroundBitmapId() : savedBackgroundBitmapId;
            multiTextEditor.setBackgroundBitmapId(backgroundBitmapId);
        } else if (drawType == DrawFigureBgHelper.DrawType.BLUR) {
            blurLevel = savedBlurLevel;
            multiTextEditor.setBlurRadiusLevel(blurLevel);
        }
        // Opacity and blur are pushed to the editor only when they differ from the backed-up
        // levels, which avoids redundant redraws.
        if (savedOpacityLevel != substrateOpacity) {
            substrateOpacity = savedOpacityLevel;
            substrateAlpha = progressToAlpha(substrateOpacity);
            multiTextEditor.setOpacity(substrateAlpha);
        }
        if (savedBlurLevel != blurLevel) {
            blurLevel = savedBlurLevel;
            multiTextEditor.setBlurRadiusLevel(blurLevel);
        }
    }

    protected int blurLevel;
    protected int savedBubbleId;
    protected int listPadding;
    protected int lastSelectedPosition;
    protected int borderAlpha;
    protected int glowSize;
    protected int itemSize;
    protected int[] screenSize;
    protected float borderWidth;
    protected boolean hasBorderChanged;
    protected boolean favoriteMode;
    protected int savedBlurLevel;
    protected int substrateThickness;
    protected int savedSubstrateThickness;
    protected int selectedTabIndex;
    protected float savedBorderWidth;

    protected RecyclerView menuRecyclerView;
    protected View toolbarView;
    protected View substrateView;
    protected ScrollBarContainer scrollBarContainer;
    protected BottomBar bottomBar;

    protected DrawFigureBgHelper.DrawType drawType;
    protected DrawFigureBgHelper.DrawType savedDrawType;

    protected boolean isBorderMode;
    protected boolean isBubbleMode;

    protected MultiTextEditorView multiTextEditor;

    protected ColorPickerComponent optionsPanel;

    protected LinearLayout categoryLayout;
    protected ImageView categoryIcon;

    protected LinearLayout borderMenuLayout;

    protected LinearLayout bubbleBar;

    protected LinearLayout backgroundLayout;

    protected MiniatureAdapter bubbleAdapter;
    protected MiniatureAdapter textureAdapter;

    protected GradientListAdapter fontAdapter;
    protected GradientListAdapter styleAdapter;

    /**
     * Background color
     */
    protected int backgroundColor;

    protected int bubbleColor;
    protected int bubbleBorderColor;
    protected int bubbleGlowColor;
    protected int savedMenuCategory;

    /**
     * -1 means no texture, gradient, bitmap or bubble is selected.
     */
    protected int textureId = -1;
    protected int gradientId = -1;
    protected int borderTextureId = -1;
    protected int borderGradientId = -1;

    protected int backgroundBitmapId = -1;
    protected int bubbleId = -1;

    protected int textureAlpha = 255;
    protected int gradientAlpha = 255;
    protected int substrateAlpha = 255;
    protected int bubbleColorAlpha = 255;
    protected int bubbleGlowAlpha = 255;

    /**
     * These are progress levels, not raw 0 to 255 alpha. They are converted with progressToAlpha
     * where applied.
     */
    protected int borderOpacity = 100;
    protected int fillGradientAlpha = 100;
    protected int borderTransparency = 100;
    protected int borderSize = 50;
    protected int substrateOpacity = 50;
    protected int fontSizeIndex = -1;

    protected int savedBackgroundBitmapId = -1;
    protected int savedSubstrateItemId = -1;

    protected int glowSizeLevel = 100;
    protected int savedOpacityLevel = 50;

    protected int bubbleColorLevel = 100;
    protected int bubbleBorderLevel = 50;
    protected int bubbleGlowOpacity = 100;
    protected int bubbleGlowSizeLevel = -1;

    /**
     * Tablets in landscape get 4 menu columns; other layouts get 3.
     */
    protected int columnCount = ServiceLocator.isTabletLandscape() ? 4 : 3;

    protected DrawFigureBgHelper.ShapeType shapeType = DrawFigureBgHelper.ShapeType.NONE;
}
