/*
 * Horizontal button made of an optional icon, optional text stretched to full width, and an
 * optional clickable action icon; each part is added only when its argument is non-null. The
 * tooltip covers the whole row. setText and setActionHandler act on the label and action container
 * built in the constructor.
 */
package com.cydevia.alm.ui.client.widgets.base;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.cydevia.alm.ui.client.widgets.basic.HorizontalClickablePanel;

public class SimpleButton extends Composite {

    private HorizontalPanel container = new HorizontalPanel();

    /**
     * Null when the button is built with null text.
     */
    private Label label;

    /**
     * Exists only when an action icon URL was given.
     */
    private HorizontalClickablePanel actionContainer;

    public SimpleButton(String icon, String text, String tooltip, String actionIcon,
            String actionTooltip) {
        container.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
        container.setStylePrimaryName("cydevia-SimpleButton");
        container.setTitle(tooltip);

        addIcon(icon);
        addText(text);
        addAction(actionIcon, actionTooltip);

        initWidget(container);
    }

    public void setTooltip(String tooltip) {
        container.setTitle(tooltip);
    }

    /**
     * Attaches the handler to the action icon only, not to the whole button.
     */
    public void setActionHandler(ClickHandler clickHandler) {
        actionContainer.addClickHandler(clickHandler);
    }

    public void setText(String text) {
        label.setText(text);
    }

    private void addIcon(String icon) {
        if (icon != null) {
            Image image = new Image(icon);
            image.setStyleName("icon");
            container.add(image);
        }
    }

    private void addText(String text) {
        if (text != null) {
            label = new Label(text);
            label.setStyleName("label");
            container.add(label);
            // The text cell takes 100% width, which pushes the action icon to the right end.
            container.setCellWidth(label, "100%");
        }
    }

    private void addAction(String actionIconUrl, String actionTooltip) {
        if (actionIconUrl != null) {
            actionContainer = new HorizontalClickablePanel();
            Image actionIcon = new Image(actionIconUrl);
            actionContainer.add(actionIcon);
            actionContainer
                    .setCellVerticalAlignment(actionIcon, HasVerticalAlignment.ALIGN_MIDDLE);
            actionContainer.setWidth("100%");
            actionContainer.setHeight("100%");
            actionContainer.setStyleName("action");

            // The action tooltip is optional; without one, the hover text comes from the row's
            // tooltip.
            if (actionTooltip != null) {
                actionContainer.setTitle(actionTooltip);
            }

            container.add(actionContainer);
            // Full cell height lets the action area span the row's height, not just the icon.
            container.setCellHeight(actionContainer, "100%");
        }
    }
}
