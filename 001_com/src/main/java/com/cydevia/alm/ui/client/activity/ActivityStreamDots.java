/*
 * Shows a localized "show more" label for an activity whose content element has a limited height.
 * Clicking the label clears that element's inline height and removes the label. The macro client
 * creates one of these per overflowing content element and matches them by activity id with
 * isAsociatedToActivity. It also inserts the label's element into the DOM itself, using
 * getElement.
 */
package com.cydevia.alm.ui.client.activity;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.cydevia.reina.web.shared.localization.Localization;

public class ActivityStreamDots {

    private String activityId;
    private Element element;
    private Label dots;
    
    public ActivityStreamDots(String activityId, Element element) {
        this.activityId=activityId;
        this.element=element;
        dots = new Label();
        ClickHandler clickHandler = new ClickHandler() {
            public void onClick(ClickEvent event) {
                handleClick();
            }
        };
        dots.setText(Localization.getString("macro.activity-stream.dotsShowMore"));
        dots.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
        dots.setStylePrimaryName("activity_stream_dots");
        dots.addClickHandler(clickHandler);
        // The label is attached through the root panel so its click handler is live; the client
        // then moves its element next to the content.
        RootPanel.get().add(dots);
    }
    
    public boolean isAsociatedToActivity(String activityId) {
        return this.activityId.equals(activityId);
    }

    public void handleClick() {
        // Clearing the inline height lets the content take its full natural height. Errors from
        // removing the label are ignored, so a repeated call is harmless.
        element.getStyle().clearHeight();
        try {
            dots.removeFromParent();
        } catch (Exception e) {
        }
    }

    public Node getElement() {
        return dots.getElement();
    }

    public void removeFromParent() {
        dots.removeFromParent();
    }
}
