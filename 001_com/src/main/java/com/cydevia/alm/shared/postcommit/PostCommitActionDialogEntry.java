/*
 * Represents one failed post-commit action as a row in the failure dialog's tree. The row is a
 * horizontal panel with a checkbox, a hidden progress image and the action title, and the error
 * text sits below it as a child item. The dialog adds rows with addToTree and reads isSelected to
 * drive its retry button. It also calls retryPostCommitAction, which sends the wrapped action to
 * the server and shows the progress state while the call is in flight. On reply it either reports
 * success or writes the new error back into both the wrapped object and the label.
 */
package com.cydevia.alm.shared.postcommit;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.button.SharedCheckbox;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.shared.widget.tree.SharedTree;
import com.cydevia.alm.shared.widget.tree.SharedTreeItem;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.shared.ICallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PostCommitActionDialogEntry {
    
    /**
     * Each prefix is followed by the index passed to setDebugId, so the first entry's checkbox
     * gets the prefix plus "0".
     */
    public static final String DEBUG_ID_CHECKBOX_PREFIX = "PostCommitFailureDialog_DEBUG_ID_CHECKBOX_NUMBER_";

    public static final String DEBUG_ID_PROGRESSIMAGE_PREFIX = "PostCommitFailureDialog_DEBUG_ID_PROGRESSIMAGE_NUMBER_";

    public static final String DEBUG_ID_ERRORLABEL_PREFIX = "PostCommitFailureDialog_DEBUG_ID_ERRORLABEL_NUMBER_";

    @NotNull
    private IPostCommitActionClient postCommitActionClient;
    @NotNull
    private SharedCheckbox checkbox;
    @NotNull
    private SharedImage progressImage;
    @NotNull
    private SharedPanel panel;
    @NotNull
    private SharedLabel errorMessagelabel;
    @NotNull
    private UiContext uiContext;
    /**
     * Stays null until addToTree adds a row, so removeFromTree does nothing for entries that never
     * had an error message.
     */
    @Nullable
    private SharedTreeItem treeItem;

    public PostCommitActionDialogEntry(@NotNull IPostCommitActionClient postCommitActionClient, @NotNull UiContext context, @NotNull SharedEventHandler checkboxClickHandler) {
        this.postCommitActionClient = postCommitActionClient;
        this.uiContext = context;
        this.checkbox = uiContext.create().button().checkbox().addClickHandler(checkboxClickHandler);
        this.progressImage = uiContext.create().simple().image("ria/images/dialogs/progress_small.gif"); //$NON-NLS-1$
        this.progressImage.setStyleProperty("marginRight", "2px");
        this.progressImage.setVisible(false);
        this.panel = uiContext.create().composite().horizontalPanel()
                .add(checkbox)
                .add(progressImage)
                .add(uiContext.create().simple().label(postCommitActionClient.getActionTitle()));
        // The label is built from the error known at construction; later errors reach it only
        // through updateError.
        this.errorMessagelabel = this.uiContext.create().simple().label(postCommitActionClient.getErrorMessage()).setStyleProperty("whiteSpace", "normal"); //$NON-NLS-1$
    }

    public boolean isSelected() {
        // A visible progress image means a retry is in flight, so the entry counts as unselected
        // even when its box is checked. This keeps it out of the retry set and out of the retry
        // button check.
        return !progressImage.isVisible() && checkbox.getValue();
    }

    /**
     * Sets debug id to checkbox, error label and progress image.
     * @param debugId
     */
    public void setDebugId(int debugId) {
        checkbox.ensureDebugId(DEBUG_ID_CHECKBOX_PREFIX + debugId);
        progressImage.ensureDebugId(DEBUG_ID_PROGRESSIMAGE_PREFIX + debugId);
        errorMessagelabel.ensureDebugId(DEBUG_ID_ERRORLABEL_PREFIX + debugId);
    }
    
    private void updateError(@NotNull String errorMessage, @Nullable String oAuthAuthorizeUrl) {
        postCommitActionClient.setErrorMessage(errorMessage);
        postCommitActionClient.setoAuthAuthorizeUrl(oAuthAuthorizeUrl);
        errorMessagelabel.setLabel(errorMessage);
    }

    public void addToTree(@NotNull SharedTree tree) {
        // Only entries with an error message get a row; the title row holds the error label as its
        // single child.
        if (postCommitActionClient.getErrorMessage() != null) {
            treeItem = uiContext.create().tree().item();
            treeItem.setWidget(panel);
            ObjectUtils.notNull(treeItem)
                    .addItem(uiContext.create().tree().item().setWidget(errorMessagelabel));
            tree.addItem(ObjectUtils.notNull(treeItem));
        }
    }

    public void removeFromTree(@NotNull SharedTree tree) {
        if (treeItem != null) {
            tree.removeItem(treeItem);
        }
    }

    public void retryPostCommitAction(@NotNull final ICallback<Boolean> callback) {
        // With a null error message nothing is sent and the callback is never invoked.
        if (postCommitActionClient.getErrorMessage() != null) {
            RPCExtendedCallback<PostCommitActionClient> rpcCallback = new RPCExtendedCallback<PostCommitActionClient>() {
                @Override
                public void callback(PostCommitActionClient result) {
                    // Re-enables the controls in both outcomes. A null error from the server means
                    // the action ran without an exception. On an OAuth redirect the server keeps
                    // the earlier message and sets only the URL, so that case lands in the else
                    // branch and the entry stays failed with the new authorize URL.
                    checkbox.setEnabled(true);
                    progressImage.setVisible(false);
                    String errorMessage = result.getErrorMessage();
                    if (errorMessage == null) {
                        callback.callback(Boolean.TRUE);
                    } else {
                        updateError(errorMessage, result.getoAuthAuthorizeUrl());
                        callback.callback(Boolean.FALSE);
                    }
                }
            };
            // Disabling the checkbox and showing the progress image before the call makes
            // isSelected false until the reply arrives.
            checkbox.setEnabled(false);
            progressImage.setVisible(true);
            postCommitActionClient.retry(rpcCallback);
        }
    }

    @Nullable
    public String getOAuthAuthorizeUrl() {
        // Read by the dialog to find an entry that needs OAuth authorization before retrying.
        return postCommitActionClient.getoAuthAuthorizeUrl();
    }
}
