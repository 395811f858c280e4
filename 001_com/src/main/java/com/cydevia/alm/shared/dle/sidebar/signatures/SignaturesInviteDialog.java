/*
 * Builds and shows a dialog for inviting users to sign one workflow transition. The constructor
 * builds everything at once: the title from the transition's action label, a ListEditor over the
 * model's signatures inside a scroll panel, and a text area for a sharing link. Editing happens in
 * the editor's model, and commitChanges runs only from the OK button handler, turning each row
 * into a signature command through the controller's builder. The Cancel button has no handler of
 * its own, so nothing is committed through it. setInviteUrl and show act on the text area built
 * during construction.
 */
package com.cydevia.alm.shared.dle.sidebar.signatures;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.workflow.internal.SharedWorkflowTransition;
import com.cydevia.alm.shared.editor.ListEditor;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.shared.widget.input.SharedTextArea;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignaturesInviteDialog {
    @NotNull
    private transient UiContext context;

    @NotNull
    private WorkflowSignatureModel model;
    private SharedDialog dialog;

    private ListEditor editor;

    private SharedTextArea inviteUrlTextArea;

    @NotNull
    private DleSignaturesController controller;

    /**
     * Builds the dialog at once and throws a RuntimeException when the model has no transition, so
     * callers may construct it only for a model that has a transition.
     */
    public SignaturesInviteDialog(@NotNull WorkflowSignatureModel model, @NotNull DleSignaturesController controller, @NotNull UiContext context) {
        this.model = model;
        this.controller = controller;
        this.context = context;
        createInviteDialog();
    }

    /**
     * initEditor must run before the content is assembled, because the scroll panel embeds
     * editor.create().
     */
    private void createInviteDialog() {
        SharedWorkflowTransition transition = model.getTransition();
        if (transition == null) {
            throw new RuntimeException("SignaturesInviteDialog cannot be created for null transition.");
        }
        this.dialog = context.create().composite().dialog().title(
                context.localization().getString("signatures.sidebar.dialog.inviteForSignature", transition.action().getLabel()));
        initEditor();
        // Dialog size is fixed at 550 by 630 and cannot be resized; the editor's scroll area takes
        // 330 of that height.
        this.dialog.setWidth(550).setResizeable(false);
        this.dialog.setHeight(630);
        this.dialog.addButton(context.localization().getString("definition.ok"), true).addClickHandler(
                new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // Commits what the editor's model holds at the moment OK is clicked.
                        commitChanges(editor.getModel());
                    }
                });
        this.dialog.addButton(context.localization().getString("definition.cancel"), true);
        SharedPanel content = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-SignaturesSidebar-invite-dialog");
        content.add(context.create().simple().label(context.localization().getString(
                "signatures.sidebar.dialog.section.invitedToSign.title")).setStylePrimaryName("cydevia-SignaturesSidebar-invite-label"));
        content.add(context.create().simple().htmlLabel(context.localization().getString(
                "signatures.sidebar.dialog.section.invitedToSign.description")).setStylePrimaryName(
                        "cydevia-SignaturesSidebar-invitedToSignSmallText"));

        SharedScrollPanel scrollPanel = context.create().composite().scroll().setStylePrimaryName("cydevia-SignaturesSidebar-invite-scrollPanel");
        scrollPanel.setHorizontalScrollbarCanBeVisible(false).setVerticalScrollbarCanBeVisible(true);
        scrollPanel.setHeight(330);
        scrollPanel.setContent(editor.create());
        content.add(scrollPanel);

        SharedLabel inviteUsersLabel = context.create().simple().label(context.localization().getString(
                "signatures.sidebar.dialog.section.linkForSharing.title")).setStylePrimaryName("cydevia-SignaturesSidebar-invite-label");
        content.add(inviteUsersLabel);
        content.setStyleNameFor(inviteUsersLabel, "cydevia-SignaturesSidebar-invite-inviteUsersLabelCell");

        content.add(context.create().simple().htmlLabel(
                context.localization().getString(
                        "signatures.sidebar.dialog.section.linkForSharing.description")).setStylePrimaryName(
                                "cydevia-SignaturesSidebar-invite-smallText"));

        inviteUrlTextArea = context.create().input().textArea().setStylePrimaryName(
                "cydevia-SignaturesSidebar-inviteUrlTextArea");
        content.add(inviteUrlTextArea);
        this.dialog.setContent(content);
    }

    /**
     * Walks every row, including removed ones. A removed row issues a sign command with a null
     * verdict for the original signer, keeping that signer's role and verdict comment. A new row
     * issues a sign command with the invited verdict id and the role only if it changed. Any other
     * row issues a role command only when its role changed. The continue statements keep each row
     * to at most one command. All commands run in a single execute call after the loop. For
     * example, one removed, one new and one untouched row give two sign commands and no role
     * command. A row added and then removed never reaches this loop, because the data source drops
     * it from its full list.
     */
    private void commitChanges(@NotNull ListEditorModel editorModel) {
        DleSignaturesCommandBuilder builder = controller.commands();
        for (ListEditorModel.ListEditorRowModel row : editorModel.getDataSource().getRowsIncludingRemoved()) {
            // The cast assumes every row comes from SignaturesListEditorDataSource or
            // SignaturesListEditorPicker, which both create SignaturesListEditorRowModel.
            SignaturesListEditorRowModel model = (SignaturesListEditorRowModel) row;
            if (model.isRemoved()) {
                builder.addSignCommand(this.model, model.getSignatureModel().getSignedBy(), null,
                        model.getSignatureModel().getSignerRole(), model.getSignatureModel().getVerdictComment());
                continue;
            }
            if (model.isNew()) {
                builder.addSignCommand(this.model, model.getUser(),
                        this.model.getDleSignaturesModel().verdicts().invited().getId(),
                        model.getRoleIfChanged(), null);
                continue;

            }
            if (model.roleChanged()) {
                builder.addSetSignerRoleCommand(model.getSignatureModel(), model.getRoleIfChanged());
            }
        }
        builder.execute();
    }

    /**
     * The data source receives all signatures but keeps only those that have a verdict. Live
     * update is turned off on the editor model before the ListEditor is built.
     */
    private void initEditor() {
        ListEditorModel editorModel = new ListEditorModel(new SignaturesListEditorColumnModel(), new SignaturesListEditorDataSource(
                this.model.getSignatures(), this.model, this.model.getDleSignaturesModel().getApplicableUsers(), context));
        editorModel.setLiveUpdate(false);
        this.editor = new ListEditor(editorModel, context);

    }

    /**
     * Needs inviteUrlTextArea, which is created during construction, so it can be called at any
     * time after the constructor.
     */
    public void setInviteUrl(@NotNull String inviteUrl) {
        if (model != null) {
            inviteUrlTextArea.setValue(inviteUrl);
        }
    }

    /**
     * Shows the dialog relative to referenceWidget, then focuses the link text area and selects
     * its whole content.
     */
    public void show(@NotNull SharedWidget referenceWidget) {
        if (model != null) {
            this.dialog.show(referenceWidget);
            inviteUrlTextArea.setFocus(true);
            inviteUrlTextArea.selectAll();
        }
    }
}
