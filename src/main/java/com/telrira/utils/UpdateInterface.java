/*
 * Callbacks through which Updater reports each update-check outcome.
 */
package com.telrira.utils;

public interface UpdateInterface {
	public void onSuccess();
	public void onCancel();
	public void onFail();
	public void needUpdate();
	public void onContinue();
}
