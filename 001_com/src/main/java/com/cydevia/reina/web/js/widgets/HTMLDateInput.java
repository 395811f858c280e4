/*
 * Combines a text box and a calendar icon into a date field; clicking the icon opens or closes a
 * popup holding a calendar. The popup and the calendar are created on the first show and reused
 * after that. Each show parses the text box into a date, renders the calendar to HTML inside the
 * popup and positions the popup below the icon. Choosing a day writes its label into the text box
 * and closes the popup.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.editors.JSCalendarEditor;
import com.cydevia.reina.web.shared.html.IHTMLClientWidgetFactory;
import com.cydevia.reina.web.shared.html.IHTMLWidget;

public class HTMLDateInput extends HTMLJsContainerWidget implements IHTMLJsWidget, IHTMLClientWidgetFactory {
    private JTextBox textBox;
    private JIconAction icon;
    private HTMLPopupContainer calendarContainer;
    private JSCalendar cal;

    public HTMLDateInput(String name) {
        // Both parts are registered as children so events in their markup can be routed to them by
        // widget path.
        textBox = new JTextBox(name, null, false, false, null);
        textBox.setWidth(130);
        registerChild(textBox);
        icon = new JIconAction("/cydevia/ria/images/cal.png", new IJSEventHandler() { //$NON-NLS-1$
                    @Override
                    public void handleEvent(Event event, Node target) {
                        toggleCalendar();
                    }
                }, JSCalendarEditor.css().ImageActive(), "Show Calendar", true); //$NON-NLS-1$
        registerChild(icon);
    }

    private void toggleCalendar() {
        if (calendarDisplayed()) {
            hide();
        } else {
            show();
        }
    }

    @Override
    public void unregistered() {
        super.unregistered();
        // Hides the popup so it does not stay open after the field leaves the widget tree.
        hide();
    }

    private boolean calendarDisplayed() {
        if (calendarContainer != null && calendarContainer.isShown()) {
            return true;
        }
        return false;
    }

    private void show() {
        if (calendarContainer == null) {
            calendarContainer = new HTMLPopupContainer();
            calendarContainer.setDoNotUseWorkaroundFrame(true);
            registerChild(calendarContainer);
            calendarContainer.setCssClass(JSCalendarEditor.css().CalendarContainer());
        }

        // Anchored to the icon before the calendar content is set; its position is set again at
        // the end of show.
        calendarContainer.show(icon.getIcon());

        JSDateOnly date = null;
        // A text box that is empty or not a date leaves date null, which is passed to the calendar
        // as is.
        try {
            date = JSDateOnly.parseDate(textBox.getValue());
        } catch (Exception e) {
            // empty or something else in txt box
        }
        if (cal == null) {
            cal = new JSCalendar(date);
            registerChild(cal);
            // The listener is added once, with the calendar; its toggle hides the popup because
            // the popup is showing when a day is picked.
            cal.addListener(new JSCalendar.Listener() {

                @Override
                public void daySelected(JSDateOnly day) {
                    day.clearTime();
                    textBox.setValue(day.getLabel());
                    toggleCalendar();
                }

            });
        } else {
            cal.select(date);
        }
        // The calendar is rendered to a string and set as raw HTML; its events still reach it
        // through its path as a registered child.
        HTMLBuilder builder = new HTMLBuilder();
        cal.render(builder);
        calendarContainer.setHTMLContent(builder.toString());

        JSUtil.Point elementPosition = JSUtil.getElementPosition(icon.getIcon(), !JSUtil.isMSIE);
        int topPrefix = 20;
        int leftPrefix = 0;
        // Places the popup 20 pixels below the icon's top at the icon's left, e.g. an icon at
        // (300, 120) puts the popup at left 300, top 140.
        calendarContainer.setTop(elementPosition.y +topPrefix);
        calendarContainer.setLeft(elementPosition.x +leftPrefix);
    }
    
    private void hide() {
        if (calendarContainer != null) {
            calendarContainer.hide();
        }
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // Lays out the text box and the icon side by side in one table row.
        builder.appendTable("0", "0", null, null); //$NON-NLS-1$//$NON-NLS-2$
        builder.appendHTML("<tr><td>"); //$NON-NLS-1$
        textBox.render(builder);
        builder.appendHTML("<td>"); //$NON-NLS-1$
        icon.render(builder);
        builder.appendHTML("</td></tr></table>"); //$NON-NLS-1$
    }

    @Override
    public IHTMLWidget createWidget(Object data) {
        // data must be a String, used as the name; registering with the top-level window places
        // the new field in the registered tree.
        HTMLDateInput dateInput = new HTMLDateInput((String)data);

        JWindow.getTopLevelWindow().registerChild(dateInput);
        return dateInput;
    }
}
