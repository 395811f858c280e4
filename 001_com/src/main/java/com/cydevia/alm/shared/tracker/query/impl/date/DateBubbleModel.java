/*
 * Holds the state of a date filter bubble and converts it to and from a LuceneQueryPart. The value
 * is either the inherited any/none flags, a RelativeDate, or an optional pair of from/to calendar
 * days. getLuceneQueryPart checks them in that order. initializeFrom parses a query back into this
 * state, getLuceneQueryPart builds one from it, and getLabelValuePart renders it; dates travel as
 * eight-character year-month-day strings. The constructors other than the any/none one, and the
 * date setters, fall back to RelativeDate.Today when given nothing.
 */
package com.cydevia.alm.shared.tracker.query.impl.date;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tracker.query.BubbleModel;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.AbstractBubbleModel;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DateBubbleModel extends AbstractBubbleModel {

    /**
     * Sent instead of a missing lower bound in a range query; a range starting with it is read
     * back with from left null.
     */
    private static final String LOW_BOUNDARY = "10000000";

    /**
     * Sent instead of a missing upper bound; reading it back leaves to null.
     */
    private static final String HIGH_BOUNDARY = "30000000";

    @Nullable
    private RelativeDate relativeDate;

    /**
     * Either bound may be null for an open range, and bounds on the same calendar day produce a
     * single-value query instead of a range.
     */
    private Date from;

    private Date to;

    /**
     * When all three are null the bubble defaults to Today; otherwise the values are stored as
     * given, and getLuceneQueryPart prefers the relative date if both kinds are set.
     */
    public DateBubbleModel(@Nullable RelativeDate relativeDate, @Nullable Date from, @Nullable Date to, boolean not) {
        super();
        if (relativeDate == null && from == null && to == null) {
            relativeDate = RelativeDate.Today;
        }
        this.relativeDate = relativeDate;
        this.from = from;
        this.to = to;
        not(not);
    }

    /**
     * Leaves from and to null; a null relative date becomes Today.
     */
    public DateBubbleModel(@Nullable RelativeDate relativeDate, boolean not) {
        if (relativeDate == null) {
            relativeDate = RelativeDate.Today;
        }
        this.relativeDate = relativeDate;
        not(not);
    }

    /**
     * Today is chosen only when both bounds are null, so a single bound yields an open range.
     */
    public DateBubbleModel(@Nullable Date from, @Nullable Date to, boolean not) {
        if (from == null && to == null) {
            relativeDate = RelativeDate.Today;
        }
        this.from = from;
        this.to = to;
        not(not);
    }

    /**
     * Sets only the any or the none flag, leaving the relative date and both bounds null.
     */
    public DateBubbleModel(boolean anyNone) {
        if (anyNone) {
            any();
        } else {
            none();
        }
    }

    /**
     * Starts as Today; createClone relies on this, and configureClone then overwrites all three
     * fields.
     */
    public DateBubbleModel() {
        relativeDate = RelativeDate.Today;
    }

    @Override
    protected void clearValue() {
        relativeDate = null;
        from = null;
        to = null;
    }

    @Override
    @NotNull
    protected BubbleModel createClone() {
        return new DateBubbleModel();
    }

    @Override
    protected BubbleModel configureClone(@NotNull BubbleModel model) {
        // The cast holds because createClone returns a DateBubbleModel. The Date references are
        // shared with the clone, not copied.
        DateBubbleModel clone = (DateBubbleModel) model;
        clone.relativeDate = relativeDate;
        clone.from = from;
        clone.to = to;
        return super.configureClone(model);
    }

    /**
     * Rebuilds state from a parsed query and returns false when no shape fits. A has-value query
     * maps to any when positive and to none when negative, with not reset, which
     * getLuceneQueryPart turns back into the same query.
     */
    public boolean initializeFrom(@NotNull LuceneQueryPart initialQuery) {
        relativeDate = null;
        from = null;
        to = null;
        if (initialQuery.isHasValue()) {
            none = initialQuery.isNegative();
            any = !none;
            not = false;
            return true;
        }
        not = initialQuery.isNegative();
        // Relative dates are tried before the range because their bounds are tokens such as
        // "$today-7d$" that parseDate rejects, which would fail the whole init.
        for (RelativeDate value : RelativeDate.values()) {
            if (value.isFor(initialQuery)) {
                relativeDate = value;
                return true;
            }
        }
        if (initialQuery.isRangeSet()) {
            return initializeFromRange(initialQuery);
        }
        if (initialQuery.getValues().size() == 1) {
            return initializeFromSingleValue(initialQuery);
        }
        return false;
    }

    private boolean initializeFromSingleValue(@NotNull LuceneQueryPart initialQuery) {
        String queryPart = initialQuery.getValues().get(0);
        from = parseDate(queryPart);
        // Both bounds get the same Date, so datesAreSame is true and the bubble again shows and
        // emits a single day.
        to = from;
        if (from != null) {
            return true;
        }
        return false;
    }

    private boolean initializeFromRange(@NotNull LuceneQueryPart initialQuery) {
        String fromString = initialQuery.getFrom();
        // A sentinel leaves the bound null as an open end; any other text must parse, or the init
        // returns false.
        if (!LOW_BOUNDARY.equals(fromString)) {
            from = parseDate(fromString);
            if (from == null) {
                return false;
            }
        }
        String toString = initialQuery.getTo();
        if (!HIGH_BOUNDARY.equals(toString)) {
            to = parseDate(toString);
            if (to != null) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Nullable
    private Date parseDate(@Nullable String queryPart) {
        // Needs exactly eight characters: four for the year, two for the month, two for the day. A
        // month outside 1..12, a day outside 1..31 or non-numeric text (caught as
        // NumberFormatException) yields null; for example month "03" becomes setMonth(2).
        if (queryPart == null || queryPart.length() != 8) {
            return null;
        }
        try {
            @SuppressWarnings("deprecation")
            Date date = new Date();
            date.setYear(Integer.parseInt(queryPart.substring(0, 4)) - 1900);
            int month = Integer.parseInt(queryPart.substring(4, 6));
            if (month < 1 || month > 12) {
                return null;
            } else {
                // Setting day 1 first stops setMonth from rolling over, for example when today is
                // the 31st and the target month has 30 days.
                date.setDate(1);
                date.setMonth(month - 1);
                int day = Integer.parseInt(queryPart.substring(6, 8));
                if (day < 1 || day > 31) {
                    return null;
                } else {
                    date.setDate(day);
                }
            }
            return date;

        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Nullable
    protected LuceneQueryPart getLuceneQueryPart(@NotNull String fieldId) {
        // The negation flips with not: any with not false asks for a value, and none with not
        // false asks for no value.
        if (any) {
            return new LuceneQueryPart(fieldId).setIsHasValue(true).setNegative(not);
        } else if (none) {
            return new LuceneQueryPart(fieldId).setIsHasValue(true).setNegative(!not);
        } else {
            if (relativeDate != null) {
                return relativeDate.getLuceneQueryPart(fieldId).setNegative(not);
            } else if (from != null || to != null) {
                LuceneQueryPart part = new LuceneQueryPart(fieldId).setNegative(not);
                // Equal days go out as one value; otherwise a range with the sentinels filling a
                // missing end, so a from-only bubble sends the from string TO HIGH_BOUNDARY.
                if (datesAreSame()) {
                    part.addValue(formatDateForQuery(from));
                } else {
                    String fromFormatted = from != null ? formatDateForQuery(from) : LOW_BOUNDARY;
                    String toFormatted = to != null ? formatDateForQuery(to) : HIGH_BOUNDARY;
                    part.setRange(fromFormatted, toFormatted);
                }
                return part;
            } else {
                return null;
            }
        }
    }

    @NotNull
    protected String getLabelValuePart(@NotNull UiContext context) {
        // A relative date wins over the bounds, matching getLuceneQueryPart.
        if (relativeDate != null) {
            return relativeDate.getLabel(context);
        }
        String formatedFrom = context.localization().formatDateOnly(from);

        if (datesAreSame()) {
            return formatedFrom;
        }

        String formatedTo = context.localization().formatDateOnly(to);
        if (from != null && to != null) {
            return context.localization().getString("bubblePanel.dateBubble.range", new String[] { formatedFrom, formatedTo });
        }
        if (from != null) {
            return context.localization().getString("bubblePanel.dateBubble.from", new String[] { formatedFrom });
        }
        if (to != null) {
            return context.localization().getString("bubblePanel.dateBubble.to", new String[] { formatedTo });
        }
        // Reached only when the relative date and both bounds are all null.
        throw new IllegalStateException("All values are null");
    }

    @NotNull
    public static String formatDateForQuery(@NotNull Date date) {
        // NOSONAR those methods are deprecated
        int year = 1900 + date.getYear();
        String month = JSSharedUtil.formatToLength("" + (1 + date.getMonth()), 2, "0", false);
        String d = JSSharedUtil.formatToLength("" + date.getDate(), 2, "0", false);
        return "" + year + month + d;
    }

    /**
     * Compares calendar fields only, so different times of day still count as the same day; false
     * when either bound is null.
     */
    private boolean datesAreSame() {
        if (from != null && to != null &&
                from.getYear() == to.getYear() &&
                from.getMonth() == to.getMonth() &&
                from.getDate() == to.getDate()) {
            return true;
        }
        return false;
    }

    /**
     * Picking a relative date drops both bounds and any/none but keeps not, then notifies
     * listeners.
     */
    public void relative(@NotNull RelativeDate value) {
        relativeDate = value;
        from = null;
        to = null;
        any = false;
        none = false;
        fireNotification();
    }

    public void from(@Nullable Date value) {
        from = value;
        updateAfterDateSet();
    }

    public void to(@Nullable Date value) {
        to = value;
        updateAfterDateSet();
    }

    /**
     * A bound clears the relative date so the dates drive the query; clearing both falls back to
     * Today rather than leaving the bubble empty.
     */
    private void updateAfterDateSet() {
        if (from != null || to != null) {
            relativeDate = null;
        } else {
            if (from == null && to == null) {
                relativeDate = RelativeDate.Today;
            }
        }
        any = false;
        none = false;
        fireNotification();
    }

    @Nullable
    public RelativeDate getRelativeDate() {
        return relativeDate;
    }

    @Nullable
    public Date getFrom() {
        return from;
    }

    @Nullable
    public Date getTo() {
        return to;
    }

}
