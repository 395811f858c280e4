/*
 * Changes an image's size through the rich-text model's command stack and backs the image size
 * dialog's apply, rollback and reset actions. Each change runs as a command whose prepare step
 * finds the rich-text part that owns the referenced element and marks it for change. Its execute
 * step then writes the new size or the saved size. The `first` flag decides whether a silent apply
 * goes through a command or writes the size directly. On IE and IE11 the selection is moved just
 * after the image once the change is done.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.shared.api.utils.html.BrowserType;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.reina.web.js.widgets.editors.JSImageSizeDialogPage;

import org.jetbrains.annotations.NotNull;

class ImageResizerImpl extends AbstractImageResizer implements JSImageSizeDialogPage.ImageResizer {

	@NotNull
	private final HtmlNodeReference<HtmlElement, CommonEventContextWithParts> reference;
	@NotNull
	private final CommonModel model;

	/**
	 * True until a silent apply has been sent as a command. It is set back to true by a non-silent
	 * apply, by rollback and by reset.
	 */
	private boolean first = true;

	public ImageResizerImpl(@NotNull HtmlNodeReference<HtmlElement, CommonEventContextWithParts> reference, @NotNull Element image, @NotNull CommonModel model) {
		super(image);
		this.reference = reference;
		this.model = model;
	}

	/**
	 * Takes (height, width) but passes (width, height) to the internal helpers, which hand them
	 * back to setSize as (height, width). Example: silent, silent, non-silent. The first call runs
	 * a command without a toolbar update, the second calls setSize directly, and the third runs a
	 * command with focus and rearms the first branch.
	 */
	@Override
	public void apply(int height, int width, boolean silent) {
		if (first && silent) {
			resizeInternal(width, height);
			first = false;
		} else if (!silent) {
			resizeInternalWithFocus(width, height);
			first = true;
		} else {
			setSize(height, width);
		}
	}

	/**
	 * Runs the resize command with focus on the editing area, then applies the IE cursor move in
	 * the same context.
	 */
	private void resizeInternalWithFocus(final int width, final int height) {
		model.executeInContext().withFocus(new RunnableInContext<CommonEventContextWithParts>() {
			@Override
			public void run(@NotNull CommonEventContextWithParts context) {
				executeResizeCommand(width, height);
				moveCursorAfterImageIfIE(context);
			}
		});
	}

	/**
	 * Runs the resize command without a toolbar update and stops the selection change from being
	 * passed on.
	 */
	private void resizeInternal(final int width, final int height) {
		model.executeInContext().withoutToolbarUpdate(new RunnableInContext<CommonEventContextWithParts>() {
			@Override
			public void run(@NotNull CommonEventContextWithParts context) {
				executeResizeCommand(width, height);
				context.doNotPropagateChangedSelection();
			}
		});
	}

	/**
	 * prepare returns false when the referenced element belongs to no rich-text part. Otherwise it
	 * marks that part for change before execute sets the size.
	 */
	protected void executeResizeCommand(final int width, final int height) {
		model.getCommandStack().executeCommand(new CommonCommand() {
			@Override
			public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
				HtmlElement htmlElement = reference.get(transaction.getEventContext());
				CommonRichTextPart part = transaction.getEventContext().getParts().getPartFor(htmlElement);
				if (part != null) {
					transaction.partForChange(part);
					return true;
				}
				return false;
			}

			@Override
			public void execute(@NotNull CommonCommandTransaction transaction) {
				setSize(height, width);
			}
		});
	}

	/**
	 * Restores the size values kept by the base class into both the inline style and the HTML
	 * attributes. It also rearms `first` and focuses the area before running the command.
	 */
	@Override
	public void rollback() {
		first = true;
		model.getContentModel().setFocusToArea();
		model.getCommandStack().executeCommand(new CommonCommand() {
			@Override
			public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
				HtmlElement htmlElement = reference.get(transaction.getEventContext());
				CommonRichTextPart part = transaction.getEventContext().getParts().getPartFor(htmlElement);
				if (part != null) {
					transaction.partForChange(part);
					return true;
				}
				return false;
			}

			@Override
			public void execute(@NotNull CommonCommandTransaction transaction) {
				image.getStyle().setProperty("height", oldHeight);
				image.getStyle().setProperty("width", oldWidth);

				// Attributes hold bare numbers, so "px" is removed, for example "120px" becomes
				// "120".
				image.setAttribute("height", oldHeight.replace("px", ""));
				image.setAttribute("width", oldWidth.replace("px", ""));

				moveCursorAfterImageIfIE(transaction.getEventContext());
			}
		});
	}

	/**
	 * Clears width and height from both the inline style and the attributes, so the image falls
	 * back to its own size, with the same command wrapping as rollback.
	 */
	@Override
	public void reset() {
		first = true;
		model.getContentModel().setFocusToArea();
		model.getCommandStack().executeCommand(new CommonCommand() {
			@Override
			public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
				HtmlElement htmlElement = reference.get(transaction.getEventContext());
				CommonRichTextPart part = transaction.getEventContext().getParts().getPartFor(htmlElement);
				if (part != null) {
					transaction.partForChange(part);
					return true;
				}
				return false;
			}

			@Override
			public void execute(@NotNull CommonCommandTransaction transaction) {
				image.getStyle().clearWidth();
				image.getStyle().clearHeight();

				image.removeAttribute("height");
				image.removeAttribute("width");

				moveCursorAfterImageIfIE(transaction.getEventContext());
			}
		});
	}

	/**
	 * Only IE and IE11 get a selection placed after the image node. Other browsers keep their
	 * selection.
	 */
	private void moveCursorAfterImageIfIE(@NotNull CommonEventContextWithParts context) {
		BrowserType browserType = context.getUiContext().browserType();
		if (browserType.isIE() || browserType.isIE11()) {
			context.setHtmlRange(HtmlRange.createAfterNode(context.getHtmlNode(image)));
		}
	}
}
