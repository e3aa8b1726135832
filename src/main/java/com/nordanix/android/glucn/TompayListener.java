package com.nordanix.android.glucn;

/**
 * The answer of the confirmation dialog shown by TompayIAPActivity.showMyDialog.
 */
public interface TompayListener {
	void handleOk();

	void handleCancel();

	void handleFail();
}
