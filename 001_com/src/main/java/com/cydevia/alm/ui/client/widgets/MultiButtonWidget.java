/*
 * Row of segmented buttons, each a SimplePanel holding caller content, with its own status color
 * and a click handler on its cell. createButton appends to four parallel lists (buttons, colors,
 * unselectedStyles, selectedStyles) together, so the same index names the same button in each. The
 * "isFirst" and "isLast" dependent style names mark the ends of the row. setSelected and
 * setUnselected restyle every button from colors, while configureTextStyle reuses the gradients
 * cached at creation time.
 */
package com.cydevia.alm.ui.client.widgets;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.api.utils.html.BrowserType;
import com.cydevia.alm.ui.client.widgets.basic.HorizontalClickablePanel;
import com.cydevia.alm.ui.shared.LinearGradientColor;

import java.util.ArrayList;
import java.util.List;

public class MultiButtonWidget extends HorizontalClickablePanel {

	String primaryStyleName = "";
	List<Widget> buttons = new ArrayList<Widget>();
	List<String> colors = new ArrayList<String>();
	List<LinearGradientColor> unselectedStyles = new ArrayList<LinearGradientColor>();
	List<LinearGradientColor> selectedStyles = new ArrayList<LinearGradientColor>();

	private final BrowserType browser;

	public MultiButtonWidget(String primaryStyle) {
		primaryStyleName = primaryStyle;
		browser = ClientUiContext.getInstance().browserType();
	}

	/**
	 * The first button gets "isFirst"; each new button takes "isLast" from the previous one, so
	 * with three buttons only the third keeps "isLast".
	 */
	private SimplePanel createButton(String statusColor, boolean showUnselectedColor) {
		SimplePanel button = new SimplePanel();
		button.setStylePrimaryName(primaryStyleName);
		if (buttons.isEmpty()) {
			button.addStyleDependentName("isFirst");
		} else {
			buttons.get(buttons.size() - 1).removeStyleDependentName("isLast");
		}
		button.addStyleDependentName("isLast");
		Style buttonStyle = button.getElement().getStyle();
		// With showUnselectedColor false the unselected gradient is built with a null color, while
		// the selected gradient always uses statusColor; the button starts in the unselected look.
		LinearGradientColor unselectedStyle = new LinearGradientColor(showUnselectedColor ? statusColor : null, false, browser);
		LinearGradientColor selectedStyle = new LinearGradientColor(statusColor, true, browser);
		unselectedStyles.add(unselectedStyle);
		selectedStyles.add(selectedStyle);
		unselectedStyle.configureStyle(buttonStyle);
		buttons.add(button);
		colors.add(statusColor);
		return button;
	}

	/**
	 * Buttons must be added only through this method so that the panel order and the list indexes
	 * stay in step.
	 */
	public void addButtonContent(String statusColor, Widget buttonContent, ClickHandler clickHandler, boolean showUnselectedColor) {
		SimplePanel button = createButton(statusColor, showUnselectedColor);
		button.add(buttonContent);
		this.add(button);
		this.setCellClickHandler(button, clickHandler);
	}

	/**
	 * For example, with three buttons and index 2, buttons 0 and 1 get a colorless unselected
	 * gradient and button 2 gets a selected gradient in colors[2]. An index outside the range
	 * leaves every button colorless, whatever showUnselectedColor was at creation.
	 */
	public void setSelected(int index) {
		for (int i = 0; i < buttons.size(); i++) {
			Widget button = buttons.get(i);
			LinearGradientColor defaultStyle = new LinearGradientColor(null, false, browser);
			if (i == index) {
				new LinearGradientColor(colors.get(i), true, browser).configureStyle(button.getElement().getStyle());
			} else {
				defaultStyle.configureStyle(button.getElement().getStyle());
			}
		}
	}

	/**
	 * The inverse of setSelected: the indexed button gets its own color unselected and every other
	 * button gets a colorless selected gradient.
	 */
	public void setUnselected(int index) {
		for (int i = 0; i < buttons.size(); i++) {
			Widget button = buttons.get(i);
			LinearGradientColor defaultStyle = new LinearGradientColor(null, true, browser);
			if (i == index) {
				new LinearGradientColor(colors.get(i), false, browser).configureStyle(button.getElement().getStyle());
			} else {
				defaultStyle.configureStyle(button.getElement().getStyle());
			}
		}
	}

	/**
	 * Uses the styles cached at creation, so the unselected text style follows that button's
	 * showUnselectedColor choice; an index at or past the button count makes get throw
	 * IndexOutOfBoundsException.
	 */
	public void configureTextStyle(Widget widget, int index, boolean isSelected) {
		LinearGradientColor style = isSelected ? selectedStyles.get(index) : unselectedStyles.get(index);
		style.configureTextStyle(widget.getElement().getStyle());
	}
}
