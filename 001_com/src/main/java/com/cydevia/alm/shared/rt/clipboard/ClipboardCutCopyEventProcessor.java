/*
 * Extends clipboard event processors with the HTML and plain text to place on the clipboard.
 */
package com.cydevia.alm.shared.rt.clipboard;

import org.jetbrains.annotations.NotNull;

public interface ClipboardCutCopyEventProcessor extends ClipboardEventProcessor {

	@NotNull
	String getHtmlForClipboard();

	@NotNull
	String getTextForClipboard();

}
