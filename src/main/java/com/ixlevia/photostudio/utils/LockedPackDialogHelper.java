/*
 * Reacts to locked packs by picking a message for the pack's kind, showing a PackPurchaseDialog
 * with buy buttons, and running a billing flow. Control passes from handleLockedPack to
 * getLockedMessage and showPurchaseDialog. A button press calls startPurchase, which waits for the
 * billing controller to be ready, registers a one-shot purchase listener and launches the flow.
 * The caller's completion callback runs only when no purchase is needed or a purchase succeeds.
 */
package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.content.Context;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.data.FilterPackRepository;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.billing.client.BillingController;
import com.ixlevia.photostudio.billing.client.BillingPrefs;
import com.ixlevia.photostudio.billing.client.BillingProvider;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.visual.activities.BaseActivity;
import com.ixlevia.photostudio.visual.components.NoOpPackActions;
import com.ixlevia.photostudio.visual.components.PackPurchaseDialog;
import com.ixlevia.photostudio.visual.components.TextDialogCallbacks;

import java.util.List;

/**
 * Helper class used to show dialogs and messages for locked packs, as well
 * as to start purchase flows.
 */
public class LockedPackDialogHelper extends NoOpPackActions {
	private static boolean containsId(int[] arr, int id) {
		for (int i : arr) {
			if (i == id) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * When getBillingController returns null nothing happens, and the callback is never called.
	 * The purchase flow launches only after the controller reports ready.
	 */
	private static void startPurchase(final Activity activity, final BillingProvider billingProvider, final String sku, final TextDialogCallbacks.CompletionCallback callback) {

		// Start a purchase flow
		final BillingController billingController = billingProvider.getBillingController();
		if (billingController != null) {
			billingController.setReadyCallback(new BillingController.ReadyCallback() {
				
				@Override
				public void onReady() {
					
					// Listen for the update we get from purchase flow
					final BillingController.PurchaseListener updateListener = new BillingController.PurchaseListener() {
						@Override
						public void onPurchaseError() {
							if (EffectConstants.enabled) {
								System.out.println("::::onPurchaseError");
							}
							
							billingController.removeListener(this);
						}
						
						@Override
						public void onPurchasesChanged(List<String> skus, boolean success) {
							if (EffectConstants.enabled) {
								System.out.println("::::onPurchaseUpdated");
							}
							
							// Only the first SKU is marked purchased. The registry refresh and
							// ViewHelper.onDestroyActivity run only when markPurchased returns
							// true, while the callback runs for any successful update.
							if (success && !skus.isEmpty()) {
								
								// Refresh pack status
								if (ServiceLocator.getStoreRegistry().markPurchased(skus.get(0))) {
									ServiceLocator.getStoreRegistry().refresh();
									ViewHelper.onDestroyActivity(activity);
								}
								
								// Notify callback
								if (callback != null) {
									callback.onComplete();
								}
							}
							
							billingController.removeListener(this);
						}
					};
				
					billingController.addListener(updateListener);
					billingController.launchPurchaseFlow(activity, sku);
				}
			});
		}
	}
	
	public LockedPackDialogHelper() {
	}

	@Override
	public String getLockedMessage(Context context, int packId) {
		String name = ServiceLocator.getStoreRegistry().getPackName(packId);
		
		// Packs in the default filter order get the buy-filters text and all others the short
		// locked text; both are formatted with the pack name.
		if (containsId(FilterPackRepository.getDefaultOrder(), packId)) {
			return context.getResources().getString(R.string.buy_filers_message, name);
		} else {
			return context.getResources().getString(R.string.locked_content_message_short, name);
		}
	}
	
	@Override
	public void handleLockedPack(final BaseActivity activity, final int packId, final String type, TextDialogCallbacks.CompletionCallback callback) {
		Pack pack = ServiceLocator.getStoreRegistry().getPack(packId);
		
		// For pack id 0 or a disabled pack no purchase is offered, so the callback runs at once
		// and no dialog appears.
		if (packId == 0 || !pack.isEnabled()) {
			if (callback != null) {
				callback.onComplete();
			}
		} else {
			String message = getLockedMessage(activity, packId);
			showPurchaseDialog(activity, message, packId, type, callback);
		}
	}
	
	@Override
	public void showPurchaseDialog(final BaseActivity activity, String message, final int packId,
			final String type, final TextDialogCallbacks.CompletionCallback callback) {
		// Build the dialog
		PackPurchaseDialog.Builder builder = PackPurchaseDialog.newBuilder(packId)
				.setMessage(message)
				.setPositiveTextResId(R.string.close);
		
		// Display purchase button
		final Pack pack = ServiceLocator.getStoreRegistry().getPack(packId);
		// Filter packs get two buy buttons, one for the pack and one for the "filterbundle1"
		// bundle; other types get a single buy-now button. The pack price comes from BillingPrefs
		// under the pack's name, with "0.99$" when none is stored. The bundle price comes from the
		// cached "BUNDLE_PRICE_STRING".
		if ("filter".equals(type)) {
			String price = BillingPrefs.getString(activity,
					ServiceLocator.getStoreRegistry().getPack(packId).getName());
			if (price == null) {
				price = "0.99$";
			}
			String text1 = activity.getResources().getString(R.string.buy_filters_pack_text, price);
			
			String bundle = ServiceLocator.getResourceLoader().getCached("BUNDLE_PRICE_STRING");
			String text2 = activity.getResources().getString(R.string.buy_filters_bundle_text, bundle);
			
			builder.setNegativeText(text1)
				.setNeutralText(text2)
				.setNeutralIcon(R.drawable.ic_alert_buy_icon);
			
		} else {
			builder.setNegativeTextResId(R.string.buy_now);
		}
		builder.setNegativeIcon(R.drawable.ic_alert_buy_icon);
		
		// handle button presses
		builder.build().setButtonListener(new PackPurchaseDialog.ButtonListener() {
			
			@Override
			public void onNegativeClick() {
				// The activity serves as both the launching Activity and the BillingProvider, and
				// the pack's name is used as the SKU to buy.
				startPurchase(activity, activity, pack.getName(), callback);
			}
			
			@Override
			public void onNeutralClick() {
				startPurchase(activity, activity, "filterbundle1", callback);
			}
		}).show(activity);
	}
}
