/*
 * Holds the resource ids of a dialog's title, message and two buttons, plus one listener for those
 * buttons. All of these are fixed at construction. The four text getters always return null, so
 * the ids are the only source of the dialog's texts.
 */
package com.xk.android.base.util;

import android.app.Dialog;

/**
 * What XKBaseActivity.showDialog shows: resource ids of the title, message and buttons (-1 for
 * none) and the listener of the buttons.
 */
public class DialogConfig {

	/**
	 * Neither method takes an argument, so a listener learns which button was pressed but not
	 * which dialog it was on.
	 */
	public interface ButtonListener {
		void onPositiveClick();

		void onNegativeClick();
	}

	private int titleResId;
	private int messageResId;
	private int positiveResId;
	private int negativeResId;
	private ButtonListener listener;
	private Dialog dialog;

	/**
	 * Stores the arguments as given. Nothing here checks an id for -1 or the listener for null, so
	 * callers of the getters must handle both.
	 */
	public DialogConfig(int titleResId, int messageResId, int positiveResId, int negativeResId, ButtonListener listener) {
		this.titleResId = titleResId;
		this.messageResId = messageResId;
		this.positiveResId = positiveResId;
		this.negativeResId = negativeResId;
		this.listener = listener;
	}

	// This config is given by resource ids only, so it has no plain texts.
	public String getTitle() {
		return null;
	}

	public String getMessage() {
		return null;
	}

	public String getPositiveText() {
		return null;
	}

	public String getNegativeText() {
		return null;
	}

	public int getTitleResId() {
		return titleResId;
	}

	public int getMessageResId() {
		return messageResId;
	}

	public int getPositiveResId() {
		return positiveResId;
	}

	public int getNegativeResId() {
		return negativeResId;
	}

	public ButtonListener getListener() {
		return listener;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

}
