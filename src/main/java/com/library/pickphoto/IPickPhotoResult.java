package com.library.pickphoto;

/**
 * Hears the outcome of PickPhotoActivity.
 */
public interface IPickPhotoResult {

	void onPickPhotoSuccess(String filePath);

	void onPickPhotoFail(String message);
}
