/*
 * Shows a month-and-year navigator: four icon actions around a text label, all in one composite
 * that render delegates to. Each action and each setter changes the JSDateRange field. refresh
 * then rewrites the label from the range's normalized start date and notifies every listener with
 * that same range object. The navigation actions and setDate(int, int) also set isChanged; the
 * other setters do not.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSAbstractDate;
import com.cydevia.reina.web.js.util.JSDateRange;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class JSMonthCalendar extends HTMLJsContainerWidget {
    public interface CSS extends CssResource {
        String ArrowCell();

        String InfoLabel();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("JSMonthCalendar.css")
        CSS css();
    }

    private static CssBundle CSSB;

    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    public interface IListener {
        void valueChanged(JSDateRange dateRange);
    }

    private List<IListener> listeners = new ArrayList<IListener>();

    /**
     * Set to true by the navigation actions and setDate(int, int); nothing in this class sets it
     * back to false.
     */
    public boolean isChanged;

    private HTMLSimpleContainer label;

    private JIconAction previousMonth;
    private JIconAction previousYear;
    private JIconAction nextMonth;
    private JIconAction nextYear;
    private HTMLComposite composite;
    /**
     * Replaced when a setter is called with reset, otherwise changed in place; listeners receive
     * this live object, and a reference they hold stops being current after a reset.
     */
    private JSDateRange dateRange = new JSDateRange();

    public JSMonthCalendar() {
        super();

        label = new HTMLSimpleContainer();
        label.setCssClass(css().InfoLabel());

        previousMonth = new JIconAction("/cydevia/ria/images/calendar/prevMonth.gif",
                new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        // Moves the range back one month, marks the change and refreshes; the
                        // other three actions follow the same steps with their own range
                        // operation.
                        dateRange.subtractMonth();
                        isChanged = true;
                        refresh();
                    }
                }, null, Localization.getString("calendar.previousMonth"), false);

        nextMonth = new JIconAction("/cydevia/ria/images/calendar/nextMonth.gif",
                new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        dateRange.advanceMonth();
                        isChanged = true;
                        refresh();
                    }
                }, null, Localization.getString("calendar.nextMonth"), false);

        previousYear = new JIconAction("/cydevia/ria/images/calendar/firstMonth.gif",
                new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        dateRange.subtractYear();
                        isChanged = true;
                        refresh();
                    }
                }, null, Localization.getString("calendar.previousYear"), false);

        nextYear = new JIconAction("/cydevia/ria/images/calendar/lastMonth.gif",
                new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        dateRange.advanceYear();
                        isChanged = true;
                        refresh();
                    }
                }, null, Localization.getString("calendar.nextYear"), false);

        composite = new HTMLComposite();
        composite.setLayout(new RowLayout(false, "4", null, CssFonts.css().basic()));

        // Order from left to right: previous year, previous month, label, next month, next year.
        composite.addChild(previousYear, new RowLayout.Data(null, "vertical-align:middle;"));
        composite.addChild(previousMonth, new RowLayout.Data(null, "vertical-align:middle;"));
        composite.addChild(label, new RowLayout.Data(null, "vertical-align:middle;"));
        composite.addChild(nextMonth, new RowLayout.Data(null, "vertical-align:middle;"));
        composite.addChild(nextYear, new RowLayout.Data(null, "vertical-align:middle;"));

        // Makes the composite a child of this container; render then only delegates to it.
        this.registerChild(composite);

        // Goes through refresh, so the label has text before the first render; no listeners exist
        // yet to be notified.
        setDate(new JSDateOnly(), true);
    }

    public void setDate(JSDateOnly date, boolean reset) {
        if (reset) {
            // A reset creates a new range with no end date; without a reset only the start changes
            // and any end date is kept.
            this.dateRange = new JSDateRange(date, null);
        } else {
            this.dateRange.setStartDate(date);
        }
        refresh();
    }

    public void setEndDate(JSDateOnly date) {
        this.dateRange.setEndDate(date);
        refresh();
    }

    /**
     * Takes month then year, while JSDateRange.setStartDate takes year then month.
     */
    public void setDate(int month, int year) {
        this.dateRange.setStartDate(year, month);
        isChanged = true;
        refresh();
    }

    public void setDate(JSDateOnly startDate, JSDateOnly endDate, boolean reset) {
        if (reset) {
            this.dateRange = new JSDateRange(startDate, endDate);
        } else {
            this.dateRange.setDate(startDate, endDate);
        }
        refresh();
    }

    public JSDateRange getDateRange() {
        return dateRange;
    }

    private void refresh() {
        JSAbstractDate.NormalizedDate nDate = this.dateRange.getNormalizedStartDate();
        // The label shows the year, a space, then the month text from getNormalizedMonthString.
        label.setContent(new JText(String.valueOf(nDate.getYear()) + " "
                + JSAbstractDate.getNormalizedMonthString(nDate)));
        // Listeners are called in the order they were added, even when a setter left the range
        // unchanged.
        for (IListener iListener : this.listeners) {
            iListener.valueChanged(this.dateRange);
        }
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        composite.render(builder);
    }

    public static int getMonthDays(int monthNumber, int yearNumber) {
        // Builds a temporary range for that month only to ask how many days it has; the
        // constructor takes year before month.
        JSDateRange tdate = new JSDateRange(yearNumber, monthNumber);
        return tdate.getActualMaxNumDays();
    }

    public void addListener(IListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IListener listener) {
        // Removes only the first matching entry, so a listener added twice stays registered once.
        listeners.remove(listener);
    }

    public JSDateOnly getStartDate() {
        return dateRange.getStartDate();
    }

    public JSDateOnly getEndDate() {
        return dateRange.getEndDate();
    }
}
