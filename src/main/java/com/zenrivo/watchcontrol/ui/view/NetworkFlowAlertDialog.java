/*
 * Shows a modal dialog from the network_flow_dialog layout that the back button and outside taps
 * cannot close, so only its cancel and confirm buttons do. By default both buttons dismiss it, and
 * confirm first calls CommonUtil.setNetworkAttention when the checkbox is ticked. A caller may
 * swap either button's handler afterwards, which drops that default; isCheckboxChecked then lets
 * the new handler read the box itself.
 */
package com.zenrivo.watchcontrol.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.utils.CommonUtil;

public class NetworkFlowAlertDialog extends Dialog{
	private CheckBox mCheckBox;
	private TextView mConfirmButton;
	private TextView mCancelButton;
	private Context mContext;
	
	public NetworkFlowAlertDialog(Context context) {
		super(context,R.style.CommonDialog);
		setContentView(R.layout.network_flow_dialog);
		// 设定提示框不可以通过系统按钮取消dialog
		setCancelable(false);

		// 设定提示框不可以点击其他界面使其消失
		setCanceledOnTouchOutside(false);
		mContext = context;
		
		// initView must run after setContentView, because its findViewById lookups search the
		// layout set above.
		initView();
	}
	
	private void initView(){
		mCheckBox = (CheckBox) findViewById(R.id.checkbox);
		mCancelButton = (TextView) findViewById(R.id.cancel_button);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NetworkFlowAlertDialog.this.dismiss();				
			}
		});
		
		mConfirmButton = (TextView) findViewById(R.id.confirm_button);
		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mCheckBox.isChecked()){
					CommonUtil.setNetworkAttention(mContext);
				}
				NetworkFlowAlertDialog.this.dismiss();
			}
		});
		
	}
	
	/**
	 * This replaces the default confirm handler instead of adding to it, so the checkbox check and
	 * the dismiss no longer happen unless the new listener does them.
	 */
	public void setAgreeButtonListener(View.OnClickListener listener){
		mConfirmButton.setOnClickListener(listener);
	}
	
	public void setCancelButtonListener(View.OnClickListener listener){
		mCancelButton.setOnClickListener(listener);
	}
	
	public boolean isCheckboxChecked(){
		return mCheckBox.isChecked();
	}
	
}
