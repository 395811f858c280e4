/*
 * Extends the generic bubble parser request with a resolution flag and a personal filter. Both are
 * set from UI option strings and mapped to typed values. getFullQuery prepends their fixed clauses
 * to the base query when either is set, and otherwise defers to the parent.
 */
package com.cydevia.alm.shared.tracker.query;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkitemBubbleParserRequest extends BubbleParserRequest {
    @Nullable
    private Boolean resolved;
    private Personal personal;

    public enum Personal {
        assigned, created, awaitingApproval, unassigned
    }

    @Nullable
    public Boolean getResolved() {
        return this.resolved;
    }

    @Override
    @NotNull
    public WorkitemBubbleParserRequest setQuery(@Nullable String query) {
        super.setQuery(query);
        return this;
    }

    @NotNull
    public WorkitemBubbleParserRequest setResolution(@Nullable String resolution) {
        // Any string other than unresolved or resolved, including null, clears the filter rather
        // than failing.
        if ("unresolved".equals(resolution)) {
            this.resolved = Boolean.FALSE;
        } else if ("resolved".equals(resolution)) {
            this.resolved = Boolean.TRUE;
        } else {
            this.resolved = null;
        }
        return this;
    }

    @Nullable
    public Personal getPersonal() {
        return this.personal;
    }

    @NotNull
    public WorkitemBubbleParserRequest setPersonal(@Nullable String personal) {
        // Each group accepts a bare name or a project_, repository_ or updated_ prefixed form, but
        // the unassigned group accepts no updated_ form. Anything unmatched, including null,
        // clears the personal filter.
        if ("assigned".equals(personal) || "project_assigned".equals(personal) || "repository_assigned".equals(personal) || "updated_assigned".equals(personal)) {
            this.personal = Personal.assigned;
        } else if ("created".equals(personal) || "project_created".equals(personal) || "repository_created".equals(personal) || "updated_created".equals(personal)) {
            this.personal = Personal.created;
        } else if ("awaiting_approval".equals(personal) || "project_awaiting_approval".equals(personal) || "repository_awaiting_approval".equals(personal) || "updated_awaiting_approval".equals(personal)) {
            this.personal = Personal.awaitingApproval;
        } else if ("unassigned".equals(personal) || "project_unassigned".equals(personal) || "repository_unassigned".equals(personal)) {
            this.personal = Personal.unassigned;
        } else {
            this.personal = null;
        }
        return this;
    }

    @Override
    public boolean isEmpty() {
        // Empty only when the base query is empty and neither the resolution nor the personal
        // filter is set.
        if (super.isEmpty() && this.resolved == null && this.personal == null) {
            return true;
        }
        return false;
    }

    @Override
    @NotNull
    public String getFullQuery() {
        // Example: resolved FALSE plus assigned yields NOT HAS_VALUE:resolution, then whatever
        // appendAndIfNedded inserts, then assignee.id:$[user.id], then the base query via
        // appendQuery.
        if (this.resolved == null && this.personal == null) {
            return super.getFullQuery();
        }
        StringBuilder builder = new StringBuilder();
        appendResolved(builder);
        appendPersonal(builder);
        appendQuery(builder);
        return builder.toString();
    }

    private void appendResolved(@NotNull StringBuilder builder) {
        if (this.resolved != null) {
            // Written first, so it needs no preceding separator.
            builder.append((this.resolved) ? "HAS_VALUE:resolution" : "NOT HAS_VALUE:resolution");
        }
    }

    private void appendPersonal(@NotNull StringBuilder builder) {
        // Every clause refers to the current user through the $[user.id] placeholder, which
        // LuceneQueryPart.encodeForParsing keeps unescaped. The unassigned case instead tests for
        // a missing assignee.
        if (this.personal != null) {
            appendAndIfNedded(builder);
            switch (this.personal) {
                case assigned:
                    builder.append("assignee.id:$[user.id]");
                    break;
                case created:
                    builder.append("author.id:$[user.id]");
                    break;
                case awaitingApproval:
                    builder.append("approvals:fullxxxwaitingxxx$[user.id]");
                    break;
                case unassigned:
                    builder.append("NOT HAS_VALUE:assignee.id");
                    break;
                default:
                    break;
            }
        }
    }
}
