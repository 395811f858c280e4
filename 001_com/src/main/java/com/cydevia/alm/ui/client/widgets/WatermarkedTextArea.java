/*
 * Text area that shows a hint text, marked by the "watermark" dependent style, while it holds no
 * real input. Focus clears the hint, and blur restores it when the area is empty. getTextValue
 * reports an empty string while the hint is shown, and the focus and blur handlers are attached
 * only when initWidgets is called.
 */
package com.cydevia.alm.ui.client.widgets;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.ui.client.widgets.base.IWatermarkText;

import org.jetbrains.annotations.NotNull;

public class WatermarkedTextArea extends TextArea implements BlurHandler, FocusHandler, IWatermarkText {

	static final private String WATERMARK = "watermark"; //$NON-NLS-1$

	private String watermarkValue;

	public WatermarkedTextArea() {
		// Starts in hint state but with no text until setWatermarkText supplies the hint.
		setStylePrimaryName("cydevia-WatermarkTextArea"); //$NON-NLS-1$
		addStyleDependentName(WATERMARK);
	}

	@Override
	public void onBlur(BlurEvent event) {
		if (getText().length() == 0 || isWatermarkDisplayed()) {
			setText(this.watermarkValue);
			addStyleDependentName(WATERMARK);
		}
	}

	@Override
	public void onFocus(FocusEvent event) {
		if (isWatermarkDisplayed()) {
			removeStyleDependentName(WATERMARK);
			setText(""); //$NON-NLS-1$
		}
	}

	private boolean isWatermarkDisplayed() {
		// The dependent style is the only record of hint state, so other code that edits style
		// names changes how the text is read.
		return getStyleName().contains(WATERMARK);
	}

	@Override
	public void initWidgets(int width) {
		// Without this call, focus and blur never toggle the hint.
		addBlurHandler(this);
		addFocusHandler(this);
	}

	@Override
	public String getTextValue() {
		return isWatermarkDisplayed() ? "" : getText(); //$NON-NLS-1$
	}

	@Override
	public String getWatermarkText() {
		return this.watermarkValue;
	}

	@Override
	public void setWatermarkText(String value) {
		this.watermarkValue = value;
		if (isWatermarkDisplayed()) {
			setText(this.watermarkValue);
		}
	}

	@Override
	public Widget getWidget() {
		return this;
	}

	@Override
	public void setTextValue(@NotNull String value) {
		// Leaving hint state first makes getTextValue return the given value rather than an empty
		// string.
		if (isWatermarkDisplayed()) {
			removeStyleDependentName(WATERMARK);
		}
		setText(value);
	}
}
