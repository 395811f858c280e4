/*
 * Builds the HTML marker for a live link to one work item or one test run. A constructor fixes the
 * link type, item id, project and requested revision from the reference. contextProject and
 * optionLong are optional chained setters. link writes a single span through the context's rpeView
 * fragment builder, with data attributes carrying those values.
 */
package com.cydevia.alm.ui.server;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.html.HtmlAttributesBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.rt.actions.links.parser.LinkTypeEnum;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LiveLinkBuilder {
    @Nullable
    private final String projectId;
    @Nullable
    private final String revision;
    @NotNull
    private final String type;
    @NotNull
    private final String id;
    @Nullable
    private String contextProjectId;
    @Nullable
    private String optionId;

    public LiveLinkBuilder(@NotNull WorkItemReference workItem) {
        super();
        this.type = LinkTypeEnum.workItem.id();
        this.id = workItem.id();
        this.projectId = workItem.projectId();
        this.revision = workItem.requestedRevision();
    }

    public LiveLinkBuilder(@NotNull TestRunReference testRun) {
        super();
        this.type = LinkTypeEnum.testRun.id();
        this.id = testRun.id();
        this.projectId = testRun.projectId();
        this.revision = testRun.requestedRevision();
    }

    public @NotNull LiveLinkBuilder contextProject(@Nullable String contextProjectId) {
        // Null means there is no context project, so link then writes any non-null item project as
        // data-scope.
        this.contextProjectId = contextProjectId; // project where this link should be rendered
        return this;
    }

    public @NotNull LiveLinkBuilder optionLong() {
        this.optionId = "long";
        return this;
    }

    /**
     * Each call starts a new fragment builder, so link can be called again after changing options.
     */
    public @NotNull String link(@NotNull SharedContext context) {
        HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().rpeView();
        HtmlAttributesBuilder attributes = builder.tag().span().attributes();
        attributes.id("link").className("cydevia-rte-link");
        attributes.byName("data-type", this.type);
        attributes.byName("data-item-id", this.id);
        if (this.revision != null) {
            attributes.byName("data-revision", this.revision);
        }
        // Scope is written only when the item's project differs from the context. For example,
        // item project "A" rendered in context "A" omits it, while context "B" or no context
        // writes data-scope="A".
        if (this.projectId != null && !projectId.equals(contextProjectId)) {
            attributes.byName("data-scope", this.projectId);
        }
        if (this.optionId != null) {
            attributes.byName("data-option-id", this.optionId);
        }
        builder.finished();
        return builder.toString();
    }

}
