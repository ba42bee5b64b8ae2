/*
 * Shows a swipeable preview of captured or stored photos and videos, with a bottom button bar that
 * is rebuilt whenever a page is selected. onCreateView picks the page list: a single path when a
 * camera bitmap exists, or for a video shown from CameraActivity; otherwise the stored file list.
 * The pager adapter builds one page fragment per entry in paths. The bottom controls and the
 * activity toolbar slide away three seconds after being shown; toggleControls brings them back,
 * and onStart and onStop restart the timer and restore the toolbar. Button clicks become share
 * intents, editor activities or calls on the host's ControlsListener.
 */
package com.ixlevia.cameraplus.visual.components;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.core.CameraUtils2;
import com.ixlevia.cameraplus.visual.CameraActivity;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Photo;
import com.ixlevia.photostudio.utils.ImageListStorage;
import com.ixlevia.photostudio.utils.PhotoHolder;
import com.ixlevia.photostudio.visual.activities.StickerChooserActivity;
import com.ixlevia.photostudio.visual.activities.TextEditorActivity;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class PreviewBottomSheetFragment extends Fragment implements View.OnClickListener {
    private ViewPager viewPager;
    private PreviewPagerAdapter pagerAdapter;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * One path per pager page. An entry with no value falls back to CameraApplication.imagePath
     * wherever it is read.
     */
    private JSONArray paths;
    /**
     * Holds -1 until selectPage runs; prepareCurrentPage skips work while it is -1.
     */
    private int currentPosition;
    /**
     * The host context, cast in onCreateView; the host must implement ControlsListener.
     */
    private ControlsListener listener;
    /**
     * The fragment's arguments, or an empty bundle when none were given; each page's arguments
     * start as a copy of it.
     */
    private Bundle arguments;
    private int startPosition;
    private ViewGroup rootView;
    /**
     * Captured once in onCreateView: true when CameraApplication.sourceBitmap was non-null. It
     * selects single-page mode and stops getItem from reusing the original arguments.
     */
    private boolean cameraInitialized;
    private boolean controlsVisible;
    /**
     * When true, the bar holds only discard and save.
     */
    private boolean fromExternalApp;

    private LinearLayout additionalButtonsLayout;

    /**
     * Holds the VK button in a Russian locale and the Facebook button otherwise. Like the other
     * network fields below, it is set when the app is first found and never cleared, so later
     * rebuilds add the same view again.
     */
    private View vkButton;
    private View twitterButton;
    private View instagramButton;
    private View viberButton;
    private View whatsappButton;

    /**
     * The pending auto-hide timer; it is disposed before a new one is scheduled, so only one is
     * pending at a time.
     */
    private io.reactivex.disposables.Disposable hideDisposable;
    /**
     * The running slide animation; it is cancelled before a new one starts, so two animations
     * never drive the same translationY.
     */
    private Animator animatorSet;

    /**
     * -1 means no page has been selected yet, and the controls start out shown.
     */
    public PreviewBottomSheetFragment() {
        currentPosition = -1;
        controlsVisible = true;
    }

    /**
     * Empty hook that onCreateView calls after loading the stored file list.
     */
    public void onDataReady() {
    }

    public void onFragmentHidden() {
    }

    public void onPageReset() {
    }

    private Intent createShareIntent(String sourcePackage, String path, boolean isVideo) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        if (path != null) {
            intent.putExtra(Intent.EXTRA_STREAM, CameraApplication.getMediaUri(getContext(), path));
        }
        intent.setType(isVideo ? "video/mp4" : "image/*");

        List<ResolveInfo> resolveInfos = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // When nothing at all can handle the intent, the untargeted intent is returned non-null,
        // so callers treat the app as available.
        if (resolveInfos.isEmpty()) {
            return intent;
        }

        boolean appFound = false;
        for (ResolveInfo resolveInfo : resolveInfos) {
            final String packageName = resolveInfo.activityInfo.packageName.toLowerCase();
            final String activityName = resolveInfo.activityInfo.name.toLowerCase();

            if (packageName.contains(sourcePackage) || activityName.contains(sourcePackage)) {
                intent.setPackage(resolveInfo.activityInfo.packageName);
                appFound = true;
                break;
            }
        }

        // Some apps handle the intent but none match sourcePackage, so the result is null and
        // callers skip that network.
        if (!appFound) {
            intent = null;
        }
        return intent;
    }

    /**
     * onCreateView reads the keys PATH, POSITION and IS_FROM_EXTERNAL_APP from this bundle.
     */
    public static PreviewBottomSheetFragment newInstance(Bundle bundle) {
        PreviewBottomSheetFragment fragment = new PreviewBottomSheetFragment();
        fragment.setArguments(bundle);
        return  fragment;
    }

    /**
     * Rebuilds the bottom bar from scratch. In external-app mode it adds discard then save.
     * Otherwise it adds a button for each installed network, may move the edit, text, sticker and
     * delete buttons into the bar, and always adds the share button last.
     */
    private void setupBottomButtons(final boolean isVideo) {
        LinearLayout buttonsLayout = (LinearLayout) rootView.findViewById(R.id.result_screen_buttons_layout);
        // The same layout parameters are shared by every button, and weight 1 splits the bar's
        // width evenly between them.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.weight = 1.0f;

        // Clears the bar first, because selectPage calls this again on each page change.
        buttonsLayout.removeAllViews();

        if (fromExternalApp) {
            PreviewBottomButton saveButton = new PreviewBottomButton(getActivity());
            saveButton.setId(R.id.button_save);
            saveButton.setImageResource(R.drawable.save);
            saveButton.setOnClickListener(this);

            PreviewBottomButton discardButton = new PreviewBottomButton(getActivity());
            discardButton.setId(R.id.button_discard);
            discardButton.setImageResource(R.drawable.discard);
            discardButton.setOnClickListener(this);

            buttonsLayout.addView(discardButton, layoutParams);
            buttonsLayout.addView(saveButton, layoutParams);

            additionalButtonsLayout.setVisibility(View.GONE);
        }
        else {
            PreviewBottomButton shareButton = new PreviewBottomButton(getActivity());
            shareButton.setId(R.id.button_share);
            shareButton.setImageResource(R.drawable.share);
            shareButton.setOnClickListener(this);

            // The language is checked the same way in onClick, so the fb/vk slot shares to the app
            // whose icon it shows.
            if (Locale.getDefault().getLanguage().equals("ru")) {
                Intent intent = createShareIntent("vk", null, isVideo);
                if (intent != null) {
                    vkButton = new PreviewBottomButton(getActivity());
                    vkButton.setId(R.id.button_fb_vk);
                    ((PreviewBottomButton) vkButton).setImageResource(R.drawable.vk);
                    vkButton.setOnClickListener(this);
                }
            } else {
                Intent intent = createShareIntent("facebook.katana", null, isVideo);
                if (intent != null) {
                    vkButton = new PreviewBottomButton(getActivity());
                    vkButton.setId(R.id.button_fb_vk);
                    ((PreviewBottomButton) vkButton).setImageResource(R.drawable.fb);
                    vkButton.setOnClickListener(this);
                }
            }

            Intent intent = createShareIntent("instagram", null, isVideo);
            if (intent != null) {
                instagramButton = new PreviewBottomButton(getActivity());
                instagramButton.setId(R.id.button_instagram);
                ((PreviewBottomButton) instagramButton).setImageResource(R.drawable.instagram);
                instagramButton.setOnClickListener(this);
            }

            intent = createShareIntent("viber", null, isVideo);
            if (intent != null) {
                viberButton = new PreviewBottomButton(getActivity());
                viberButton.setId(R.id.button_viber);
                ((PreviewBottomButton) viberButton).setImageResource(R.drawable.networks_icons_ic_viber);
                viberButton.setOnClickListener(this);
            }

            intent = createShareIntent("whatsapp", null, isVideo);
            if (intent != null) {
                whatsappButton = new PreviewBottomButton(getActivity());
                whatsappButton.setId(R.id.button_whatsapp);
                ((PreviewBottomButton) whatsappButton).setImageResource(R.drawable.networks_icons_ic_whatsapp);
                whatsappButton.setOnClickListener(this);
            }

            intent = createShareIntent("twitter", null, isVideo);
            if (intent != null) {
                twitterButton = new PreviewBottomButton(getActivity());
                twitterButton.setId(R.id.button_twitter);
                ((PreviewBottomButton) twitterButton).setImageResource(R.drawable.tw);
                twitterButton.setOnClickListener(this);
            }

            // Максимум 4 кнопки должно поместиться
            int freeSpace = 4;

            if (vkButton != null) {
                freeSpace--;
                buttonsLayout.addView(vkButton, layoutParams);
            }
            if (instagramButton != null) {
                freeSpace--;
                buttonsLayout.addView(instagramButton, layoutParams);
            }
            if (twitterButton != null) {
                freeSpace--;
                buttonsLayout.addView(twitterButton, layoutParams);
            }
            if (viberButton != null) {
                freeSpace--;
                buttonsLayout.addView(viberButton, layoutParams);
            }
            if (whatsappButton != null) {
                freeSpace--;
                buttonsLayout.addView(whatsappButton, layoutParams);
            }
            // Если осталось больше двух мест, кнопки редактирования переносятся на нижнюю панель
            if (freeSpace > 2) {
                // Edit is offered for any photo, but for a video only when some app handles
                // ACTION_EDIT for video/mp4.
                if (!isVideo || hasEditApp()) {
                    PreviewBottomButton editButton = new PreviewBottomButton(getActivity());
                    editButton.setId(R.id.button_edit);
                    editButton.setImageResource(R.drawable.edit);
                    editButton.setOnClickListener(this);
                    buttonsLayout.addView(editButton, layoutParams);
                }
                if (!isVideo) {
                    PreviewBottomButton textButton = new PreviewBottomButton(getActivity());
                    textButton.setId(R.id.button_text);
                    textButton.setImageResource(R.drawable.text_white);
                    textButton.setOnClickListener(this);
                    buttonsLayout.addView(textButton, layoutParams);

                    PreviewBottomButton stickerButton = new PreviewBottomButton(getActivity());
                    stickerButton.setId(R.id.button_sticker);
                    stickerButton.setImageResource(R.drawable.lib_ic_sticker_white);
                    stickerButton.setOnClickListener(this);
                    buttonsLayout.addView(stickerButton, layoutParams);
                }

                PreviewBottomButton deleteButton = new PreviewBottomButton(getActivity());
                deleteButton.setId(R.id.button_delete);
                deleteButton.setImageResource(R.drawable.remove);
                deleteButton.setOnClickListener(this);
                buttonsLayout.addView(deleteButton, layoutParams);
                // A GONE additional layout marks the edit buttons as moved into the bar; the check
                // below and both slide methods skip it while it is GONE.
                additionalButtonsLayout.setVisibility(View.GONE);
            }
            buttonsLayout.addView(shareButton, layoutParams);

            // The additional layout is still in use, so its static buttons are wired here and text
            // and sticker are hidden for videos.
            if (additionalButtonsLayout.getVisibility() != View.GONE) {
                View editButton = additionalButtonsLayout.findViewById(R.id.button_edit);
                editButton.setOnClickListener(this);

                View textButton = additionalButtonsLayout.findViewById(R.id.button_text);
                textButton.setOnClickListener(this);
                if (isVideo) {
                    textButton.setVisibility(View.GONE);
                } else {
                    textButton.setVisibility(View.VISIBLE);
                }

                View stickerButton = additionalButtonsLayout.findViewById(R.id.button_sticker);
                stickerButton.setOnClickListener(this);
                if (isVideo) {
                    stickerButton.setVisibility(View.GONE);
                } else {
                    stickerButton.setVisibility(View.VISIBLE);
                }

                View deleteButton = additionalButtonsLayout.findViewById(R.id.button_delete);
                deleteButton.setOnClickListener(this);
            }
        }
    }

    /**
     * Shares the current page's file to one app. The path comes from paths at the pager index,
     * then from the last camera image; with neither it does nothing. Nothing starts when
     * createShareIntent returns null.
     */
    private void shareViaNetwork(final String sourcePackage) {
        int currentItem = viewPager.getCurrentItem();
        String path = paths.optString(currentItem, null);
        if (path == null) {
            path = CameraApplication.imagePath;
            if (path == null) {
                return;
            }
        }

        Intent intent = createShareIntent(sourcePackage, path, ImageListStorage.isVideoPath(path));
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * After 3000 ms the timer's value is delivered on the main thread, because hideControls
     * touches views.
     */
    private void scheduleAutoHide() {
        if (hideDisposable != null) {
            hideDisposable.dispose();
        }

        hideDisposable = io.reactivex.Observable.timer(3000L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        hideControls();
                    }
                });
    }

    /**
     * Slides the bottom controls down by their own height and the activity toolbar up by its own
     * height, both at once. Each animation starts from the current translation, so interrupting a
     * show does not make the views jump. Does nothing once the fragment is detached.
     */
    private void hideControls() {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        controlsVisible = false;
        // The additional layout vanishes at once instead of animating; a GONE layout stays GONE so
        // the moved-buttons state survives.
        if (additionalButtonsLayout.getVisibility() != View.GONE) {
            additionalButtonsLayout.setVisibility(View.INVISIBLE);
        }

        View controlsLayout = rootView.findViewById(R.id.bottom_component_layout);
        View toolbar = activity.findViewById(R.id.my_toolbar);

        ObjectAnimator animation2 = ObjectAnimator.ofFloat(controlsLayout, View.TRANSLATION_Y, controlsLayout.getTranslationY(), controlsLayout.getHeight());
        ObjectAnimator animation3 = ObjectAnimator.ofFloat(toolbar, View.TRANSLATION_Y, toolbar.getTranslationY(), -toolbar.getHeight());

        if (animatorSet != null) {
            animatorSet.cancel();
        }
        animatorSet = new AnimatorSet();
        ((AnimatorSet) animatorSet).play(animation2).with(animation3);

        animatorSet.start();
    }

    /**
     * Mirrors hideControls and brings both views back to a translation of 0.
     */
    private void showControls() {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        controlsVisible = true;
        if (additionalButtonsLayout.getVisibility() != View.GONE) {
            additionalButtonsLayout.setVisibility(View.VISIBLE);
        }

        View controlsLayout = rootView.findViewById(R.id.bottom_component_layout);
        View toolbar = activity.findViewById(R.id.my_toolbar);

        ObjectAnimator animation2 = ObjectAnimator.ofFloat(controlsLayout, View.TRANSLATION_Y, controlsLayout.getTranslationY(), 0.0f);
        ObjectAnimator animation3 = ObjectAnimator.ofFloat(toolbar, View.TRANSLATION_Y, toolbar.getTranslationY(), 0.0f);

        if (animatorSet != null) {
            animatorSet.cancel();
        }
        animatorSet = new AnimatorSet();
        ((AnimatorSet) animatorSet).play(animation2).with(animation3);

        animatorSet.start();
    }

    /**
     * For a video, offers a chooser of ACTION_EDIT apps. For a photo, launches a fixed external
     * package and passes the path as plain text; when that package is not installed, a dialog
     * offers to open its store page.
     */
    private void editInExternalApp() {
        int currentItem = viewPager.getCurrentItem();
        String path = paths.optString(currentItem, null);
        if (path == null) {
            path = CameraApplication.imagePath;
            if (path == null) {
                return;
            }
        }

        if (ImageListStorage.isVideoPath(path)) {
            Intent videoIntent = new Intent(Intent.ACTION_EDIT);
            videoIntent.setDataAndType(CameraApplication.getMediaUri(getContext(), path), "video/mp4");
            startActivity(Intent.createChooser(videoIntent, getString(R.string.edit)));
        }
        else {
            PackageManager pm = getActivity().getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage("com.voicerecord.highquality");
            if (intent == null) {
                intent = pm.getLaunchIntentForPackage("com.voicerecord.highquality");
            }

            if (intent == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Photo Studio")
                        .setIcon(null)
                        .setMessage(R.string.photo_studio_install_message)
                        .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CameraApplication.openMarket(getContext(), "com.voicerecord.highquality");
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            else {
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, path);
                intent.setType("text/plain");
                startActivity(intent);
            }
        }
    }

    /**
     * Shares the current file through the system chooser under request code 1, using the same path
     * fallback as shareViaNetwork.
     */
    private void shareImage() {
        int currentItem = viewPager.getCurrentItem();
        String path = paths.optString(currentItem, null);
        if (path == null) {
            path = CameraApplication.imagePath;
            if (path == null) {
                return;
            }
        }

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, CameraApplication.getMediaUri(getContext(), path));
        share.setType(ImageListStorage.isVideoPath(path) ? "video/mp4" : "image/*");
        startActivityForResult(Intent.createChooser(share, getResources().getText(R.string.send_to)), 1);
    }

    /**
     * True when at least one installed activity handles ACTION_EDIT for video/mp4.
     */
    private boolean hasEditApp() {
        Intent videoIntent = new Intent(Intent.ACTION_EDIT);
        videoIntent.setType("video/mp4");
        List<ResolveInfo> resolveInfos = getActivity().getPackageManager().queryIntentActivities(videoIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return !resolveInfos.isEmpty();
    }

    /**
     * Stores the current path in the resource loader, clears the selected URI and loads the photo
     * into PhotoHolder before opening the sticker chooser. The activity, not this fragment, starts
     * the chooser, so the result arrives at the activity under 10003.
     */
    private void openStickerChooser() {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        ServiceLocator.getResourceLoader().putString("SELECTED_PATH", getCurrentPath());
        ServiceLocator.getResourceLoader().putString("SELECTED_URI", "");
        PhotoHolder.getInstance().setPhoto(Photo.create(getCurrentPath(), "", activity.getContentResolver()));
        // The history holds only this picture's edits, counted from its base entry.
        ServiceLocator.getOperationsManager().resetWithBitmap(null);

        Bundle bundle = new Bundle();
        bundle.putBoolean("SHOW_TAGS", false);
        bundle.putBoolean("HIDE_CREATE_BUTTON", true);

        Intent intent = new Intent(activity, StickerChooserActivity.class);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, 10003);
    }

    /**
     * Prepares the same shared state as openStickerChooser, then starts the text editor from the
     * activity under request code 10004.
     */
    private void openTextEditor() {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }
        ServiceLocator.getResourceLoader().putString("SELECTED_PATH", getCurrentPath());
        ServiceLocator.getResourceLoader().putString("SELECTED_URI", "");
        PhotoHolder.getInstance().setPhoto(Photo.create(getCurrentPath(), "", activity.getContentResolver()));
        ServiceLocator.getOperationsManager().resetWithBitmap(null);

        Intent intent = new Intent(activity, TextEditorActivity.class);
        activity.startActivityForResult(intent, 10004);
    }

    /**
     * Showing also schedules the auto-hide, so the controls disappear again after 3 seconds unless
     * toggled first.
     */
    public void toggleControls() {
        if (controlsVisible) {
            hideControls();
        }
        else {
            showControls();
            scheduleAutoHide();
        }
    }

    /**
     * instantiateItem returns the page fragment already held for this position, or creates one.
     * When the page has no path yet, the paths entry decides whether the bar is built for a video.
     */
    public void selectPage(int position) {
        currentPosition = position;
        String currentPath = ((PageFragment) pagerAdapter.instantiateItem(viewPager, position)).getPath();
        if (TextUtils.isEmpty(currentPath)) {
            currentPath = paths.optString(position);
        }

        boolean isVideo = ImageListStorage.isVideoPath(currentPath);
        setupBottomButtons(isVideo);
    }

    public int getCurrentPosition() {
        return viewPager.getCurrentItem();
    }

    /**
     * Returns the page fragment's own path, which can be empty; unlike the click handlers, it does
     * not fall back to the camera image path.
     */
    public String getCurrentPath() {
        return ((PageFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).getPath();
    }

    public void setPreviewBitmap(Bitmap bitmap, int photoSourceTypeId, int effectType) {
        ((PageFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).setBitmap(bitmap, photoSourceTypeId, effectType);
    }

    /**
     * Once the pager exists, this replaces the forwarding listener set in onCreateView. Page
     * changes then go straight to the given listener and no longer reschedule the auto-hide.
     */
    public void setPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(listener);
        }
    }

    public void runOnCurrentPage(Runnable postVideoRelease) {
        ((PageFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).runAfterVideoRelease(postVideoRelease);
    }

    public void refreshCurrentPage() {
        ((PageFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).loadImage();
    }

    public void releaseCurrentPage() {
        ((PageFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).releaseBitmap();
    }

    public void setCurrentPath(String path) {
        ((PageFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).setPath(path);
    }

    /**
     * Together with POSITION_NONE in the adapter, every page is rebuilt from the new list.
     */
    public void setPaths(JSONArray paths) {
        this.paths = paths;
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Makes sure a page fragment exists for the last selected position; does nothing before any
     * selectPage call.
     */
    public void prepareCurrentPage() {
        if (currentPosition != -1) {
            PageFragment pageFragment = (PageFragment) pagerAdapter.instantiateItem(viewPager, currentPosition);
        }
    }

    /**
     * Delete, discard and save end by calling setEnabledState; every other button returns early
     * and leaves the listener's state unchanged.
     */
    @Override
    public void onClick(View view) {
        boolean enabled = true;
        switch (view.getId()) {
            case R.id.button_delete:
                String path = ((PageFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).getPath();
                // Если у страницы нет пути, берётся путь последнего снимка камеры
                if (TextUtils.isEmpty(path)) {
                    path = CameraApplication.imagePath;
                }

                // removeFile returns the position to show next, which the listener receives with
                // the deleted path. Passing false then disables the controls. With no path at all,
                // the method returns without notifying the listener.
                if (!TextUtils.isEmpty(path)) {
                    int nextPosition = ImageListStorage.removeFile(getContext(), path);
                    listener.onItemSelected(path, nextPosition);
                    enabled = false;
                }
                else {
                    return;
                }
                break;

            case R.id.button_discard:
                listener.reset();
                break;

            case R.id.button_save:
                listener.apply();
                break;

            case R.id.button_share:
                shareImage();
                return;

            case R.id.button_edit:
                editInExternalApp();
                return;

            case R.id.button_text:
                openTextEditor();
                return;

            case R.id.button_sticker:
                openStickerChooser();
                return;

            case R.id.button_instagram:
                shareViaNetwork("instagram");
                return;

            case R.id.button_viber:
                shareViaNetwork("viber");
                return;

            case R.id.button_whatsapp:
                shareViaNetwork("whatsapp");
                return;

            case R.id.button_fb_vk:
                String network = "facebook.katana";
                if (Locale.getDefault().getLanguage().equals("ru")) {
                    network = "vk";
                }
                shareViaNetwork(network);
                return;

            case R.id.button_twitter:
                shareViaNetwork("twitter");
                return;

            default:
                return;
        }

        listener.setEnabledState(enabled);
    }

    /**
     * paths must be filled before the adapter is created, because getCount reads it. In
     * single-page mode the bar is built here and then rebuilt by selectPage below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String path = null;
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_preview_bottom_sheet, null);
        listener = (ControlsListener)getContext();

        rootView.setBackgroundResource(R.color.preview_background);
        additionalButtonsLayout = (LinearLayout) rootView.findViewById(R.id.additional_buttons_layout);

        arguments = getArguments();
        if (arguments != null) {
            path = arguments.getString("PATH");
            startPosition = arguments.getInt("POSITION");
            fromExternalApp = arguments.getBoolean("IS_FROM_EXTERNAL_APP");
        }
        else {
            arguments = new Bundle();
        }

        cameraInitialized = CameraApplication.sourceBitmap != null;
        boolean isVideo = ImageListStorage.isVideoPath(path);

        // In single-page mode the list holds just the PATH argument, even when that is null.
        if (cameraInitialized || (isVideo && getActivity() instanceof CameraActivity)) {
            paths = new JSONArray();
            try {
                paths.put(0, path);
            }
            catch (JSONException e) {
                // Игнорируем
            }
            setupBottomButtons(isVideo);
        }
        else {
            paths = ImageListStorage.getFiles(getActivity());
            onDataReady();
        }

        viewPager = (SafeViewPager) rootView.findViewById(R.id.result_pager);
        pagerAdapter = new PreviewPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(position);
                }
                else {
                    selectPage(position);
                }

                scheduleAutoHide();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
        // setCurrentItem does not report the start page in every case, for example when position 0
        // is already current. The explicit call below therefore sets up the first page's buttons
        // either way.
        viewPager.setCurrentItem(startPosition);
        // Keeps up to 4 pages on each side alive, so instantiateItem lookups near the current page
        // find existing fragments.
        viewPager.setOffscreenPageLimit(4);

        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(startPosition);
        }
        else {
            selectPage(startPosition);
        }

        // 128 out of 255 gives the bottom controls and the toolbar about half opacity.
        CameraUtils2.setViewAlpha(rootView.findViewById(R.id.bottom_component_layout), 128);
        CameraUtils2.setViewAlpha(getActivity().findViewById(R.id.my_toolbar), 128);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saves startPosition rather than the pager's current item; onCreateView reads these values
     * from getArguments, not from the saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("POSITION", startPosition);
        outState.putBoolean("IS_FROM_EXTERNAL_APP", fromExternalApp);
    }

    /**
     * Brings the controls back if they were hidden when the fragment stopped, then restarts the
     * 3-second timer.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!controlsVisible) {
            showControls();
        }
        scheduleAutoHide();
    }

    /**
     * Ends any running slide at its final values and puts the toolbar back at translation 0, so
     * the activity's toolbar is not left off-screen.
     */
    @Override
    public void onStop() {
        Activity activity = getActivity();

        if (activity != null) {
            if (animatorSet != null && animatorSet.isRunning()) {
                animatorSet.end();
            }

            View toolbar = activity.findViewById(R.id.my_toolbar);
            toolbar.setTranslationY(0.0f);
        }

        super.onStop();
    }

    /**
     * Page count follows paths.length(), so paths must be set before the adapter is attached.
     */
    private class PreviewPagerAdapter extends FragmentStatePagerAdapter {

        PreviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return paths.length();
        }

        @Override
        public Fragment getItem(int position) {
            // On the start page in list mode, the original arguments are passed unchanged,
            // including their PATH and POSITION, while that PATH still matches the list entry.
            if (position == startPosition && !cameraInitialized
                    && TextUtils.equals(paths.optString(position, ""), arguments.getString("PATH"))) {
                return Fragment.instantiate(getContext(), PageFragment.class.getName(), arguments);
            }

            // Every other page gets a copy of the arguments with PATH replaced. An empty entry
            // becomes the last camera image path, and POSITION stays as the original start
            // position.
            Bundle newArguments = new Bundle(arguments);
            String path = paths.optString(position, "");
            newArguments.putString("PATH", path.isEmpty() ? CameraApplication.imagePath : path);
            return Fragment.instantiate(getContext(), PageFragment.class.getName(), newArguments);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as changed makes notifyDataSetChanged recreate all pages, which
            // setPaths relies on.
            return POSITION_NONE;
        }
    }
}
