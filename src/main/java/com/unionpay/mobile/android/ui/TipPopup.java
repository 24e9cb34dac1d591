package com.unionpay.mobile.android.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

/**
 * A popup window that shows a text in a scroll view with a close icon on its
 * right.
 */
public final class TipPopup {

	Context context = null;
	
	/** The popup window object */
	PopupWindowWrapper popup = null;

	int iconSize;

	TextView textView = null;
	
	/**
	 * The context must be set before measuring, because measuring builds a throwaway text view
	 * from it.
	 */
	public TipPopup(Context context, String content) {
		this.context = context;
		// Save the context of activity.
		this.iconSize = measureTextHeight(content)*2;

		TipViewFactory tipPopupView = new TipViewFactory(this);

		// Get the width of text-view.
		TextView tempTextView = createTextView();
		// The width measured here is not used afterwards; only the height below sizes the popup.
		TextPaint textPaint = tempTextView.getPaint();
		
		int width = 0;
		
		if(textPaint != null && content != null){  
            Rect localRect = new Rect();  
            textPaint.getTextBounds(content, 0, content.length(), localRect);  
            width = localRect.width();  
        }  
		
		int height = measureTextHeight(content);
		
		// Create the text-view based popup one.
		this.popup = new PopupWindowWrapper(height, tipPopupView);
	}
	
	/**
	 * Returns the pixel height of the text's bounding box at the popup's text size, or 0 when the
	 * content is null.
	 */
	private int measureTextHeight(String content){
		
		int height = 0;

		TextView tempTextView = createTextView();
		TextPaint textPaint = tempTextView.getPaint();
		
		if(textPaint != null && content != null){  
            Rect localRect = new Rect();  
            textPaint.getTextBounds(content, 0, content.length(), localRect);  
            height = localRect.height();  
        }  

		return height;
	}
	
	/**
	 * Create a text view for description text showing.
	 * 
	 * @return The created text view.
	 */
	final TextView createTextView() {
		// Create a dark-colored text view.
		TextView textView = new TextView(this.context);
		textView.setTextColor(0xFF604A0F);
		textView.setTextSize(14);
		return textView;
	}
	
	/**
	 * Dismiss the popup window.
	 */
	public final void dismiss2() {
		// Dismiss the popup only when necessary.
		if (this.popup != null && this.popup.getPopupWindow() != null
				&& this.popup.getPopupWindow().isShowing()) {
			this.popup.getPopupWindow().dismiss();
			return;
		}
	}

	/**
	 * Show the popup window at a specified anchor.
	 * 
	 * @param anchor
	 *            The anchor which the popup will be shown on.
	 * @param text
	 *            The description text of popup window.
	 */
	public final void show(View anchor, String text) {
		// The text view exists only after the factory has built the content view, so a text set
		// before the first build is dropped.
		if (text != null && this.textView != null) {
			this.textView.setText(text);
		}

		// Throws if called after the constructor failed to create the wrapper, since the popup is
		// not checked for null here.
		this.popup.show(anchor);
	}

	/**
	 * Check the status of popup window.
	 * 
	 * @return If is popup shown, return true, else return false.
	 */
	public final boolean isShowing2() {
		// Reports false rather than throwing when the wrapper or its window has not been created
		// yet.
		return ((this.popup != null && this.popup.getPopupWindow() != null) ? this.popup
				.getPopupWindow().isShowing() : false);
	}
}
