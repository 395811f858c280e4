/*
 * Modal dialog shown when a merge save meets concurrent changes in the compared documents. It
 * explains which documents changed. When the request has actions in both directions it offers one
 * overwrite checkbox per document; otherwise it shows a single confirmation text. On save it
 * writes the overwrite choices into request.report, sends the request through persistAndLoad
 * behind a saving overlay, and hands the returned request to its own receivedBack with the
 * reference widget and refresh callback.
 */
package com.cydevia.alm.shared.dle.compare;

import static com.cydevia.alm.shared.util.ObjectUtils.notNull;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedCheckbox;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleWIsMergeSaveReportDialog {
    public static final @NotNull String saveDebugId = "cydevia-DleWIsMergeSaveReportDialog-save";
    /**
     * The checkbox panel and input ids are a prefix plus "left" or "right", e.g.
     * "cydevia-DleWIsMergeSaveReportDialog-checkboxInput-left".
     */
    public static final @NotNull String checkboxPanelDebugPrefix = "cydevia-DleWIsMergeSaveReportDialog-checkboxPanel-";
    public static final @NotNull String checkboxDebugPrefix = "cydevia-DleWIsMergeSaveReportDialog-checkboxInput-";
    public static final @NotNull String leftDocumentDebugIdSuffix = "left";
    public static final @NotNull String rightDocumentDebugIdSuffix = "right";

    private final @NotNull UiContext context;
    private final @NotNull SharedLocalization localization;
    private final @Nullable SharedWidget referenceWidget;
    private final @NotNull DleWIsMergeSaveRequest request;
    private final @Nullable Runnable refreshCallback;
    private final @NotNull SharedDialog dialog;

    /**
     * The checkboxes stay null in single-confirmation mode; save() uses that null to choose how to
     * set the overwrite flags.
     */
    private @Nullable SharedCheckbox leftDocumentCheckbox;
    private @Nullable SharedCheckbox rightDocumentCheckbox;
    private @Nullable SharedButton saveButton;

    public DleWIsMergeSaveReportDialog(@NotNull UiContext context, @Nullable SharedWidget referenceWidget, @NotNull DleWIsMergeSaveRequest request, @Nullable Runnable refreshCallback) {
        this.context = context;
        this.referenceWidget = referenceWidget;
        this.request = request;
        this.refreshCallback = refreshCallback;
        this.localization = context.localization();
        // Fixed 540-pixel width; modal, so the page stays blocked until save or cancel.
        this.dialog = context.create().composite().dialog()
                .title(localization.getString("compare.merge.save.report.dialog.title"))
                .setWidth(540)
                .setModal(true);
        init();
    }

    private void init() {
        DleWIsMergeSaveReport report = request.report;
        SharedPanel mainPanel = context.create().composite().verticalPanel();
        mainPanel.add(context.create().simple().htmlLabel(infoMessage()).setStylePrimaryName("cydevia-Compare-Merge-saveReportDialog-info"));
        // Both documents can be affected only when actions go in both directions, so only then is
        // there a choice per document.
        if (showCheckboxes()) {
            mainPanel.add(context
                    .create().simple()
                    .htmlLabel(context
                                              .localization()
                                              .getString("compare.merge.save.report.dialog.overwrite.both.confirmation"))
                    .setStylePrimaryName("cydevia-Compare-Merge-saveReportDialog-info"));
            // Both checkboxes are built in every case, even for a side without a conflict, which
            // then shows the "no concurrent changes" note.
            leftDocumentCheckbox = addCheckbox(mainPanel, request.leftReference, report.leftConflictingRevision, leftDocumentDebugIdSuffix);
            rightDocumentCheckbox = addCheckbox(mainPanel, request.rightReference, report.rightConflictingRevision, rightDocumentDebugIdSuffix);
        } else {
            mainPanel.add(context
                                  .create()
                                  .simple().htmlLabel(
                                          context
                                                  .localization()
                                                  .getString("compare.merge.save.report.dialog.overwrite.single.confirmation")));
        }
        dialog.setContent(mainPanel);
        // The reference is kept so that handleCheckboxToggle can enable or disable the save
        // button.
        saveButton = dialog.addGreenButton(localization.getString("definition.save"), true);
        saveButton.ensureDebugId(saveDebugId).addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                save();
            }
        });
        dialog.addButton(localization.getString("definition.cancel"), true);
    }

    private boolean showCheckboxes() {
        return request.toLeftActionsCount() > 0 && request.toRightActionsCount() > 0;
    }

    /**
     * The checkbox starts checked and can be changed only when that side has a conflicting
     * revision, so a side without concurrent changes stays checked and locked.
     */
    private @NotNull SharedCheckbox addCheckbox(@NotNull SharedPanel mainPanel, @NotNull DocumentReference documentReference, @Nullable String conflictingRevision, @NotNull String documentDebugIdSuffix) {
        SharedPanel checkboxPanel = context.create().composite().horizontalPanel().ensureDebugId(checkboxPanelDebugPrefix + documentDebugIdSuffix);
        SharedCheckbox checkbox = context.create().button().checkbox().ensureDebugId(checkboxDebugPrefix + documentDebugIdSuffix);
        checkbox.setValue(true);
        checkbox.setEnabled(conflictingRevision != null);
        checkbox.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                handleCheckboxToggle();
            }
        });
        checkboxPanel.add(checkbox);
        checkboxPanel.add(context.create().simple().htmlLabel(getDocumentLabelAndLink(documentReference, conflictingRevision)));
        mainPanel.add(checkboxPanel);
        return checkbox;
    }

    /**
     * In single mode, a left conflict takes precedence; otherwise the right revision must be set,
     * which notNull enforces.
     */
    private @NotNull String infoMessage() {
        DleWIsMergeSaveReport report = request.report;
        boolean changesDuringReview = report.additionalChangesAfterPreviousReview();
        if (showCheckboxes()) {
            return updatedDocumentsMessage(changesDuringReview);
        } else {
            if (report.leftConflictingRevision != null) {
                return confirmOverwriteMessage(changesDuringReview, getDocumentLabelAndLink(request.leftReference, request.report.leftConflictingRevision));
            } else {
                return confirmOverwriteMessage(changesDuringReview, getDocumentLabelAndLink(request.rightReference, notNull(report.rightConflictingRevision)));
            }
        }
    }

    private @NotNull String confirmOverwriteMessage(boolean changesDuringReview, @NotNull String documentLabelAndLink) {
        if (changesDuringReview) {
            return localization.getString("compare.merge.save.report.dialog.single.updated.during.review", new String[] { documentLabelAndLink });
        } else {
            return localization.getString("compare.merge.save.report.dialog.single.updated.during.merge", new String[] { documentLabelAndLink });
        }
    }

    private @NotNull String updatedDocumentsMessage(boolean changesDuringReview) {
        if (changesDuringReview) {
            return localization.getString("compare.merge.save.report.dialog.both.updated.during.review");
        } else {
            return localization.getString("compare.merge.save.report.dialog.both.updated.during.merge");
        }
    }

    /**
     * Builds one HTML span: the stored document label, then " (", then either a link opening the
     * compare view between the document's actual revision and the conflicting revision, or an
     * italic "no concurrent changes" note, then ")". The result has the shape "label (review)".
     */
    private @NotNull String getDocumentLabelAndLink(@NotNull DocumentReference documentReference, @Nullable String conflictingRevision) {
        // the label is transferred as a serialized html string
        HtmlFragmentBuilder htmlFragmentBuilder = context.createHtmlFragmentBuilderFor().gwt();
        HtmlTagBuilder main = htmlFragmentBuilder.tag().span();
        main.attributes().className("cydevia-Compare-Merge-document-label");
        main.append().html(getDocumentLabelHtml(documentReference));
        main.append().text(" (");
        if (conflictingRevision != null) {
            // A link is built only for a conflicting side, and the document's actualRevision must
            // then be non-null.
            PortalLink link = documentReference.createLink(context).compareView(notNull(documentReference.actualRevision()), conflictingRevision);
            HtmlTagBuilder a = main.append().tag().a();
            a.attributes()
                    .className("cydevia-Compare-Merge-document-link")
                    .target("_blank")
                    .href(link);
            a.append().text(localization.getString("compare.merge.save.report.dialog.document.review"));
        } else {
            HtmlTagBuilder em = main.append().tag().i();
            em.append().text(localization.getString("compare.merge.save.report.dialog.no.concurrent.changes"));
        }
        main.append().text(")");
        return htmlFragmentBuilder.toString();
    }

    private @NotNull String getDocumentLabelHtml(@NotNull DocumentReference documentReference) {
        // A reference equal to the left one gets the left label and any other gets the right
        // label; the chosen label must have been set through setDocumentLabelHtml.
        return notNull(documentReference.equals(request.leftReference) ? request.report.leftDocumentLabelHtml : request.report.rightDocumentLabelHtml);
    }

    private void handleCheckboxToggle() {
        // Saving stays possible while at least one box is checked; unchecking both disables the
        // save button.
        notNull(saveButton).setEnabled(notNull(leftDocumentCheckbox).getValue() || notNull(rightDocumentCheckbox).getValue());
    }

    public void show() {
        dialog.show(referenceWidget);
    }

    /**
     * In single mode both overwrite flags follow which sides have conflicts; in checkbox mode they
     * copy the boxes. The request is then sent again with these flags.
     */
    private void save() {
        DleWIsMergeSaveReport report = request.report;

        // No checkboxes means single-confirmation mode, where confirming implies overwriting every
        // side that has a conflict.
        if (leftDocumentCheckbox == null && rightDocumentCheckbox == null) {
            // only one overwrite dialog
            request.report.overwriteLeft = report.leftConflictingRevision != null;
            request.report.overwriteRight = report.rightConflictingRevision != null;
        }

        // copy checkbox values from dialog to report
        if (leftDocumentCheckbox != null) {
            request.report.overwriteLeft = leftDocumentCheckbox.getValue();
        }
        if (rightDocumentCheckbox != null) {
            request.report.overwriteRight = rightDocumentCheckbox.getValue();
        }

        SharedRpcPopupPanel overlay = context.create().composite().rpcPopupPanel(context.localization().getString("definition.saving"));
        context.service().universalService().persistAndLoad(request, new RPCExtendedCallback<DleWIsMergeSaveRequest>(null, overlay, false) {
            @Override
            public void callback(DleWIsMergeSaveRequest result) {
                // The returned request finishes the flow itself, receiving the context, reference
                // widget and optional refresh callback.
                result.receivedBack(context, referenceWidget, refreshCallback);
            }
        });
    }
}
