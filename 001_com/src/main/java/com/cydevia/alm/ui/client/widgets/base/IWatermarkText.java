/*
 * Lets callers drive a watermarked text field through one contract, where getTextValue leaves out
 * the hint and getWidget gives the widget to place in a panel.
 */
package com.cydevia.alm.ui.client.widgets.base;

import com.google.gwt.user.client.ui.Widget;

import org.jetbrains.annotations.NotNull;

/**
 * Watermark text interface.
 */
public interface IWatermarkText {

	public void initWidgets(int style);

	public String getTextValue();

	public void setTextValue(@NotNull String value);

	public String getWatermarkText();

	public void setWatermarkText(String watermark);

	public Widget getWidget();

	public void setReadOnly(boolean readOnly);

	public boolean isReadOnly();
}
