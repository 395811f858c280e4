/*
 * Gives callers instance methods that wrap the project's static factories and constructors for
 * text, date and duration values, and that hand out fresh empty collections and builders; it holds
 * no state.
 */
package com.cydevia.alm.shared.api.utils.velocity;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.types.duration.DurationTimeFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * GwtIncompatible keeps this class out of GWT client compilation.
 */
@GwtIncompatible
public class ObjectFactory {

    @NotNull
    public Text newPlainText(@NotNull String content) {
        return Text.plain(content);
    }

    @NotNull
    public Text newHtmlText(@NotNull String content) {
        return Text.html(content);
    }

    @NotNull
    public DateOnly newDateOnly(Date date) {
        return new DateOnly(date);
    }

    @NotNull
    public DurationTime newDurationTime(int days, int hours) {
        return DurationTimeFactory.durationTime(days, hours);
    }

    @NotNull
    public Set<Object> newSet() {
        // Each call returns a new, empty, unsynchronized HashSet, so no two callers ever share
        // one.
        return new HashSet<Object>();
    }

    @NotNull
    public Map<Object, Object> newMap() {
        return new HashMap<Object, Object>();
    }

    @NotNull
    public StringBuilder newStringBuilder() {
        return new StringBuilder();
    }

}
