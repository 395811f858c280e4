/*
 * Localizes GWT date picker labels through the UiContext. Day-of-week and month names come from
 * localization keys, and the heading for the displayed month comes from formatMonthAndYear.
 * Indices outside the switch ranges fall back to GWT's own CalendarModel formatting.
 */
package com.cydevia.alm.client.widget.input;

import com.google.gwt.user.datepicker.client.CalendarModel;
import com.cydevia.alm.shared.UiContext;

import org.jetbrains.annotations.NotNull;

public class CydeviaCalendarModel extends CalendarModel {

    /**
     * Supplies the localization used for every label this model returns.
     */
    private final UiContext context;

    public CydeviaCalendarModel(@NotNull final UiContext context) {
        this.context = context;
    }

    @Override
    public String formatDayOfWeek(final int dayInWeek) {
        // days are numbered from 0 (Sunday) to 6 (Saturday)
        switch (dayInWeek) {

        case 0:
            return context.localization().getString("calendar.day.su"); //$NON-NLS-1$
        case 1:
            return context.localization().getString("calendar.day.mo"); //$NON-NLS-1$
        case 2:
            return context.localization().getString("calendar.day.tu"); //$NON-NLS-1$
        case 3:
            return context.localization().getString("calendar.day.we"); //$NON-NLS-1$
        case 4:
            return context.localization().getString("calendar.day.th"); //$NON-NLS-1$
        case 5:
            return context.localization().getString("calendar.day.fr"); //$NON-NLS-1$
        case 6:
            return context.localization().getString("calendar.day.sa"); //$NON-NLS-1$

        }

        // Reached only for dayInWeek values outside 0 to 6.
        return super.formatDayOfWeek(dayInWeek);

    }

    @Override
    public String formatCurrentMonth() {
        // getCurrentMonth is the month the picker is showing. Its heading uses the application's
        // localized month-and-year format.
        return context.localization().formatMonthAndYear(getCurrentMonth());
    }

    @Override
    public String formatMonth(final int month) {
        // months are numbered from 0 (January) to 11 (December)
        switch (month + 1) {

        // The switch tests month + 1, so the case labels use 1-based month numbers. For example,
        // month 0 matches case 1 and returns the January key.
        case 1:
            return context.localization().getString("calendar.month.january"); //$NON-NLS-1$
        case 2:
            return context.localization().getString("calendar.month.february"); //$NON-NLS-1$
        case 3:
            return context.localization().getString("calendar.month.march"); //$NON-NLS-1$
        case 4:
            return context.localization().getString("calendar.month.april"); //$NON-NLS-1$
        case 5:
            return context.localization().getString("calendar.month.may"); //$NON-NLS-1$
        case 6:
            return context.localization().getString("calendar.month.june"); //$NON-NLS-1$
        case 7:
            return context.localization().getString("calendar.month.july"); //$NON-NLS-1$
        case 8:
            return context.localization().getString("calendar.month.august"); //$NON-NLS-1$
        case 9:
            return context.localization().getString("calendar.month.september"); //$NON-NLS-1$
        case 10:
            return context.localization().getString("calendar.month.october"); //$NON-NLS-1$
        case 11:
            return context.localization().getString("calendar.month.november"); //$NON-NLS-1$
        case 12:
            return context.localization().getString("calendar.month.december"); //$NON-NLS-1$
        }
        // Values outside 0..11 fall back to GWT's default formatting.
        return super.formatMonth(month);
    }

}
