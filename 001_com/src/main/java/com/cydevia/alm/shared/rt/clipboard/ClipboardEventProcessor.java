/*
 * Contract for handling one clipboard event of a given type in stages: before, during (with a
 * helper) and after, then disposal. It also covers running the area's browser command, a manual
 * clipboard attempt and returning focus to the area.
 */
package com.cydevia.alm.shared.rt.clipboard;

import com.cydevia.reina.web.js.util.ClipboardEventType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ClipboardEventProcessor {

	@NotNull
	ClipboardEventType getType();

	boolean processBefore();

	boolean process(@NotNull RichTextClipboardHandlerHelper.Helper helper);

	void processAfter();

	boolean execCommand();

	boolean tryExecuteManually(@Nullable String stringToPaste);

	void setFocusToArea();

	void dispose();

}
