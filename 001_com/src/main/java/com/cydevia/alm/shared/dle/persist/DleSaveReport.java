/*
 * Collects the outcome of a contested document save attempt and, when a conflict was found, shows
 * a dialog that lets the user save anyway or cancel. Callers record conflicts through the add and
 * detected methods. Those methods raise one conflict level, ordered by the enum, and pass per-item
 * data on to a DleSaveReportDetails. A report built from a previous one links its details to the
 * previous details, so the dialog can tell new items from ones already shown. It also compares
 * revisions to tell whether anything changed since that review. showDialog must run before any
 * build method, since those read the context it stores.
 */
package com.cydevia.alm.shared.dle.persist;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.changes.DleCompareClientChanges;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleSaveReport implements IsSerializable, Serializable {

    /**
     * Debug ids set on the dialog's save and cancel buttons so they can be located in the rendered
     * UI.
     */
    public static final String OK = "cydevia-DleSaveReport-dialog-ok";
    public static final String CANCEL = "cydevia-DleSaveReport-dialog-cancel";

    /**
     * Ordered by severity: setConflictType compares ordinals, so reordering these constants
     * changes which conflict wins.
     */
    public enum ConflictType {
        NONE, WORK_ITEMS_WITHOUT_CONFLICTS, WORK_ITEMS, ATTACHMENTS, SOFT_STRUCTURE, STRUCTURE
    };

    /**
     * Highest conflict level recorded so far; while it is NONE, showDialog returns without
     * building a dialog.
     */
    @NotNull
    private ConflictType conflictType = ConflictType.NONE;

    /**
     * Report of the prior save attempt, kept only one level deep because the constructor cuts the
     * previous report's own link.
     */
    private DleSaveReport previous;
    /**
     * Revision parsed by setRevision; null when the given string was not a number.
     */
    private Integer revision;

    @NotNull
    private DleSaveReportDetails details;

    private String compareViewUrl;

    /**
     * Transient UI state set by showDialog; it is not carried across serialization, so a
     * deserialized report needs showDialog before any build method.
     */
    private transient SharedDialog dialog;
    private transient UiContext context;

    public DleSaveReport() {
        this(null);
    }

    /**
     * Only the details and the header wording refer back to the previous report; its conflict
     * level is not copied into this one, which starts at NONE.
     */
    public DleSaveReport(@Nullable DleSaveReport previous) {
        this.previous = previous;
        if (previous != null) {
            //delegate details to previous report, so it could collect data from previous attempts to save
            details = new DleSaveReportDetails(previous.details);
            previous.previous = null; //prevent unnecessary chaining
        } else {
            details = new DleSaveReportDetails(null);
        }
    }

    /**
     * Only a hard structural conflict forces a full save; SOFT_STRUCTURE does not.
     */
    public boolean mustUseFullSave() {
        if (conflictType == ConflictType.STRUCTURE) {
            return true;
        }
        return false;
    }

    public boolean hasConflict() {
        if (conflictType != ConflictType.NONE) {
            return true;
        }
        return false;
    }

    /**
     * True only when a previous report exists, its revision is known, and it equals this one.
     * Previous 42 and current 42 gives true; previous 42 and current null gives false; no previous
     * revision also gives false.
     */
    public boolean noAdditionalChangesAfterPreviousReview() {
        if (previous != null && previous.revision != null) {
            return previous.revision.equals(revision);
        }
        return false;
    }

    public void setRevision(@Nullable String currentRevision) {
        // A null or non-numeric string makes Integer.parseInt throw NumberFormatException, which
        // leaves revision null, so noAdditionalChangesAfterPreviousReview returns false.
        try {
            revision = Integer.parseInt(currentRevision);
        } catch (NumberFormatException ex) {
            // this condition means we don't know the last revision
            revision = null;
        }
    }

    /**
     * Looks only at the previous report: a STRUCTURE conflict in the last attempt makes this
     * attempt request a full save.
     */
    public boolean isFullSaveRequested() {
        if (previous != null) {
            if (previous.mustUseFullSave()) {
                return true;
            }
        }
        return false;
    }

    /**
     * soft true records SOFT_STRUCTURE and false records STRUCTURE; either is kept only if it
     * ranks above the current level.
     */
    public void structuralConflictDetected(boolean soft) {
        setConflictType(soft ? ConflictType.SOFT_STRUCTURE : ConflictType.STRUCTURE);
    }

    private void setConflictType(@NotNull ConflictType newValue) {
        // Only ever raises the level. At ATTACHMENTS, a SOFT_STRUCTURE call raises it, while a
        // later WORK_ITEMS_WITHOUT_CONFLICTS call leaves it unchanged.
        if (conflictType.ordinal() < newValue.ordinal()) {
            conflictType = newValue;
        }
    }

    public void setCompareChangesUrl(@Nullable String url) {
        compareViewUrl = url;
    }

    public void showDialog(@Nullable SharedWidget<?> referenceWidget, @NotNull UiContext context, @NotNull final DleModel model, @NotNull SharedEventHandler okCallback) {
        // The context is stored, also in details, before the NONE check, so the build helpers can
        // localize. With no conflict no dialog is created and okCallback is never attached.
        this.context = context;
        this.details.setUiContext(context);
        if (conflictType == ConflictType.NONE) {
            return;
        }
        dialog = context.create().composite().dialog().title(localization().getString("richtext.toolbar.message.documentUpdatedByAnotherUser.title"));
        addButtons(okCallback);

        // Sections are added in a fixed order: header, question, conflict list, then the compare
        // links.
        SharedPanel contentPanel = context.create().composite().verticalPanel();
        contentPanel.add(buildHeader());
        contentPanel.add(buildQuestion());
        contentPanel.add(buildPartAboutConflicts());
        contentPanel.add(buildCompareLinks(model));
        dialog.setContent(contentPanel);

        dialog.show(referenceWidget);

    }

    private SharedLocalization localization() {
        return context.localization();
    }

    /**
     * Only the green save button gets okCallback; the cancel button gets no handler of its own
     * here.
     */
    private void addButtons(@NotNull SharedEventHandler okCallback) {
        dialog.addGreenButton(localization().getString("richtext.toolbar.message.documentUpdatedByAnotherUser.save"), true)
                .setTitle(localization().getString("dialog.freezeUnfreeze.button.ok.tooltip"))
                .addClickHandler(okCallback).ensureDebugId(OK);
        dialog
                .addButton(localization().getString("richtext.toolbar.message.documentUpdatedByAnotherUser.cancel"), true)
                .setTitle(localization().getString("dialog.freezeUnfreeze.button.cancel.tooltip"))
                .ensureDebugId(CANCEL);
    }

    @NotNull
    private SharedWidget<?> buildHeader() {
        String html;
        // Header wording depends only on whether this is a retry after an earlier report.
        if (previous == null) {
            html = localization().getString("richtext.toolbar.message.documentUpdatedByAnotherUser.headerFirstConflict");
        } else {
            html = localization().getString("richtext.toolbar.message.documentUpdatedByAnotherUser.headerReConflict");
        }
        return context.create().simple().htmlLabel(html);
    }

    @NotNull
    private SharedWidget<?> buildPartAboutConflicts() {
        StringBuilder result = new StringBuilder();

        result.append(localization().getString("richtext.toolbar.message.documentUpdatedByAnotherUser.thereAreConflicts"));

        // Details add one li per non-empty group, then this report adds at most one for a
        // structural conflict, all inside one list.
        result.append("<ul>");
        details.buildPartAboutConflicts(result);
        buildPartAboutStructuralConflict(result);
        result.append("</ul>");

        return context.create().simple().htmlLabel(result.toString());
    }

    /**
     * Emits nothing for levels below SOFT_STRUCTURE.
     */
    private void buildPartAboutStructuralConflict(@NotNull StringBuilder result) {
        if (conflictType == ConflictType.SOFT_STRUCTURE) {
            result.append("<li>");
            result.append(localization().getString("richtext.toolbar.message.documentUpdatedByAnotherUser.softStructureConflicts", getSoftStructureHint()));
            result.append("</li>");
        } else if (conflictType == ConflictType.STRUCTURE) {
            result.append("<li>");
            result.append(localization().getString("richtext.toolbar.message.documentUpdatedByAnotherUser.structureConflicts", getStructureHint()));
            result.append("</li>");
        }
    }

    @NotNull
    static String getHint(@NotNull String text) {
        return "<span title=\"" + text + "\" class=\"cydevia-EasyDialog-linkAction\">(?)</span>";
    }

    @NotNull
    private String getStructureHint() {
        return getHint(localization().getString("richtext.toolbar.message.documentUpdatedByAnotherUser.structureConflicts.hint"));
    }

    @NotNull
    private String getSoftStructureHint() {
        return getHint(localization().getString("richtext.toolbar.message.documentUpdatedByAnotherUser.softStructureConflicts.hint"));
    }

    @NotNull
    private SharedWidget<?> buildCompareLinks(@NotNull final DleModel model) {
        SharedPanel line = context.create().composite().horizontalPanel();
        // compareViewUrl is null unless setCompareChangesUrl was called, and it is passed to the
        // localized message as is.
        line.add(context.create().simple().htmlLabel(localization().getString("richtext.toolbar.message.documentUpdatedByAnotherUser.compareView", compareViewUrl)));
        // The second link opens a view of the model's unsaved client changes; model is final so
        // the handler can capture it.
        line.add(context.create().button().plain().setHtml(localization().getString("richtext.toolbar.message.documentUpdatedByAnotherUser.compareUnsavedChanges.link")).addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                new DleCompareClientChanges().show(model);
            }
        }).addStyleName("cydevia-dle-SaveReportDialog-link"));
        return line;
    }

    @NotNull
    private SharedWidget<?> buildQuestion() {
        String html;
        // Only the mergeable-only level gets the softer question; every other level, the
        // structural ones included, uses the general wording.
        if (conflictType == ConflictType.WORK_ITEMS_WITHOUT_CONFLICTS) {
            html = localization().getString("richtext.toolbar.message.documentUpdatedByAnotherUser.changesSoft");
        } else {
            html = localization().getString("richtext.toolbar.message.documentUpdatedByAnotherUser.changes");
        }
        return context.create().simple().htmlLabel(html);
    }

    public void addWIwithConflict(@NotNull WorkItemReference wi) {
        // Raises the level to WORK_ITEMS only from NONE or the mergeable level; ATTACHMENTS and
        // structural levels are kept. Details also drop the item from the mergeable set.
        if (conflictType == ConflictType.NONE || conflictType == ConflictType.WORK_ITEMS_WITHOUT_CONFLICTS) {
            conflictType = ConflictType.WORK_ITEMS;
        }
        details.addWIwithConflict(wi);
    }

    @NotNull
    public ImmutableStrictList<WorkItemReference> getWIsWithConflict() {
        return details.getWIsWithConflict();
    }

    public void addWIwithMergableConflict(@NotNull WorkItemReference wi) {
        // Sets the mergeable level only when no conflict was recorded yet; details ignore an item
        // already listed as a hard conflict.
        if (conflictType == ConflictType.NONE) {
            conflictType = ConflictType.WORK_ITEMS_WITHOUT_CONFLICTS;
        }
        details.addWIwithMergableConflict(wi);
    }

    @NotNull
    public ImmutableStrictList<WorkItemReference> getWIsWithMergableConflict() {
        return details.getWIsWithMergableConflict();
    }

    /**
     * Raises the level to ATTACHMENTS. A prior mergable or WI level is replaced, a higher one is
     * kept.
     */
    public void addAttachmentWithConflict(@NotNull String filename, @Nullable String attachmentLinkChangedByMe, @Nullable String attachmentLinkChangedByOtherUser) {
        setConflictType(ConflictType.ATTACHMENTS);
        details.addAttachmentWithConflict(filename, attachmentLinkChangedByMe, attachmentLinkChangedByOtherUser);
    }

}
