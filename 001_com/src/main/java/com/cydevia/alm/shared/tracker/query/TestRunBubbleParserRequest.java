/*
 * Extends the generic bubble parser request with a test-run status and an execution-date shift.
 * getQuery is overridden to return getFullQuery. Any caller reading the query therefore receives
 * the status and date filters prepended to the base query. When neither filter is set, the
 * parent's full query is returned unchanged.
 */
package com.cydevia.alm.shared.tracker.query;

import com.cydevia.alm.tracker.web.internal.shared.JSTestRun;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPComponentExecutionDate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunBubbleParserRequest extends BubbleParserRequest {
    @Nullable
    private String status;
    private String executed;

    @Override
    @NotNull
    public TestRunBubbleParserRequest setQuery(@Nullable String query) {
        super.setQuery(query);
        return this;
    }

    /**
     * @return the full query including the status and execution date filters
     */
    @Override
    @Nullable
    public String getQuery() {
        return this.getFullQuery();
    }

    @NotNull
    public TestRunBubbleParserRequest setStatus(@Nullable String status) {
        this.status = status;
        return this;
    }

    @NotNull
    public TestRunBubbleParserRequest setExecuted(@Nullable String executed) {
        this.executed = executed;
        return this;
    }

    @Override
    public boolean isEmpty() {
        // The request counts as empty only when the base query is empty and neither filter has
        // been set.
        if (super.isEmpty() && this.status == null && this.executed == null) {
            return true;
        }
        return false;
    }

    @Override
    @NotNull
    public String getFullQuery() {
        // Order matters: status goes first with no leading separator, then the execution filter,
        // then the base query through the parent's appendQuery.
        if (this.status == null && this.executed == null) {
            return super.getFullQuery();
        }
        StringBuilder builder = new StringBuilder();
        appendStatus(builder);
        appendExecuted(builder);
        appendQuery(builder);
        return builder.toString();
    }

    private void appendStatus(@NotNull StringBuilder builder) {
        if (this.status != null) {
            // The status text is appended as given, with no escaping; an empty string still
            // produces status:.
            builder
                    .append("status:")
                    .append(this.status);
        }
    }

    private void appendExecuted(@NotNull StringBuilder builder) {
        // The ALL option adds nothing. Otherwise the text must parse as an integer, which is
        // passed as a shift to JSTestRun.queryExecutedIn; non-numeric text is silently ignored,
        // leaving the query without a date filter.
        if (this.executed != null && !this.executed.equals(new StringBuilder().append(QPComponentExecutionDate.ExecutionDate.ALL.getValue()).toString())) {
            try {
                Integer shift = Integer.valueOf(this.executed);
                appendAndIfNedded(builder);
                builder.append(JSTestRun.queryExecutedIn(shift));
            } catch (NumberFormatException nfe) {
                //this is intentionally empty
            }
        }
    }


}
