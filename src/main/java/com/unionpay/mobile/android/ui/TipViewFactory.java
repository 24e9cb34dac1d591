/*
 * Builds the content view for a TipPopup: a RelativeLayout with a close icon pinned to the right
 * edge and a scroll view holding the tip text to its left, both centred vertically. The factory
 * reads the owner's context and icon size, creates the text view through the owner's
 * createTextView, and stores it back into the owner's textView field. TipPopup.show only sets text
 * once that field is filled; before createContentView has run, the text is skipped.
 */
package com.unionpay.mobile.android.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.unionpay.mobile.android.global.GlobalDimens;
import com.unionpay.mobile.android.resource.ResourceProvider;

/**
 * Factory for creating a text-view based popup. The text will be shown on this
 * text-view.
 */
final class TipViewFactory implements PopupWindowWrapper.ContentFactory {

	/**
	 * Supplies context, icon size and text styling, and receives the created text view.
	 */
	final TipPopup owner;

	/** The icon of the popup window. */
	final int imageId;

	TipViewFactory(TipPopup tip) {
		this.owner = tip;
		
		// Passed to ResourceProvider.getDrawable; when it yields no drawable, the platform delete
		// icon is used instead.
		this.imageId = 1000;
	}

	/** Create the text-view based popup. */
	@Override
	public final View createContentView() {
		RelativeLayout layout = new RelativeLayout(this.owner.context);
		layout.setBackgroundColor(0xE1FBE9B8);
		
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		layout.setLayoutParams(layoutParams);
		
		ResourceProvider resProvider = ResourceProvider
				.getInstance(this.owner.context);

		Drawable drawable = resProvider.getDrawable(imageId);
		
		ImageView view = new ImageView(this.owner.context);
		// An id is needed so the LEFT_OF rule below can refer to this icon.
		view.setId(view.hashCode());
		
		// Check the icon resource.
		if (drawable != null) {
			view.setBackgroundDrawable(drawable);
		} else {
			view.setBackgroundResource(android.R.drawable.ic_delete);
		}
		view.setOnClickListener(new CloseIconListener(owner));

        // Square of iconSize, which is twice the measured text height of the content given to
        // TipPopup; for example, bounds 20 px high give a 40 x 40 icon, and null content gives 0.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(this.owner.iconSize,this.owner.iconSize);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		layout.addView(view,lp);
		
		// Stored in the owner so later show calls can set the text on this same view.
		this.owner.textView = this.owner.createTextView();
		
		ScrollView scrollView = new ScrollView(this.owner.context);
		scrollView.addView(this.owner.textView);
		
		RelativeLayout.LayoutParams scrollparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		scrollparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		scrollparams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		// Keeps the scroll view from running under the close icon.
		scrollparams.addRule(RelativeLayout.LEFT_OF, view.getId());
		scrollparams.leftMargin = GlobalDimens.contentMargin;
		layout.addView(scrollView,scrollparams);
		
		return layout;
	}
}
