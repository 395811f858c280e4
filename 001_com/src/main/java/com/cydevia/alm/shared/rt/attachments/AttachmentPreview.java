/*
 * Contract for one selectable attachment tile: its file name and proxy, selection state with
 * change callbacks, visibility, and whether it is free.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.cydevia.alm.shared.HasUiProxy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

interface AttachmentPreview extends HasUiProxy {

	@Nullable
	String getFileName();

	@Nullable
	AttachmentProxy getAttachmentProxy();

	boolean isSelected();

	boolean hasFileName(@Nullable String fileName);

	void show(boolean show);

	boolean isFree();

	void addSelectionChangedCallback(@NotNull Runnable callback);
}
