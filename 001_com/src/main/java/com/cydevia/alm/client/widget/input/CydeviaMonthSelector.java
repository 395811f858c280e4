/*
 * Replaces the default month header of a GWT date picker with a one-row grid of five cells:
 * buttons for the previous year and previous month, the month label, and buttons for the next
 * month and next year. setup must build the grid before the button creators run, because each of
 * them places its button into a grid cell. refresh rewrites the label from the model's current
 * month. The buttons only call the inherited addMonths with an offset of ±1 or ±12 and leave the
 * month arithmetic to the model.
 */
package com.cydevia.alm.client.widget.input;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.datepicker.client.MonthSelector;

public final class CydeviaMonthSelector extends MonthSelector {

    /**
     * Created in createGrid during setup and null until then, so refresh and every button creator
     * rely on setup having run first.
     */
    private Grid grid;

    @Override
    protected void refresh() {
        // Month and year are formatted separately from the same date, so the label can be built as
        // the localized month name, a space and the four-digit year.
        String month = DateTimeFormat.getFormat("MM").format(getModel().getCurrentMonth());
        String year = DateTimeFormat.getFormat("yyyy").format(getModel().getCurrentMonth());
        int monthNr;
        try {
            // "MM" yields a two-digit string such as "03", which parses to 3 and is passed to
            // formatMonth as the 0-based index 2.
            monthNr = Integer.parseInt(month);
            grid.setText(0, 2, getModel().formatMonth(monthNr - 1) + " " + year);
        }
        catch(NumberFormatException e) {
            grid.setText(0, 2, getModel().formatCurrentMonth());
        }

    }

    @Override
    protected void setup() {
        // Order matters: the grid must exist before any create*Button call, since each one calls
        // grid.setWidget.
        createGrid();
        createPreviousYearButton();
        createPreviousMonthButton();
        createNextMonthButton();
        createNextYearButton();
    }

    private void createGrid() {


        // Column layout: 0 is previous year, 1 is previous month, 2 is the month label, 3 is next
        // month and 4 is next year.
        grid = new Grid(1, 5);
        grid.setStyleName("datePickerMonthSelector");

        // The month label takes the remaining width between the navigation buttons
        HTMLTable.CellFormatter formatter = grid.getCellFormatter();
        formatter.setStyleName(0, 2, "datePickerMonth");
        formatter.setWidth(0, 0, "1");
        formatter.setWidth(0, 1, "1");
        formatter.setWidth(0, 2, "100%");
        formatter.setWidth(0, 3, "1");
        formatter.setWidth(0, 4, "1");

        // Makes the grid the root widget of this composite; initWidget must be called before the
        // widget is used.
        initWidget(grid);


    }

    private void createPreviousYearButton() {
        PushButton showDatePeriodBack = new PushButton();
        showDatePeriodBack.getUpFace().setImage(new Image(UriUtils.fromTrustedString("/cydevia/ria/images/calendar/firstMonth.gif")));
        showDatePeriodBack.setStyleName("datePickerPreviousYearButton");
        showDatePeriodBack.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Steps back one whole year by shifting twelve months.
                addMonths(-12);
            }
        });
        grid.setWidget(0, 0, showDatePeriodBack);
    }

    private void createPreviousMonthButton() {
        PushButton showDatePeriodBack = new PushButton();
        showDatePeriodBack.getUpFace().setImage(new Image(UriUtils.fromTrustedString("/cydevia/ria/images/calendar/prevMonth.gif")));
        showDatePeriodBack.setStyleName("datePickerPreviousButton");
        showDatePeriodBack.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Steps back a single month.
                addMonths(-1);
            }
        });
        grid.setWidget(0, 1, showDatePeriodBack);
    }

    private void createNextMonthButton() {
        PushButton showDatePeriodBack = new PushButton();
        showDatePeriodBack.getUpFace().setImage(new Image(UriUtils.fromTrustedString("/cydevia/ria/images/calendar/nextMonth.gif")));
        showDatePeriodBack.setStyleName("datePickerNextButton");
        showDatePeriodBack.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Steps forward a single month.
                addMonths(1);
            }
        });
        grid.setWidget(0, 3, showDatePeriodBack);
    }

    private void createNextYearButton() {
        PushButton showDatePeriodBack = new PushButton();
        showDatePeriodBack.getUpFace().setImage(new Image(UriUtils.fromTrustedString("/cydevia/ria/images/calendar/lastMonth.gif")));
        showDatePeriodBack.setStyleName("datePickerNextYearButton");
        showDatePeriodBack.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Steps forward one whole year by shifting twelve months.
                addMonths(12);
            }
        });
        grid.setWidget(0, 4, showDatePeriodBack);
    }

}
