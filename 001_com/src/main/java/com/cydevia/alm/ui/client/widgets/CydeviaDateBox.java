/*
 * Builds a date input from a text field that shows dates as year-month-day and a calendar icon
 * that opens and closes the picker popup. Focusing or clicking the text field hides the picker, so
 * the icon's mouse-down toggle is how the user opens it. Each time the popup opens, it is
 * re-anchored to the icon. The icon counts as part of the popup, so pressing it does not first
 * auto-close the popup and then reopen it.
 */
package com.cydevia.alm.ui.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.user.datepicker.client.DateBox;
import com.google.gwt.user.datepicker.client.DatePicker;
import com.google.gwt.user.datepicker.client.DefaultCalendarView;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.client.widget.input.CydeviaCalendarModel;
import com.cydevia.alm.client.widget.input.CydeviaMonthSelector;
import com.cydevia.alm.ui.client.parameter.AbstractParameterEditor;

import java.util.Date;

public class CydeviaDateBox extends HorizontalPanel {

    /**
     * Holds the text field and the picker popup; setValue and setName write straight through to
     * it.
     */
    private DateBox dateBox;

    public CydeviaDateBox() {
        init();
    }

    private void init() {
        final HTML icon = new HTML("<img " +
                "style=\"vertical-align:middle;border:1px solid #7F9DB9;border-left:0px;\" src=\"/cydevia/ria/images/cal.png\">");
        final DatePicker shortDatePicker = new DatePicker(new CydeviaMonthSelector(), new DefaultCalendarView(),
                new CydeviaCalendarModel(ClientUiContext.getInstance())) {
        };
        shortDatePicker.setStylePrimaryName("cydevia-DatePicker");
        // After the base class shows the popup, this moves it so it sits relative to the icon
        // instead of the text field, and adds an extra style to it.
        dateBox = new DateBox(shortDatePicker, null, GWT.<DateBox.Format> create(DateBox.DefaultFormat.class)) {
            @Override
            public void showDatePicker() {
                super.showDatePicker();
                if (this.getDatePicker().getParent() instanceof PopupPanel) {
                    PopupPanel popup = (PopupPanel)this.getDatePicker().getParent();
                    popup.addStyleName("cydevia-DatePickerBox-PopupPanel");
                    popup.showRelativeTo(icon);
                }
            }
        };
        // Dates render and parse as a four-digit year, a two-digit month and a two-digit day
        // joined by hyphens, replacing the format given to the constructor above.
        final DateTimeFormat dtFormat = DateTimeFormat.getFormat("yyyy-MM-dd");
        dateBox.setFormat(new DateBox.DefaultFormat(dtFormat));
        dateBox.getTextBox().setStylePrimaryName("cydevia-TextBox");
        
        dateBox.getTextBox().addStyleName("cydevia-DatePickerBox");
        
        // The handlers added next close the picker whenever the text field gets focus or a click,
        // so typing in the field never leaves the popup open over it.
        dateBox.getTextBox().unsinkEvents(Event.ONCLICK);
        dateBox.getTextBox().unsinkEvents(Event.ONFOCUS);
        dateBox.getTextBox().addFocusHandler(new FocusHandler() {
            @Override
            public void onFocus(final FocusEvent event) {
                dateBox.hideDatePicker();
            }
        });

        dateBox.getTextBox().addClickHandler(new ClickHandler() {
            @Override
            public void onClick(final ClickEvent event) {
                dateBox.hideDatePicker();
            }
        });

        // Without this partner, a mouse-down on the icon would count as a click outside the
        // auto-hiding popup and close it, and the toggle below would then see it hidden and reopen
        // it.
        final Widget parent = dateBox.getDatePicker().getParent();
        if (parent instanceof PopupPanel) {
            final PopupPanel popPanel = (PopupPanel)parent;
            popPanel.addAutoHidePartner(icon.getElement());
        }

        icon.addMouseDownHandler(new MouseDownHandler() {
            @Override
            public void onMouseDown(final MouseDownEvent event) {
                if (dateBox.isDatePickerShowing()) {
                    dateBox.hideDatePicker();
                } else {
                    dateBox.showDatePicker();
                }
            }
        });

        // The text field's cell takes all spare width of the row, and the icon keeps its natural
        // size to the right of it.
        add(dateBox);
        dateBox.setWidth("100%");
        setCellWidth(dateBox, "100%");

        add(icon);
        
        add(AbstractParameterEditor.createFakeElement());

        setCellVerticalAlignment(dateBox, HasVerticalAlignment.ALIGN_MIDDLE);
        setCellVerticalAlignment(icon, HasVerticalAlignment.ALIGN_MIDDLE);
        // Inline-block display lets the whole widget sit inside a line of text, centered
        // vertically.
        getElement().getStyle().setDisplay(Style.Display.INLINE_BLOCK);
        getElement().getStyle().setVerticalAlign(Style.VerticalAlign.MIDDLE);
    }

    public void setValue(final Date value) {
        dateBox.setValue(value);
    }

    public void setName(final String name) {
        dateBox.getTextBox().setName(name);
    }

    @Override
    public void setWidth(String width) {
        super.setWidth(width);
    }

}
