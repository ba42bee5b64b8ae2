/*
 * Feeds a RecyclerView with previews of text styles: each TextCookie row shows a bitmap drawn by a
 * hidden TextEditorComponent, with an optional remove button and a selection frame. Binding a row
 * looks the cookie's id up in bitmapCache; on a miss it shows a placeholder and queues a
 * RenderTask on a one-thread executor, and pendingIds keeps that to one task per id. Each task
 * draws into its own bitmap off the main thread, then posts it back through the main-looper
 * handler, which caches it, clears the pending id and refreshes every row so the image replaces
 * the placeholder. Removing a row updates the list, TextCookieStorage and the selection listener;
 * detaching shuts the executor and recycles cached bitmaps.
 */
package com.ixlevia.photostudio.visual.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixlevia.library.core.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.ListDiffCallback;
import com.ixlevia.photostudio.utils.Logger;
import com.ixlevia.photostudio.utils.TextCookieStorage;
import com.ixlevia.photostudio.visual.components.TextEditorComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TextTemplateAdapter extends BaseGridAdapter {
	/**
	 * Rows in display order; a row's index is also its view id and the index handed to
	 * getTemplate.
	 */
	private Vector<TextCookie> cookies;

    /**
     * Rendered previews keyed by cookie id, read and written only on the main thread: loadPreview
     * reads it while binding, and RenderTask stores results through a handler post.
     */
    private HashMap<Long, Bitmap> bitmapCache;
    /**
     * Main-looper handler; any message sent to it, whatever its what value, refreshes the whole
     * item range.
     */
    private Handler handler;
	/**
	 * Single-thread pool, so render tasks run one after another; that ordering is what lets them
	 * all share textRenderer.
	 */
	private ThreadPoolExecutor executor;
	/**
	 * Ids with a queued or running render, so rebinding a row before its preview arrives does not
	 * queue a second task.
	 */
	private List<Long> pendingIds;

	private FrameLayout.LayoutParams itemLayoutParams;
	private AbsListView.LayoutParams listLayoutParams;
	private int itemWidth, itemHeight, nameBackgroundHeight;

    private boolean showRemoveButton;

	private String defaultText;
	private int fontId;
	/**
	 * When false, each preview shows defaultText in the cookie's style; when true, the cookie's
	 * own text is drawn.
	 */
	private boolean useCurrentText;
    private Paint paint;

    /**
     * One off-screen editor reused by every RenderTask; each task reconfigures it fully and
     * releases it when done.
     */
    private TextEditorComponent textRenderer;

    private OnSelectionChangedListener listener;

	@SuppressLint("UseSparseArrays")
	public TextTemplateAdapter(Context context, String defaultText, Vector<TextCookie> cookies, int fontId, int left, int right,
                               boolean useCurrentText, boolean showRemoveButton) {
        super(context);
		this.cookies = new Vector<>(cookies);
        this.showRemoveButton = showRemoveButton;
		this.fontId = fontId;
        this.useCurrentText = useCurrentText;

		// Null or empty text falls back to the bundled sample string.
		this.defaultText = TextUtils.isEmpty(defaultText) ? context.getResources().getString(R.string.sample_text_temlate) : defaultText;

        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The position carried in msg.what is not read; every row is refreshed, so rows
                // that moved since their task was queued still pick up their bitmap.
                notifyItemRangeChanged(0, getItemCount());
            }
        };

        executor = createExecutor();

        pendingIds = new ArrayList<>();
        bitmapCache = new HashMap<>(cookies.size());

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.miniature_text_size) * 1.5f);

        nameBackgroundHeight = (int) (context.getResources().getDimensionPixelSize(R.dimen.miniature_name_background_height) * 1.5f);

		// The font is applied only when the startup registry knows the id; the loop walks the
		// argument vector, whose elements are the same objects the copied Vector holds.
		if (fontId > -1 && ServiceLocator.getStartup().getFont(fontId) != null)
			for (TextCookie p : cookies)
				p.setFontId(fontId);

		// Rows span the given horizontal bounds and are half as tall: left 0 and right 600 give
		// 600 by 300 items.
		itemWidth = right - left;
		itemHeight = itemWidth / 2;

		itemLayoutParams = new FrameLayout.LayoutParams(itemWidth, itemHeight);
		listLayoutParams = new AbsListView.LayoutParams(itemWidth, itemHeight);
		itemLayoutParams.gravity = Gravity.CENTER;

        if (context instanceof OnSelectionChangedListener) {
            listener = (OnSelectionChangedListener) context;
        }

        // create text cookie renderer
        textRenderer = new TextEditorComponent(context, new TextEditorComponent.ContainerBoundsProvider() {
            // Both current and default bounds are the item rectangle, so every fit and centering
            // call in RenderTask works inside one preview cell.
            @Override
            public Rect getContainerBounds() {
                return new Rect(0, 0, itemWidth, itemHeight);
            }

            @Override
            public Rect getContainerDefaultBounds() {
                return new Rect(0, 0, itemWidth, itemHeight);
            }
        }, 0, false, false);

        // Detached from editing: no listener, no border and not in free mode, so it only serves to
        // draw previews.
        textRenderer.setEditorListener(null);
        // make it inactive
        textRenderer.setActive(false);
        textRenderer.setBorderVisible(false);
        textRenderer.setFreeMode(false);
	}

    private ThreadPoolExecutor createExecutor() {
        // Core and maximum size one with an unbounded queue: tasks never run in parallel and none
        // are rejected while the pool is alive.
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

	@Override
	public int getPositionOf(int id) {
		return id;
	}

    /**
     * Chooses between the cached bitmap and the placeholder; on a miss the render is queued only
     * if the id is not already pending, and the row is updated later by the handler's full
     * refresh.
     */
    private void loadPreview(TemplateViewHolder holder, int position) {
        TextCookie templateKey = cookies.elementAt(position);
        Bitmap bitmap = bitmapCache.get(templateKey.getId());

        if (bitmap == null) {
            holder.placeholderView.setVisibility(View.VISIBLE);
            holder.imageView.setVisibility(View.INVISIBLE);

            if (!pendingIds.contains(templateKey.getId())) {
                pendingIds.add(templateKey.getId());
                // The task captures the position at queue time; rows that move before it ends are
                // still covered by the full refresh.
                executor.execute(new RenderTask(templateKey, position));
            }
        } else {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.setImageBitmap(bitmap);
            holder.placeholderView.setVisibility(View.GONE);
        }
    }

    /**
     * Every row gets the shared list layout params, so all items take the size computed in the
     * constructor.
     */
    public TemplateViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = View.inflate(context, R.layout.text_template_item, null);
        itemView.setLayoutParams(listLayoutParams);

        return new TemplateViewHolder(itemView);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        // Only the selector state changes here; image, tags and click listeners stay as last
        // bound.
        updateSelection((TemplateViewHolder) holder, position);
    }

    /**
     * Wires clicks for the whole item and, when enabled, its remove button, then loads the preview
     * and marks the frame selected if this row is selectedPosition.
     */
    public void bindItemView(TemplateViewHolder holder, int position) {
        // The view id is the adapter position, which is why getPositionOf returns its argument
        // unchanged.
        holder.itemView.setId(position);
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);

        holder.imageView.setLayoutParams(itemLayoutParams);
        // set image
        loadPreview(holder, position);

        if (showRemoveButton) {
            holder.removeButton.setVisibility(View.VISIBLE);
            holder.removeButton.setOnClickListener(this);
            // The holder is stored under custom_tag so onClick can find which row's remove
            // button was pressed.
            holder.removeButton.setTag(R.id.custom_tag, holder);
        }

        holder.selectorView.setLayoutParams(itemLayoutParams);
        holder.selectorView.setBackgroundResource(R.drawable.bg_selector);
        holder.selectorView.setSelected((position == selectedPosition));
    }

    public void setListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemView((TemplateViewHolder) holder, position);
    }

    public void updateSelection(TemplateViewHolder holder, int position) {
        holder.selectorView.setSelected((position == selectedPosition));
    }

	public TextCookie getTemplate(int pos) {
		// Hands out a new TextCookie constructed from the stored one rather than the stored
		// instance.
		return new TextCookie(cookies.get(pos));
	}

	@Override
	public int getItemCount() {
		return cookies.size();
	}

	@Override
	public long getItemId(int position) {
		return cookies.get(position).getId();
	}

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Shutdown lets already queued tasks finish but accepts no new ones; the field is nulled
        // so it is not shut down twice.
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }

        // Cached bitmaps are recycled and the map emptied, so a recycled bitmap is never handed to
        // an ImageView from the cache.
        for (Bitmap bitmap : bitmapCache.values()) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }

        bitmapCache.clear();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.remove_template) {
            // The remove button carries its holder under custom_tag; getAdapterPosition gives the
            // current index or NO_POSITION (-1), which the bounds check rejects.
            final int position = ((TemplateViewHolder) v.getTag(R.id.custom_tag)).getAdapterPosition();
            if (position < 0 || position >= cookies.size()) {
                return;
            }

            // A snapshot taken before removal gives DiffUtil the old side to compare against.
            Vector<TextCookie> oldList = new Vector<>(cookies);
            TextCookie removedCookie = cookies.remove(position);

            DiffUtil.calculateDiff(new ListDiffCallback(oldList, cookies)).dispatchUpdatesTo(this);
            // The rows after it move up without a rebind, so their position ids are refreshed.
            notifyItemRangeChanged(position, cookies.size() - position);

            // The cookie is dropped from TextCookieStorage by id only after the on-screen list has
            // changed.
            TextCookieStorage.getInstance().removeCookie(removedCookie.getId());

            if (listener != null) {
                // -1 means no rows remain. Otherwise the row that slid into the removed slot is
                // chosen, or the new last row when the last one went: removing index 4 of 5 gives
                // 3, removing index 1 of 5 gives 1.
                int newSelectedPosition = -1;

                if (getItemCount() > 0) {
                    newSelectedPosition = position >= getItemCount() ? getItemCount() - 1 : position;
                }

                // selectedPosition has not been changed here, so wasSelected tells the listener
                // whether the removed row was the selected one.
                listener.onSelectionChanged(position == selectedPosition, newSelectedPosition);
            }

        } else {
            super.onClick(v);
        }
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(boolean wasSelected, int newSelectedPosition);
    }

    /**
     * Holds the four views of text_template_item, looked up once per inflated row.
     */
    static class TemplateViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ImageView placeholderView;
        View removeButton;
        View selectorView;

        TemplateViewHolder(View view) {
            super(view);

            imageView = (ImageView) view.findViewById(R.id.image_view);
            placeholderView = (ImageView) view.findViewById(R.id.placeholder);
            removeButton = view.findViewById(R.id.remove_template);
            selectorView = view.findViewById(R.id.selector_view);
        }
    }

	/**
	 * Draws one preview into a new bitmap on the executor thread and posts the result to the main
	 * thread.
	 */
	private class RenderTask implements Runnable {
        TextCookie cookie;
		int position;

		RenderTask(TextCookie cookie, int position) {
            // Works on its own copy, so the text, size multiplier and font changes made in run do
            // not reach the cookie in the list.
            this.cookie = new TextCookie(cookie);
			this.position = position;
		}

        /**
         * Wraps text into at most three lines of about 30 counted characters, ending with '...'
         * when more would follow. Spaces split words and are not counted; a word over 10
         * characters is copied char by char and broken at embedded newlines or on reaching 30,
         * while a word that is exactly a newline uses up a line.
         */
        private String wrapText(String text) {
            int symbols = 0;
            int line = 3;
            StringBuilder build = new StringBuilder();

            String[] words = text.split(" ");

            for (String word : words) {
                if (word.length() > 10) {
                    char[] temp = word.toCharArray();
                    for (char aTemp : temp) {
                        if (aTemp != '\n')
                            build.append(aTemp);

                        // The count is checked after the character is appended, so on a fresh line
                        // a break lands after the 31st character.
                        if (aTemp == '\n' || symbols >= 30) {
                            line--;
                            symbols = 0;
                            if (line < 1)
                                return build.append("...").toString();
                            else
                                build.append("\n");
                        } else {
                            symbols++;
                        }
                    }
                } else {
                    if (word.equals("\n")) {
                        line--;
                        symbols = 0;
                        if (line < 1)
                            return build.append("...").toString();
                    }

                    build.append(word);
                    symbols += word.length();
                }

                boolean newline;
                // Checked after every word, this ends a line once its words reach 30 characters.
                // Nine ten-letter words reach 10, 20, 30 on each third word, so breaks follow the
                // third and sixth, and the ninth drops the line count to zero and appends '...'.
                if (symbols >= 30) {
                    newline = true;
                    symbols = 0;
                    line--;
                    if (line < 1) {
                        build.append("...");
                        break;
                    }
                } else {
                    newline = false;
                }

                // Every word, the last included, gets a separator, so 'hello world' comes back as
                // 'hello world ' with a trailing space.
                build.append(newline ? "\n" : " ");
            }

            return build.toString();
        }

		@Override
		public void run() {
			// Each task owns its bitmap, and finally hands it to the cache even when drawing
			// failed, so a failed row keeps a blank or partial image instead of being queued
			// again.
			Bitmap tmp = Bitmap.createBitmap(itemWidth, itemHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(tmp);

			try {
                // set text cookie to the renderer
                if (!useCurrentText) {

                    // Sample mode scales the path text multiplier on the copy by 0.7, e.g. 1.0
                    // becomes 0.7, before the sample text replaces the cookie's own.
                    if (cookie.getTextPathCookie() != null) {
                        float scale = cookie.getTextPathCookie().getTextSizeMultiplier();
                        cookie.getTextPathCookie().setTextSizeMultiplier(scale * 0.7f);
                    }
                    cookie.setText(defaultText);
                    textRenderer.setText(defaultText, false);
                    if (fontId > -1) {
                        cookie.setFontId(fontId);
                    }
                } else {
                    // Own-text mode still needs something to draw, so an empty text takes the
                    // sample.
                    if (TextUtils.isEmpty(cookie.getText())) {
                        cookie.setText(defaultText);
                    }
                }

                textRenderer.updateContainerBounds();
                textRenderer.applyCookieFull(cookie, useCurrentText, true, false);
                textRenderer.setHasOutline(cookie.getShadowRadius() > 0);
                // Rotation is forced to 0 so previews are drawn upright whatever angle the cookie
                // holds.
                textRenderer.setRotationAngle(0);

                textRenderer.updateContainerBounds();

                if (!useCurrentText) {
                    // The sample is wrapped to three lines before fitting; the path multiplier is
                    // then set back to 1 on the renderer's own details.
                    textRenderer.setText(wrapText(defaultText), false);
                    textRenderer.fitTextToContainer();
                    textRenderer.resetScale();

                    if (cookie.getTextPathCookie() != null) {
                        textRenderer.getTextPathDetails().setTextSizeMultiplier(1f);
                    }
                } else {
                    // disable vertical mode
                    textRenderer.setVerticalText(false, false);


                    // Horizontal text is wrapped; for an SVG bubble on a path the cookie's raw
                    // text is set first so wrapping starts from it.
                    if (!cookie.isVertical()) {

                        if (cookie.getTextPathCookie() != null &&  cookie.getDrawType() == DrawFigureBgHelper.DrawType.SVG) {
                            textRenderer.setTextValue(cookie.getText());
                        }

                        textRenderer.setTextValue(wrapText(textRenderer.getText()));
                    } else {
                        if (cookie.getDrawType() == DrawFigureBgHelper.DrawType.SVG || cookie.getTextPathCookie() != null) {
                            // Vertical text with a bubble or path is trimmed from the end until
                            // its text rect is no taller than 65% of the item width, 195 for a
                            // 300-wide item, then ends with a line break and '...'.
                            int maxHeight = (int) (itemWidth * .65f);
                            float rectHeight = textRenderer.getTextRect().height();
                            StringBuilder text = new StringBuilder(cookie.getText());

                            if (rectHeight > maxHeight) {
                                while (rectHeight > maxHeight) {
                                    text.deleteCharAt(text.length() - 1);

                                    textRenderer.setTextValue(text.toString());
                                    textRenderer.updateTextLayout();
                                    rectHeight = textRenderer.getTextRect().height();
                                }

                                // A trailing space is turned into the line break and a trailing
                                // newline is kept, so exactly one break precedes the ellipsis.
                                char lastSymbol = text.charAt(text.length() - 1);
                                if (lastSymbol == ' ') {
                                    text.deleteCharAt(text.length() - 1);
                                    text.append("\n");
                                } else if (lastSymbol != '\n') {
                                    text.append("\n");
                                }

                                text.append("...");

                                textRenderer.setTextValue(text.toString());
                            }

                        } else {
                            // Other vertical text gets a larger limit, 97% of the item width (291
                            // for a 300-wide item), and is trimmed the same way.
                            int maxWidth = (int) (itemWidth * 0.97);
                            float rectWidth = textRenderer.getTextRect().height();
                            StringBuilder text = new StringBuilder(cookie.getText());

                            if (rectWidth > maxWidth) {
                                while (rectWidth > maxWidth) {
                                    text.deleteCharAt(text.length() - 1);

                                    textRenderer.setTextValue(text.toString());
                                    textRenderer.updateTextLayout();
                                    rectWidth = textRenderer.getTextRect().height();
                                }

                                char lastSymbol = text.charAt(text.length() - 1);
                                if (lastSymbol == ' ') {
                                    text.deleteCharAt(text.length() - 1);
                                    text.append("\n");
                                } else if (lastSymbol != '\n') {
                                    text.append("\n");
                                }

                                text.append("...");

                                textRenderer.setTextValue(text.toString());
                            }
                        }
                    }

                    textRenderer.fitTextToContainer();
                    textRenderer.resetScale();
                }

                // SVG bubbles larger than the cell shrink by the tighter ratio: a 400 by 100
                // bubble in a 300 by 150 cell gives 0.75 from width and none from height, so a 100
                // percent text scale becomes 75.
                if (cookie.getDrawType() == DrawFigureBgHelper.DrawType.SVG) {
                    RectF bubbleBounds = textRenderer.getBubbleBounds();

                    float scale = 1;

                    if (bubbleBounds.width() > itemWidth) {
                        scale = itemWidth / bubbleBounds.width();
                    }

                    if (bubbleBounds.height() > itemHeight) {
                        scale = Math.min(scale, itemHeight / bubbleBounds.height());
                    }

                    if (scale < 1f) {
                        textRenderer.fitTextToWidth();
                        textRenderer.setScalePercent((int) (textRenderer.getTextScalePercent() * scale));
                    }
                }

                // Centering runs after every resize so the final size is what gets centered.
                textRenderer.alignToContainerCenter();
                textRenderer.centerHorizontally();

				textRenderer.updateFillTexture();
				textRenderer.updateBorderTexture();

				textRenderer.draw(canvas);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.log("createTemplateMini");
				Logger.logException(e);
			}
            finally {
                // Release runs even after a failure, before the next queued task takes the shared
                // renderer.
                textRenderer.release();
				final Bitmap result = tmp;
				// The refresh message is handled only after this runnable returns, so by then the
				// bitmap is cached and the id is no longer pending when rows rebind.
				handler.post(new Runnable() {
					@Override
					public void run() {
						bitmapCache.put(cookie.getId(), result);

						handler.obtainMessage(position).sendToTarget();
						pendingIds.remove(cookie.getId());
					}
				});
			}
		}
	}
}
