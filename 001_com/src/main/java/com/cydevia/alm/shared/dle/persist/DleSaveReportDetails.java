/*
 * Holds the per-item data of one save report and renders it as HTML list items for the report
 * dialog. It keeps three groups: work items with hard conflicts, work items whose changes could be
 * merged, and attachment conflicts. Through these add methods a work item sits in at most one of
 * the two sets, and a hard conflict takes precedence over a mergeable one. An optional previous
 * details object, from the prior attempt, lets the rendering bold work items that were not
 * reported before. setUiContext must be called before buildPartAboutConflicts, since all rendering
 * reads localization and links from that context.
 */
package com.cydevia.alm.shared.dle.persist;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleSaveReportDetails implements IsSerializable, Serializable {

    /**
     * Details of the previous attempt, read only to decide which work items are new.
     */
    private DleSaveReportDetails previous;

    /**
     * Sets, so adding the same work item twice lists it once.
     */
    @NotNull
    private StrictHashSet<WorkItemReference> conflictingWIs = new StrictHashSet<WorkItemReference>();

    @NotNull
    private StrictHashSet<WorkItemReference> mergableWIs = new StrictHashSet<WorkItemReference>();

    /**
     * A list, so reporting the same attachment twice produces two table rows.
     */
    @NotNull
    private StrictListImpl<AttachmentConflict> attachmentConflicts = new StrictListImpl<AttachmentConflict>();

    /**
     * Set by setUiContext; transient, so it must be set again after deserialization.
     */
    private transient UiContext context;

    public DleSaveReportDetails(@Nullable DleSaveReportDetails previous) {
        this.previous = previous;
    }

    /**
     * GWT RPC instantiates serializable types through a no-argument constructor.
     */
    @SuppressWarnings("unused")
    private DleSaveReportDetails() {

    }

    public void setUiContext(@NotNull UiContext context) {
        this.context = context;
    }

    /**
     * Appends up to three li elements in a fixed order: hard conflicts, mergeable items,
     * attachments. Each one is skipped when its collection is empty.
     */
    public void buildPartAboutConflicts(@NotNull StringBuilder result) {
        buildPartAboutWIConflicts(result);
        buildPartAboutMergableWIConflicts(result);
        buildPartAboutAttachmentConflicts(result);
    }

    private void buildPartAboutWIConflicts(@NotNull StringBuilder result) {
        if (!conflictingWIs.isEmpty()) {
            StrictHashSet<WorkItemReference> oldData;
            // Without a previous attempt every item counts as new and is shown bold.
            if (previous != null) {
                oldData = previous.conflictingWIs;
            } else {
                oldData = new StrictHashSet<WorkItemReference>();
            }
            result.append("<li>");
            // The message arguments are the linked ids, then the (?) hint.
            result.append(context.localization().getString("richtext.toolbar.message.documentUpdatedByAnotherUser.conflictingWIs", getWIsListHtml(conflictingWIs, oldData), getConflictingHint()));

            result.append("</li>");
        }
    }

    private void buildPartAboutMergableWIConflicts(@NotNull StringBuilder result) {
        if (!mergableWIs.isEmpty()) {
            StrictHashSet<WorkItemReference> oldData;
            if (previous != null) {
                // Compared only against the previous mergeable set, so an item that was a hard
                // conflict before and is mergeable now still shows as new.
                oldData = previous.mergableWIs;
            } else {
                oldData = new StrictHashSet<WorkItemReference>();
            }
            result.append("<li>");
            result.append(context.localization().getString("richtext.toolbar.message.documentUpdatedByAnotherUser.mergableWIs", getWIsListHtml(mergableWIs, oldData), getMergableHint()));
            result.append("</li>");
        }
    }

    @NotNull
    private String getMergableHint() {
        return DleSaveReport.getHint(context.localization().getString("richtext.toolbar.message.documentUpdatedByAnotherUser.mergableWIs.hint"));
    }

    @NotNull
    private String getConflictingHint() {
        return DleSaveReport.getHint(context.localization().getString("richtext.toolbar.message.documentUpdatedByAnotherUser.conflictingWIs.hint"));
    }

    @NotNull
    private String getWIsListHtml(@NotNull StrictHashSet<WorkItemReference> wis, @NotNull StrictHashSet<WorkItemReference> oldWIs) {
        StringBuilder ret = new StringBuilder();
        // More than three items collapse into one link to a work item table. Five items give a
        // single link labelled with 5, while three are listed one by one. The collapsed form does
        // not mark new items.
        if (wis.size() > 3) {
            ret.append("<span class=\"cydevia-EasyDialog-linkAction\"><a href=\"").append(getTableUrl(wis)).append("\" target=\"_blank\">");
            ret.append(context.localization().getString("richtext.toolbar.message.documentUpdatedByAnotherUser.labelToWItable", wis.size() + ""));
            ret.append("</a></span>");
            return ret.toString();
        }
        boolean isFirst = true;
        // Items are separated by commas in the set's iteration order; items missing from oldWIs
        // are wrapped in b.
        for (WorkItemReference wi : wis) {
            String label = wi.id();
            String url = createURL(wi);
            if (!isFirst) {
                ret.append(", ");
            }
            ret.append("<span class=\"cydevia-EasyDialog-linkAction\"><a href=\"").append(url).append("\" target=\"_blank\">");
            if (!oldWIs.contains(wi)) {
                ret.append("<b>");
                ret.append(label);
                ret.append("</b>");
            } else {
                ret.append(label);
            }
            ret.append("</a></span>");
            isFirst = false;
        }
        return ret.toString();
    }

    @NotNull
    private String createURL(@NotNull WorkItemReference reference) {
        return context.createPortalLink().project(reference.projectId()).workItem(reference.id()).toEncodedRelativeUrl();
    }

    @NotNull
    private String getTableUrl(@NotNull StrictHashSet<WorkItemReference> wis) {
        // Builds a query of the form id:(p1/a p2/b), with one projectId/id pair per item,
        // separated by spaces.
        StringBuilder query = new StringBuilder();
        query.append("id:(");
        boolean isFirst = true;
        for (WorkItemReference wi : wis) {
            if (!isFirst) {
                query.append(" ");
            }
            query.append(wi.projectId()).append("/").append(wi.id());
            isFirst = false;
        }
        query.append(")");
        return ClientUiContext.getInstance().createPortalLink().repository().workItems().query(query.toString()).toEncodedRelativeUrl();
    }

    /**
     * Adding here also removes the item from the mergeable set, so a hard conflict wins whatever
     * the call order.
     */
    public void addWIwithConflict(@NotNull WorkItemReference wi) {
        conflictingWIs.add(wi);
        mergableWIs.remove(wi);
    }

    @NotNull
    public ImmutableStrictList<WorkItemReference> getWIsWithConflict() {
        return conflictingWIs.toImmutableList();
    }

    public void addWIwithMergableConflict(@NotNull WorkItemReference wi) {
        // Ignored when the item is already a hard conflict.
        if (!conflictingWIs.contains(wi)) {
            mergableWIs.add(wi);
        }
    }

    @NotNull
    public ImmutableStrictList<WorkItemReference> getWIsWithMergableConflict() {
        return mergableWIs.toImmutableList();
    }

    public void addAttachmentWithConflict(@NotNull String filename, @Nullable String attachmentLinkChangedByMe, @Nullable String attachmentLinkChangedByOtherUser) {
        attachmentConflicts.add(new AttachmentConflict(filename, attachmentLinkChangedByMe, attachmentLinkChangedByOtherUser));
    }

    private void buildPartAboutAttachmentConflicts(StringBuilder result) {
        if (!attachmentConflicts.isEmpty()) {
            // Starts with a header line holding the hint and a colon, then a two-column table:
            // changes by this user on the left, changes by others on the right.
            result.append("<li>").append(context.localization().getString("richtext.toolbar.message.documentUpdatedByAnotherUser.attachmentsConflicts", getAttachmentConflictsHint()))
                    .append(context.localization().getString("definition.colon"))
                    .append("<br/>");

            result.append("<div class=\"cydevia-dle-ConflictDialog-Attachments\"><table><tr><th>")
                .append(context.localization().getString("richtext.toolbar.message.documentUpdatedByAnotherUser.attachmentsConflicts.changesByYou"))
                .append("</th><th>")
                .append(context.localization().getString("richtext.toolbar.message.documentUpdatedByAnotherUser.attachmentsConflicts.changesByOtherUsers"))
                .append("</th></tr>");

            // One row per recorded conflict.
            for (AttachmentConflict attachmentConflict : attachmentConflicts) {
                attachmentConflict.buildReportRow(result, context.localization());
            }
            result.append("</table></div></li>");
        }
    }

    @NotNull
    private String getAttachmentConflictsHint() {
        return DleSaveReport.getHint(context.localization().getString("richtext.toolbar.message.documentUpdatedByAnotherUser.attachmentsConflicts.hint"));
    }

    /**
     * One attachment that both sides touched; a null link means that side deleted the attachment.
     */
    public static class AttachmentConflict implements IsSerializable, Serializable {
        private String filename;

        @Nullable
        private String changeByMe;

        @Nullable
        private String changeByOtherUser;

        @SuppressWarnings("unused")
        private AttachmentConflict() {

        }

        public AttachmentConflict(@NotNull String filename, @Nullable String changeByMe, @Nullable String changeByOtherUser) {
            this.filename = filename;
            this.changeByMe = changeByMe;
            this.changeByOtherUser = changeByOtherUser;

            // At least one side must have a link. Both null throws IllegalStateException after the
            // fields are set, so such an object is never returned.
            if (changeByMe == null && changeByOtherUser == null) {
                throw new IllegalStateException("Both of the attachment links cannot be null.");
            }
        }

        public void buildReportRow(@NotNull StringBuilder result, @NotNull SharedLocalization localization) {
            result.append("<tr><td>")
                .append(getInfo(changeByMe, localization))
                .append("</td><td>")
                .append(getInfo(changeByOtherUser, localization))
                    .append("</td></tr>");
        }

        @NotNull
        private String getInfo(@Nullable String attachmentLink, @NotNull SharedLocalization localization) {
            // A null link renders the localized deleted text instead of a link. Otherwise link and
            // filename are HTML-escaped, so a filename a<b.png shows as a&lt;b.png in the markup.
            if (attachmentLink == null) {
                return localization.getString("richtext.toolbar.message.documentUpdatedByAnotherUser.attachmentsConflicts.deleted");
            }
            return "<span class=\"cydevia-EasyDialog-linkAction\"><a href=\"" + SafeHtmlUtils.htmlEscape(attachmentLink) + "\" target=\"_blank\">" + SafeHtmlUtils.htmlEscape(filename) + "</a></span>";
        }
    }
}
