/*
 * Base for part-aware clipboard handlers. It registers with the model through
 * CommonPartEventHandler and holds the helper and text area that subclasses use to build and run
 * processors.
 */
package com.cydevia.alm.shared.rt.clipboard;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.events.parts.CommonPartEventHandler;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;

import org.jetbrains.annotations.NotNull;

public abstract class CommonPartClipboardHandler<C extends CommonEventContextWithParts> extends CommonPartEventHandler<C> {

	@NotNull
	protected final RichTextClipboardHandlerHelper helper;
	protected final SharedRichTextArea area;

	public CommonPartClipboardHandler(@NotNull CommonModel<C> model, @NotNull RichTextClipboardHandlerHelper helper, @NotNull SharedRichTextArea area) {
		super(model, true);
		this.helper = helper;
		this.area = area;
	}

}
