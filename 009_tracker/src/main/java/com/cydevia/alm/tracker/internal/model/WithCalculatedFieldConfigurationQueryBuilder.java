/*
 * Builds SQL text by appending fragments to the query buffer inherited from PlanQueryBuilder. Each
 * method appends and returns this, so the order of chained calls is the order of the text. For
 * example, fromCydeviaWorkitem().inSetOfUris(set) produces "from CYDEVIA.WORKITEM where
 * WORKITEM.C_PK in", then the URI set from CalculatedFieldsQueryBuilder, then a newline.
 */
package com.cydevia.alm.tracker.internal.model;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class WithCalculatedFieldConfigurationQueryBuilder extends PlanQueryBuilder {

    @NotNull
    public WithCalculatedFieldConfigurationQueryBuilder field(@NotNull String field, @NotNull String alias) {
        // field("status", "s") appends "\nc_status as s": the column gets the c_ prefix, and the
        // alias is used as given.
        query.append("\nc_").append(field).append(" as ").append(alias); // $NON-NLS-1$ // $NON-NLS-1$ // $NON-NLS-1$
        return this;
    }

    @NotNull
    public WithCalculatedFieldConfigurationQueryBuilder fieldSeparator() {
        query.append(", "); // $NON-NLS-1$
        return this;
    }

    @NotNull
    public WithCalculatedFieldConfigurationQueryBuilder unionAll() {
        query.append("\nUNION ALL\n"); // $NON-NLS-1$
        return this;
    }

    @NotNull
    public WithCalculatedFieldConfigurationQueryBuilder inSetOfUris(@NotNull Set<String> set) {
        query.append(" in \n"); // $NON-NLS-1$
        query.append(CalculatedFieldsQueryBuilder.setOfUris(set));
        query.append("\n"); // $NON-NLS-1$
        return this;
    }

    /**
     * True only while nothing has been appended to the buffer, including by calls made through
     * PlanQueryBuilder.
     */
    public boolean isEmpty() {
        if (query.length() == 0) {
            return true;
        }
        return false;
    }

    @NotNull
    public WithCalculatedFieldConfigurationQueryBuilder fromCydeviaWorkitem() {
        query.append("\nfrom CYDEVIA.WORKITEM where WORKITEM.C_PK"); // $NON-NLS-1$
        return this;
    }

    @NotNull
    public WithCalculatedFieldConfigurationQueryBuilder fromCydeviaCfWorkitemWhereName(@NotNull String name) {
        // The text ends on the open column "FK_WORKITEM", so a following inSetOfUris call
        // completes the condition.
        query.append("\nfrom cydevia.CF_WORKITEM") // $NON-NLS-1$
                .append("\nwhere C_NAME = '").append(name).append("' and FK_WORKITEM"); // $NON-NLS-1$ // $NON-NLS-1$ // $NON-NLS-1$
        return this;
    }

    @NotNull
    public WithCalculatedFieldConfigurationQueryBuilder append(@NotNull String value) {
        query.append(value);
        return this;
    }
}
