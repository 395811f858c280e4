/*
 * Contract for a file chooser that can be enabled, can open its file dialog and can start an
 * upload whose outcome arrives through FileUploadCallback. That callback gets a widget uid on
 * success or a throwable on failure. getValue never returns null, while getFileName may.
 */
package com.cydevia.alm.shared.widget.input;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.CanBeEnabled;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SharedFileUpload
	extends SharedWidget<SharedFileUpload>, CanBeEnabled<SharedFileUpload> {

	public interface FileUploadCallback {

		void fileUploaded(@Nullable String widgetUid);

		boolean fileUploadFailed(@Nullable Throwable throwable);

	}

	@NotNull
	SharedFileUpload upload(@NotNull FileUploadCallback callback);

	@NotNull
	SharedFileUpload invokeFileUploadDialog();

	@NotNull
	SharedFileUpload setValue(@Nullable String text);

	@NotNull
	String getValue();

	@NotNull
	SharedFileUpload addChangeHandler(@NotNull SharedEventHandler handler);

	@Nullable
	String getFileName();

}
