/*
 * Lays out the main screen for the current display. It sizes and places the image view from the
 * screen metrics, applies icons, optionally resets state and refreshes the dashboard, and creates
 * a display-sized overlay bitmap and canvas held in static fields of the activity. It then picks a
 * background from designSkin. showLayout decides whether icons are applied with 1 or with a value
 * derived from noCentralIcons.
 */
package com.zaltenor.jamalert.service;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RelativeLayout;

final class ImageLayoutUpdater implements Runnable {
	final JamalertServiceMainActivity activity;
	private final boolean showLayout;
	private final boolean resetState;

	ImageLayoutUpdater(JamalertServiceMainActivity activity, boolean showLayout, boolean resetState) {
		this.activity = activity;
		this.showLayout = showLayout;
		this.resetState = resetState;
	}

	@Override
	public final void run() {
		
		int w = 0;
		int h = 0;
		int y_displacement = 0;

		activity.getWindowManager().getDefaultDisplay().getMetrics(activity.displayMetrics);
		w = activity.displayMetrics.widthPixels;
		h = activity.displayMetrics.heightPixels;

		// 160/(160*density) reduces to 1/density, so 212 becomes 212*density pixels; height 1920
		// at density 3 gives (1920 - 636) / 2 = 642.
		y_displacement = (int) ((h - 212.0F / (160.0F / (160.0F * activity.displayMetrics.density))) / 2F);

		int extra_w = 0;
		int extra_h = 0;

		// Picks one of three tiers from y_displacement, e.g. 642 gives 330 by 140; extra_w only
		// seeds the LayoutParams, since params.width is replaced by 212*density below.
		if (y_displacement >= 140) {
			extra_w = 330;
			extra_h = 140;
		} else if (y_displacement >= 70) {
			extra_w = 165;
			extra_h = 70;
		} else {
			extra_w = 84;
			extra_h = 35;
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(extra_w, extra_h);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.width = (int) (212F / (160F / (160F * activity.displayMetrics.density)));
		// The top margin is half of what remains after extra_h: with 642 and 140 it is 251.
		params.setMargins(0, (y_displacement - extra_h) / 2, 0, 0);

		View imageLayout = activity.findViewById(R.id.imageView);
		imageLayout.setLayoutParams(params);

		imageLayout.setVisibility(View.INVISIBLE);

		if (showLayout) 
		{
			JamalertServiceMainActivity.applyIcons(activity, 1);
		} 
		else 
		{
			JamalertServiceMainActivity.applyIcons(activity, JamalertServiceMainActivity.noCentralIcons == 0 ? 1 : 0);
		}

		if (resetState) 
		{
			activity.resetState();
			activity.updateRtDashboard();
		}

		activity.mainImage = activity.findViewById(R.id.imageViewPaint);
		// A new display-sized ARGB_8888 bitmap replaces the shared overlay on each run, e.g.
		// 1080x1920 at 4 bytes per pixel is about 8 MB.
		JamalertServiceMainActivity.overlayBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		JamalertServiceMainActivity.overlayCanvas = new Canvas(JamalertServiceMainActivity.overlayBitmap);
		activity.mainImage.setImageBitmap(JamalertServiceMainActivity.overlayBitmap);

		RelativeLayout layout = activity.findViewById(R.id.relative);
		
		// designSkin values other than 1 to 4 leave the layout's current background unchanged.
		switch (JamalertServiceMainActivity.designSkin) 
		{
		case 1:
			layout.setBackgroundResource(R.drawable.app_background2);
			break;
		case 2:
			layout.setBackgroundResource(R.drawable.app_background3);
			break;
		case 3:
			layout.setBackgroundResource(R.drawable.app_background4);
			break;
		case 4:
			layout.setBackgroundResource(R.drawable.app_background5);
			break;
	}
	}// END OF run()
}
