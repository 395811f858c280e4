/*
 * Link whose text mirrors, and whose clicks toggle, the visibility of another widget. A click
 * flips widgetShown through setWidgetShown. Only on an actual change does that show or hide the
 * target, swap the link text between hiddenText and shownText, and fire the optional callback. The
 * constructors set the initial state without touching the target's visibility, so the caller has
 * to make the two match.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;

public class HTMLClickableLinkWidgetToggler extends HTMLClickableLink {
    private final HTMLJsWidget widgetToShow;
    private boolean widgetShown;
    private String hiddenText;
    private String shownText;

    /**
     * Callback method to be notified when widget value is changed to on/off
     */
    private IJSCallback callback;

    public HTMLClickableLinkWidgetToggler(HTMLJsWidget widgetToShow, boolean widgetShown, String hiddenText, String shownText) {
        // Starts with empty content; create sets the proper text once the fields are assigned.
        super("");
        this.widgetToShow = widgetToShow;
        this.widgetShown = widgetShown;
        this.hiddenText = hiddenText;
        this.shownText = shownText;
        create();
    }

    public HTMLClickableLinkWidgetToggler(HTMLJsWidget widgetToShow, boolean widgetShown, String hiddenText,
            String shownText, String styles) {
        super("", styles);
        this.widgetToShow = widgetToShow;
        this.widgetShown = widgetShown;
        this.hiddenText = hiddenText;
        this.shownText = shownText;
        create();
    }

    /**
     * Changes only the label; the target's visibility and the callback are left alone.
     */
    public void setTexts(String hiddenText, String shownText) {
        this.hiddenText = hiddenText;
        this.shownText = shownText;
        updateText();
    }

    private void create() {
        setClickHandler(new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node node) {
                setWidgetShown(!widgetShown);
            }
        });
        updateText();
    }

    public boolean isWidgetShown() {
        return widgetShown;
    }

    public void setWidgetShown(boolean widgetShown) {
        // XOR is true only when the value differs, e.g. true ^ true is false, so setting the same
        // value again does nothing.
        boolean change = widgetShown ^ this.widgetShown;
        this.widgetShown = widgetShown;
        if (change) {
            update();
        }
    }

    private void update() {
        widgetToShow.setVisible(widgetShown);
        updateText();
        // The callback is optional and runs only after the visibility and text have been updated.
        if (callback != null) {
            callback.callBack();
        }
    }

    private void updateText() {
        setHTMLContent(widgetShown ? shownText : hiddenText);
    }

    /**
     * To be called when widget value is changed to on/off
     * 
     * @param callback
     */
    public void setValueChangedCallback(IJSCallback callback) {
        this.callback = callback;
    }
}
