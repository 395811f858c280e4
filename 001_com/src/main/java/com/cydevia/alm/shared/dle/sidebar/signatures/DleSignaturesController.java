package com.cydevia.alm.shared.dle.sidebar.signatures;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles the user's actions in the signatures sidebar: entering a workflow signature, signing and
 * declining, resetting signatures, inviting signers and switching to the user's own signatures. Verdict
 * changes go into the signature models and are saved with the document (the save asks for the
 * electronic signature where a verdict was set).
 */
public class DleSignaturesController {

    @NotNull
    private final DleSignaturesSidebar sidebar;

    @NotNull
    private final UiContext context;

    public DleSignaturesController(@NotNull DleSignaturesSidebar sidebar, @NotNull UiContext context) {
        this.sidebar = sidebar;
        this.context = context;
    }

    @NotNull
    private DleSignaturesModel getModel() {
        return sidebar.getModel();
    }

    /**
     * Makes the workflow signature the current one (null goes back to the overview of all workflow
     * signatures) and shows it.
     */
    public void enterWorkflowSignature(@Nullable WorkflowSignatureModel signatureContext, @Nullable SharedEvent event) {
        getModel().setCurrentContext(signatureContext);
        refresh();
    }

    /**
     * The current user signs the current workflow signature.
     */
    public void signPressed() {
        setCurrentUserVerdict(getModel().verdicts().signed().getId());
    }

    /**
     * The current user declines the current workflow signature.
     */
    public void declinedPressed() {
        setCurrentUserVerdict(getModel().verdicts().declined().getId());
    }

    /**
     * Sets the current user's verdict (adding the user's signature where there is none yet), takes the
     * user's verdict comment along and saves. Pressing the button of the verdict the user has already
     * given changes nothing.
     */
    private void setCurrentUserVerdict(@NotNull String verdict) {
        WorkflowSignatureModel signatureContext = getModel().getAndCheckCurrentContext();
        String userId = ObjectUtils.notNull(context.currentUserId());
        SharedItemImplWithId<SharedItemImpl> currentUser = new SharedItemImplWithId<SharedItemImpl>(userId, context.currentUserName());
        // Created before the verdict check, so the current user gets a signature entry even when
        // the verdict is unchanged and nothing is saved.
        SignatureModel signature = signatureContext.getOrAddSignature(currentUser);
        if (verdict.equals(signature.getVerdict())) {
            return;
        }
        signature.setVerdict(verdict);
        // The verdict is set first; the comment is then looked up for that verdict and this user.
        signature.setVerdictComment(sidebar.getActualVerdictComment(verdict, signature, userId));
        // Refresh comes before save so the change shows at once; resetSignature and
        // commandsExecuted keep the same order.
        refresh();
        sidebar.getDleModel().save();
    }

    /**
     * Resets the given signatures (a given verdict goes back to invited) and saves.
     */
    public void resetSignature(@NotNull List<SignatureModel> signatures) {
        for (SignatureModel signature : signatures) {
            // Applied to every signature given; an empty list still refreshes and saves.
            signature.unsetVerdict();
        }
        refresh();
        sidebar.getDleModel().save();
    }

    /**
     * Shows the user's own signatures only, or all signatures.
     */
    public void switchMySignatures(boolean mySignatures) {
        getModel().setMySignaturesMode(mySignatures);
        refresh();
    }

    /**
     * Opens the document's properties, where the status is changed by the workflow action the current
     * workflow signature is for.
     */
    public void navigateToStatusChange() {
        sidebar.getSidebarModel().getDocumentPropertiesSidebar().show(context);
    }

    /**
     * A builder of changes to the signatures of a workflow signature, run together by execute.
     */
    @NotNull
    public DleSignaturesCommandBuilder commands() {
        // A new builder on each call; commands are never shared between builders.
        return new DleSignaturesCommandBuilder(this);
    }

    /**
     * Called by the command builder once its changes are in the models: shows them and saves.
     */
    void commandsExecuted() {
        refresh();
        sidebar.getDleModel().save();
    }

    private void refresh() {
        sidebar.updateHeader();
        DleSignaturesView view = sidebar.getView();
        // The view may not exist yet; then only the header is updated.
        if (view != null) {
            view.updateContent();
        }
    }
}
