/*
 * Shows a dialog with one text field, a title, a checkbox that stays hidden until requested, and
 * an attention line. Cancel dismisses the dialog by default. The confirm action is whatever
 * listener the caller sets, and it usually reads getContentText. Setters adjust input type,
 * maximum length and the initial text. A watcher on the field strips a leading dot each time the
 * text changes.
 */
package com.zenrivo.watchcontrol.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;

public class EditDialog extends Dialog {
	private TextView mConfirmButton;
	private TextView mCancelButton;
	private EditText mEditText;
	private TextView mTitle;
	private CheckBox mCheckBox;
	private TextView mAttention;
	public EditDialog(Context context) {
		super(context, R.style.CommonDialog);
		super.setContentView(R.layout.edit_dialog);
		this.mTitle = (TextView) findViewById(R.id.dialog_title);
		
		mCheckBox = (CheckBox) findViewById(R.id.checkbox);
		mCheckBox.setVisibility(View.GONE);
		
		this.mCancelButton = (TextView) findViewById(R.id.cancel_button);
		this.mCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditDialog.this.dismiss();
			}
		});
		this.mConfirmButton = (TextView) findViewById(R.id.confirm_button);
		this.mAttention = (TextView) findViewById(R.id.dialog_attention);
		mEditText = (EditText) findViewById(R.id.nickname_edit);
		mEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable edt) {
				String temp = edt.toString();
				String tem = null;
				if (edt == null) {
					tem = null;
				} else {
					tem = edt.toString();
				}
				if (edt != null && edt.length() != 0) {
					int tempflag = tem.length();
					// Strip a leading dot
					if (tem.startsWith(".")) {
						edt.delete(0, 1);
					}
				}
				}
		
		});
	}
	
	
	public void setTitle(CharSequence title) {
		this.mTitle.setText(title);
	}
	
	@Override
	public void setTitle(int titleId) {
		this.mTitle.setText(titleId);
	}
	
	public String getContentText() {
		if(mEditText.getText() == null)
			return null;
		return mEditText.getText().toString();
	}
	
	/**
	 * A null string is ignored. Otherwise the cursor is placed after the last character, so typing
	 * continues at the end.
	 */
	public void setContextText(String str){
		
		if(null != str){
			mEditText.setText(str);
			Editable etext = mEditText.getText();
			Selection.setSelection(etext, etext.length());
		}
		
	}
	
	public void setEditTextEditAble(boolean able){
		mEditText.setEnabled(able);
	}
	
	public void setOnPositiveButtonClick(
			android.view.View.OnClickListener listener) {
		if (null != listener) {
			this.mConfirmButton.setOnClickListener(listener);
		}
	}
	
	/**
	 * Replaces the default dismiss listener. After this, the dialog closes on cancel only if the
	 * new listener dismisses it.
	 */
	public void setOnCancelButtonClick(
			android.view.View.OnClickListener listener) {
		if (null != listener) {
			this.mCancelButton.setOnClickListener(listener);
		}
	}
	
	/**
	 * Sets the field's input type, for example an InputType number class, from the given int.
	 */
	public void setTextWatcher(int inputType){
		this.mEditText.setInputType(inputType);
	}
	
	/**
	 * Replaces every input filter on the field with a single length filter.
	 */
	public void setEditMaxLength(int maxLength){
	    this.mEditText.setFilters(new InputFilter[] {
	            new InputFilter.LengthFilter(maxLength)
	        });         
	}
	
	/**
	 * The checkbox is hidden in the constructor, and no method here hides it again once shown.
	 */
	public void setShowCheckBox(){
		mCheckBox.setVisibility(View.VISIBLE);
	}
	
	public boolean isCheckboxChecked(){
		return mCheckBox.isChecked();
	}
	
	public void setCancelButtonText(String text){
		mCancelButton.setText(text);
	}
	
	public void setShowDialogAttention(){
		mAttention.setVisibility(View.VISIBLE);
	}
	
	public void setDialogAttention(int resid) {
		mAttention.setText(resid);
	}
}
