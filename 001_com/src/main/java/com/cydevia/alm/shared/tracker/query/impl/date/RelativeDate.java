/*
 * Lists preset relative date filters, turns each into a query string or a LuceneQueryPart, and
 * recognizes them in a parsed query. A constant either returns a single token from getSingle, or
 * leaves it null and becomes a range from getFrom to getTo, where getTo defaults to "$today$".
 */
package com.cydevia.alm.shared.tracker.query.impl.date;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum RelativeDate {

    Today {
        @Override
        @Nullable
        protected String getSingle() {
            return "$today$";
        }
    },
    Last2Days {
        @Override
        @NotNull
        protected String getFrom() {
            return "$today-1d$";
        }
    },
    Last7Days {
        @Override
        @NotNull
        protected String getFrom() {
            return "$today-7d$";
        }
    },
    Last30Days {
        @Override
        @NotNull
        protected String getFrom() {
            return "$today-30d$";
        }
    };

    public final String getLabel(@NotNull UiContext context) {
        // The key is the prefix plus the constant name, so renaming a constant changes its
        // localization key.
        return context.localization().getString(new StringBuilder("bubblePanel.dateBubble.relativeDate.").append(name()).toString());
    }

    @Nullable
    protected String getSingle() {
        return null;
    }

    @NotNull
    protected String getFrom() {
        // Used only by ranged constants, and each of those overrides it.
        return "";
    }

    @NotNull
    protected String getTo() {
        return "$today$";
    }

    @NotNull
    public final String getQueryPart() {
        String single = getSingle();
        if (single != null) {
            return single;
        }
        // For example, Last7Days gives "[$today-7d$ TO $today$]".
        return new StringBuilder(String.valueOf('[')).append(getFrom()).append(" TO ").append(getTo()).append(']').toString();
    }

    @NotNull
    public final LuceneQueryPart getLuceneQueryPart(@NotNull String fieldId) {
        LuceneQueryPart query = new LuceneQueryPart(fieldId);
        String single = getSingle();
        if (single != null) {
            query.addValue(single);
        } else {
            query.setRange(getFrom(), getTo());
        }
        return query;
    }

    /**
     * Matches only the shape getLuceneQueryPart builds: a single token needs no range and exactly
     * one equal value, and a range needs no values and both bounds equal as strings. Anything else
     * is left for DateBubbleModel to read as a plain date query.
     */
    public final boolean isFor(@NotNull LuceneQueryPart query) {
        ImmutableStrictList<String> values = query.getValues();
        String single = getSingle();
        if (single != null) {
            if (!query.isRangeSet() && values.size() == 1 && single.equals(values.get(0))) {
                return true;
            }
            return false;
        }

        if (!values.isEmpty()) {
            return false;
        }

        if (!getFrom().equals(query.getFrom())) {
            return false;
        }
        if (!getTo().equals(query.getTo())) {
            return false;
        }

        return true;
    }
}
