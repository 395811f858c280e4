package com.cydevia.alm.shared.api.model.rp.parameter.impl.date;

import com.cydevia.alm.shared.api.model.rp.parameter.IntervalField;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Field whose values are time intervals, known by its id.
 */
public class IntervalFieldImpl implements IntervalField {

    /**
     * Not final, so the private no-argument constructor can leave it unset.
     */
    private String id;

    public IntervalFieldImpl(@NotNull String id) {
        // Blank ids are rejected as well as empty ones.
        if (StringUtils.isEmptyTrimmed(id)) {
            throw new IllegalArgumentException("id must not be null or empty string");
        }
        this.id = id;
    }

    @SuppressWarnings("unused") // for GWT
    private IntervalFieldImpl() {
    }

    @Override
    @NotNull
    public String id() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by id only. Other IntervalField implementations are never equal to this one.
        return obj instanceof IntervalFieldImpl && id.equals(((IntervalFieldImpl) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
