/*
 * Builds and shows the dialog that sums up a finished merge save from a DleWIsMergeSaveReport. The
 * constructor creates the dialog and fills it at once. The title switches to a "with conflicts"
 * variant when any action was not executed or any work item was not fully merged. The content
 * lists each saved document with a link that compares its revision before and after the save, then
 * the counts of skipped actions and partly merged work items, and a link that opens those work
 * items in a table. All text comes from localization keys and is assembled as HTML fragments.
 */
package com.cydevia.alm.shared.dle.compare;

import static com.cydevia.alm.shared.util.ObjectUtils.notNull;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.api.utils.links.WorkItemsLinkBuilder;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleWIsMergeSaveResultDialog {
    /**
     * Debug id set on the OK button, so it can be found by id.
     */
    public static final String closeDebugId = "cydevia-DleWIsMergeSaveResultDialog-close";

    private final @NotNull UiContext context;
    private final @NotNull DleWIsMergeSaveReport report;
    private final @NotNull SharedDialog dialog;

    public DleWIsMergeSaveResultDialog(@NotNull UiContext context, @NotNull DleWIsMergeSaveReport report) {
        this.context = context;
        this.report = report;
        this.dialog = context.create().composite().dialog();
        init();
    }

    private void init() {
        this.dialog.title(getDialogTitle());
        HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().gwt();
        buildContent(builder);
        this.dialog.setContent(context.create().simple().htmlLabel(builder.toString()));
        this.dialog.addButton(context.localization().getString("definition.ok"), true)
                .ensureDebugId(closeDebugId);
    }

    private void buildContent(@NotNull HtmlFragmentBuilder builder) {
        addSavedDocumentsInfo(builder);
        addNotExecutedActionsInfo(builder);
    }

    private void addSavedDocumentsInfo(@NotNull HtmlFragmentBuilder builder) {
        // oneDocumentSaved is also true when both are saved, so the inner check at the extra break
        // always passes, and the heading is followed by three line breaks.
        boolean oneDocumentSaved = report.afterSaveLeftDocumentReference != null || report.afterSaveRightDocumentReference != null;
        boolean bothDocumentsSaved = report.afterSaveLeftDocumentReference != null && report.afterSaveRightDocumentReference != null;
        if (oneDocumentSaved || bothDocumentsSaved) {
            String documentsSavedLabel = bothDocumentsSaved ?
                    context.localization().getString("compare.merge.sidebar.saveResult.both.documents.saved.label") :
                    context.localization().getString("compare.merge.sidebar.saveResult.single.documents.saved.label");
            builder.html(documentsSavedLabel);
            builder.tag().br();
            builder.tag().br();
            if (oneDocumentSaved) {
                builder.tag().br();
            }
        }
        if (report.afterSaveLeftDocumentReference != null) {
            // loadAfterPersist sets the before and after reference of a side together, so the
            // before reference is present whenever the after reference is.
            builder.html(getDocumentLabelAndLink(notNull(report.beforeSaveLeftDocumentReference), notNull(report.afterSaveLeftDocumentReference)));
            builder.tag().br();
        }
        if (report.afterSaveRightDocumentReference != null) {
            builder.html(getDocumentLabelAndLink(notNull(report.beforeSaveRightDocumentReference), notNull(report.afterSaveRightDocumentReference)));
            builder.tag().br();
        }
    }

    private void addNotExecutedActionsInfo(@NotNull HtmlFragmentBuilder builder) {
        builder.tag().br();
        if (hasNotExecutedActions()) {
            builder.html(context.localization().getString("compare.merge.sidebar.someActionsNotExecuted.text", report.notExecutedActionsCount+""));
            builder.tag().br();
        }
        if (hasNotMergedWorkItems()) {
            builder.html(context.localization().getString("compare.merge.sidebar.someActionsNotExecuted.notAllFieldsWereMerged.text", report.notAllFieldsMergedWorkItemsCount()+""));
            builder.tag().br();
        }
        // The table link appears only when this sum is above zero. That also keeps createTableLink
        // from reading the first item of an empty list. Example: 2 skipped-action items plus 3
        // partly merged ones shows 5.
        int workItemsCount = report.workItemsForNotExecutedActions.size() + report.notAllFieldsMergedWorkItemsCount();
        if (workItemsCount > 0) {
            builder.tag().br();
            builder.tag().br();
            builder.html(context.localization().getString("compare.merge.sidebar.someActionsNotExecuted.openRelatedWorkItems", workItemsCount+"", createTableLinkHtml()));
        }
    }

    private @NotNull String getDialogTitle() {
        if (hasSaveConflicts()) {
            return context.localization().getString("compare.merge.sidebar.saveResult.withConflicts.title");
        } else {
            return context.localization().getString("compare.merge.sidebar.saveResult.title");
        }
    }

    private boolean hasSaveConflicts() {
        return hasNotMergedWorkItems() || hasNotExecutedActions();
    }

    private boolean hasNotMergedWorkItems() {
        // The conditional just yields the comparison itself.
        return report.notAllFieldsMergedWorkItemsCount() > 0 ? true : false;
    }

    private boolean hasNotExecutedActions() {
        return report.notExecutedActionsCount > 0 ? true : false;
    }

    private @NotNull String createTableLinkHtml() {
        HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().gwt();
        HtmlTagBuilder span = builder.tag().span();
        span.attributes().className("cydevia-EasyDialog-linkAction");
        HtmlTagBuilder a = span.append().tag().a();
        a.attributes().href(createTableLink()).target("_blank");
        a.append().text(context.localization().getString("compare.merge.sidebar.someActionsNotExecuted.openInTable"));
        return builder.toString();
    }

    /**
     * Merges both work item lists. It needs at least one item, since it reads the first item's
     * project. If every item has that project, the link is scoped to the project; one differing
     * project clears projectId and the link becomes repository-wide.
     */
    public @NotNull PortalLink createTableLink() {
        StrictList<WorkItemReference> workItems = new StrictListImpl<>(report.workItemsForNotExecutedActions);
        workItems.addAll(report.workItemsForNotAllFieldsMergeActions);
        String projectId = workItems.get(0).projectId();
        for (WorkItemReference workItem : workItems) {
            if (!projectId.equals(workItem.projectId())) {
                projectId = null;
                break;
            }
        }
        WorkItemsLinkBuilder builder = projectId != null ?
                context.createPortalLink().project(projectId).workItems() :
                context.createPortalLink().repository().workItems();
        return builder.query(buildQuery(projectId != null, workItems));
    }

    /**
     * A project-scoped query uses bare ids and a repository-wide one uses full paths, each escaped
     * for Lucene. One item gives "id:X1"; two give "id:(X1 X2)".
     */
    private @NotNull String buildQuery(boolean projectSpecific, @NotNull StrictList<WorkItemReference> workItems) {
        StringBuilder query = new StringBuilder();
        query.append("id:");
        if (workItems.size() > 1) {
            query.append('(');
        }
        boolean first = true;
        for (WorkItemReference workItem : workItems) {
            if (first) {
                first = false;
            } else {
                query.append(' ');
            }
            query.append(LuceneQueryPart.escape(projectSpecific ? workItem.id() : workItem.toPath()));
        }
        if (workItems.size() > 1) {
            query.append(')');
        }
        return query.toString();
    }

    /**
     * Produces "label (review)", where review opens, in a new tab, the compare view from the
     * revision before the save to the revision after it.
     */
    private @NotNull String getDocumentLabelAndLink(@NotNull DocumentReference beforeSaveDocumentReference, @NotNull DocumentReference afterSaveDocumentReference) {
        HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().gwt();
        HtmlTagBuilder labelContainer = builder.tag().span();
        labelContainer.attributes().className("cydevia-Compare-Merge-document-label");
        labelContainer.append().html(getDocumentLabelHtml(afterSaveDocumentReference));
        labelContainer.append().text(" (");
        String beforeSaveRevision = notNull(beforeSaveDocumentReference.actualRevision());
        String afterSaveRevision = notNull(afterSaveDocumentReference.actualRevision());
        PortalLink reviewChangesLink = afterSaveDocumentReference.createLink(context).compareView(beforeSaveRevision, afterSaveRevision);
        HtmlTagBuilder linkElement = labelContainer.append().tag().a();
        linkElement.attributes().className("cydevia-Compare-Merge-document-link").target("_blank").href(reviewChangesLink);
        linkElement.append().text(context.localization().getString("compare.merge.save.report.dialog.document.review"));
        labelContainer.append().text(")");
        return builder.toString();
    }

    private @NotNull String getDocumentLabelHtml(@NotNull DocumentReference documentReference) {
        // The left label is used only when the reference equals the left after-save reference; any
        // other reference gets the right label.
        return notNull(documentReference.equals(report.afterSaveLeftDocumentReference) ? report.leftDocumentLabelHtml : report.rightDocumentLabelHtml);
    }

    /**
     * The content is built in the constructor, so show only displays the finished dialog.
     */
    public void show(@Nullable SharedWidget referenceWidget) {
        this.dialog.show(referenceWidget);
    }
}
