package com.zenrivo.watchcontrol.ui.view;

/**
 * One row of CustomChoiceDialog: its text and whether it is ticked.
 */
public class CustomChoiceItem {
	/**
	 * Starts null and unticked until the setters are called.
	 */
	private String content;
	private boolean ischeck;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean getIscheck() {
		return ischeck;
	}

	public void setIscheck(boolean ischeck) {
		this.ischeck = ischeck;
	}
}
