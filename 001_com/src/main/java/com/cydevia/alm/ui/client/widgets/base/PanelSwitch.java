/*
 * Composite clickable row made of an optional icon, an optional label and an optional arrow image,
 * inside a SinglePanel that passes clicks to the given handler. When a lite image URL is given,
 * hovering shows the full image and leaving restores the lite one. Without a lite URL, no hover
 * handlers are registered and the full image is shown.
 */
package com.cydevia.alm.ui.client.widgets.base;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.cydevia.alm.ui.client.widgets.basic.SinglePanel;

public class PanelSwitch extends Composite {

    private SinglePanel container;
    private HorizontalPanel panel;
    private Image image;
    private String liteImageUrl;

    public PanelSwitch(final String imageUrl, final String liteImageUrl, String text, String arrowUrl, ClickHandler clickHandler) {
        this.liteImageUrl = liteImageUrl;
        container = new SinglePanel();
        container.setStylePrimaryName("cydevia-PanelSwitch");
        initWidget(container);
        container.addClickHandler(clickHandler);

        // The handlers read the image field at event time, so it only needs to be set before the
        // first browser event, which comes after the constructor returns.
        if (liteImageUrl != null) {
            container.addDomEventHandler(new MouseOverHandler() {

                @Override
                public void onMouseOver(MouseOverEvent event) {
                    image.setUrl(imageUrl);
                }
            }, MouseOverEvent.getType());

            container.addDomEventHandler(new MouseOutHandler() {

                @Override
                public void onMouseOut(MouseOutEvent event) {
                    mouseOut();
                }
            }, MouseOutEvent.getType());

        }

        panel = new HorizontalPanel();
        container.setWidget(panel);
        panel.setSpacing(5);
        panel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
        // image is kept referring to the first image added, so when arrowUrl is not null the hover
        // handlers swap the first image, not the arrow image.
        addImage(liteImageUrl != null ? liteImageUrl : imageUrl);
        Image iconImage = image;
        addLabel(text);
        addImage(arrowUrl);
        // If both icon URLs are null, iconImage is null and image stays the arrow image, or stays
        // null when arrowUrl is null too.
        if (iconImage != null) {
            image = iconImage;
        }

    }

    /**
     * A null URL adds nothing and leaves the image field as it was.
     */
    private void addImage(String imageUrl) {
        if (imageUrl != null) {
            image = new Image(imageUrl);
            image.getElement().getStyle().setVerticalAlign(Style.VerticalAlign.MIDDLE);
            panel.add(image);
        }
    }

    private void addLabel(String text) {
        if (text != null) {
            panel.add(new Label(text));
        }
    }

    /**
     * Uses CSS visibility, so a hidden switch still takes up its space in the row; true means
     * hidden.
     */
    public void setHidden(boolean visibility) {
        container.setVisibility(visibility ? Style.Visibility.HIDDEN : Style.Visibility.VISIBLE);
    }

    public void mouseOut() {
        image.setUrl(liteImageUrl);
    }

}
