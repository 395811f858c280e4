/*
 * Records the outcome of one attempt to save a rich page: the document revision seen at save time,
 * whether a concurrent-change conflict was found, and a link to the latest revision. On the client
 * it can show a dialog that asks the user to save again. Reports chain through previous, so a
 * repeated attempt can tell whether the document changed since the user reviewed the last
 * conflict. The UI context and the dialog are transient, and showDialog must run before any
 * localized text is built, because localization() reads the stored context.
 */
package com.cydevia.alm.shared.rpe.persist;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedHtmlLabel;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeSaveReport implements IsSerializable, Serializable {

    public static final String OK = "cydevia-RpeSaveReport-dialog-ok";
    public static final String CANCEL = "cydevia-RpeSaveReport-dialog-cancel";

    /**
     * The report of the attempt before this one, or null on the first attempt. Its revision is the
     * baseline for noAdditionalChangesAfterPreviousReview, and whether it is present picks the
     * first-conflict or the re-conflict header.
     */
    private RpeSaveReport previous;

    public enum ConflictType {
        NONE, CONCURRENT_CHANGES
    }

    private ConflictType conflictType = ConflictType.NONE;

    private Integer revision;

    private String lastRevisionUrl;
    private transient UiContext context;
    private transient SharedDialog dialog;
    /**
     * True when the save only re-renders page parameters. It switches the dialog to the
     * save-as-default wording.
     */
    private boolean saveOnlyParameters;

    public RpeSaveReport() {
    }
    public RpeSaveReport(@Nullable RpeSaveReport previous, boolean saveOnlyParameters) {
        this.previous = previous;
        this.saveOnlyParameters = saveOnlyParameters;
    }

    public void setRevision(@Nullable String currentRevision) {
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for non-numeric
            // text, so both leave revision null, while "42" gives 42.
            this.revision = Integer.parseInt(currentRevision);
        } catch (NumberFormatException e) {
            this.revision = null;
        }
    }

    /**
     * True only when a previous report exists, its revision was parsed, and it equals this
     * revision. For example, previous 12 and current 12 give true, while previous 12 and current
     * 13, or no previous report, give false.
     */
    public boolean noAdditionalChangesAfterPreviousReview() {
        if (previous != null) {
            if (previous.revision != null) {
                return previous.revision.equals(revision);
            }
        }
        return false;
    }

    public void setLastRevisionUrl(@Nullable String lastRevisionUrl) {
        this.lastRevisionUrl = lastRevisionUrl;
    }

    public boolean hasConflict() {
        if (conflictType != ConflictType.NONE) {
            return true;
        }
        return false;
    }

    public void setConcurrentChangesConflict() {
        this.conflictType = ConflictType.CONCURRENT_CHANGES;
    }

    public void showDialog(@Nullable SharedWidget<?> referenceWidget, @NotNull final UiContext context, @NotNull final SharedEventHandler okCallback) {
        // The context is stored before the early return so that localization() works for any later
        // dialog code.
        this.context = context;
        if (conflictType == ConflictType.NONE) {
            return;
        }
        this.dialog = context.create().composite().dialog().title(context.localization().getString("dialog.richpageEditor.pageUpdatedByAnotherUser.title"));

        // Both the buttons and the content need the dialog, so they are built only after the line
        // above assigns it.
        addButtons(okCallback);

        SharedPanel contentPanel = context.create().composite().verticalPanel();
        createDialogContent(context, contentPanel);
        dialog.setContent(contentPanel);
        dialog.show(referenceWidget);
    }

    private void createDialogContent(@NotNull UiContext context, @NotNull SharedPanel contentPanel) {
        // The first-conflict header differs between the two modes, but a repeated conflict uses
        // the same header key in both branches.
        if (saveOnlyParameters) {
            String html = previous == null ?
                    localization().getString("dialog.richpageEditor.pageViewSaveAsDefault.headerFirstConflict") :
                    localization().getString("dialog.richpageEditor.pageUpdatedByAnotherUser.headerReConflict");
            SharedHtmlLabel header = context.create().simple().htmlLabel(html);
            contentPanel.add(header);

            SharedHtmlLabel changesLostLabel = context.create().simple().htmlLabel(localization().getString("dialog.richpageEditor.pageViewSaveAsDefault.changes"));
            contentPanel.add(changesLostLabel);

        } else {
            String html = previous == null ?
                    localization().getString("dialog.richpageEditor.pageUpdatedByAnotherUser.headerFirstConflict") :
                    localization().getString("dialog.richpageEditor.pageUpdatedByAnotherUser.headerReConflict");
            SharedHtmlLabel header = context.create().simple().htmlLabel(html);
            contentPanel.add(header);

            SharedHtmlLabel changesLostLabel = context.create().simple().htmlLabel(localization().getString("dialog.richpageEditor.pageUpdatedByAnotherUser.changes"));
            contentPanel.add(changesLostLabel);
        }

        // lastRevisionUrl fills the message placeholder. It stays null when the request could not
        // build a link.
        SharedHtmlLabel lastRevisionLabel = context.create().simple().htmlLabel(
                localization().
                        getString(
                                "dialog.richpageEditor.pageUpdatedByAnotherUser.lastRevisionView",
                                new String[] { lastRevisionUrl }));
        contentPanel.add(lastRevisionLabel);
    }

    private void addButtons(@NotNull SharedEventHandler okCallback) {
        // Only the green save button runs okCallback, and the cancel button gets no handler here.
        // The debug ids OK and CANCEL identify the two buttons.
        dialog.addGreenButton(localization().getString("definition.save"), true)
                .setTitle(localization().getString("dialog.richpageEditor.pageUpdatedByAnotherUser.button.ok.tooltip"))
                .addClickHandler(okCallback)
                .ensureDebugId(OK);

        dialog.addButton(localization().getString("definition.cancel"), true)
                .setTitle(localization().getString("dialog.richpageEditor.pageUpdatedByAnotherUser.button.cancel.tooltip"))
                .ensureDebugId(CANCEL)
        ;
    }

    private SharedLocalization localization() {
        return context.localization();
    }

}
