/*
 * Shows a dialog listing failed post-commit actions and lets the user retry the checked ones. A
 * View builds the dialog with one entry per failure and a tree of their rows, and each checkbox
 * click re-evaluates whether the retry button is enabled. Retries run one entry at a time through
 * an iterator, each starting the next from its callback. Successful entries leave the tree and the
 * entry list, and the dialog closes when none remain. When an entry carries an OAuth authorize
 * URL, authorization is started first and the retry runs once it completes; after a retry round it
 * starts again if a remaining entry still needs it.
 */
package com.cydevia.alm.shared.postcommit;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.oslc.OAuthTokenAuthorizationHandler;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.shared.widget.tree.SharedTree;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PostCommitFailureDialog {

    /**
     * Returns the dialog object after the view is shown and filled; the view is not kept in a
     * field.
     */
    @NotNull
    public static PostCommitFailureDialog show(@NotNull UiContext context, @Nullable SharedWidget<?> referenceWidget, @NotNull List<IPostCommitActionClient> fails) {
        PostCommitFailureDialog dialog = new PostCommitFailureDialog();
        dialog.showInternal(context, referenceWidget, fails);
        return dialog;
    }

    private void showInternal(@NotNull UiContext context, @Nullable SharedWidget<?> referenceWidget, @NotNull List<IPostCommitActionClient> fails) {
        View view = new View(context);
        // The dialog is shown first and filled afterwards; createContent may start OAuth
        // authorization right away.
        view.dialog.show(referenceWidget);
        view.createContent(fails);
    }

    private class View {
        @NotNull
        private UiContext uiContext;
        @NotNull
        private SharedDialog dialog;
        @NotNull
        private SharedTree tree;
        @NotNull
        private SharedButton retryButton;
        @NotNull
        private SharedEventHandler checkboxClickHandler;
        @NotNull
        private List<PostCommitActionDialogEntry> postCommitActionDialogEntries;

        protected View(@NotNull UiContext context) {
            uiContext = context;
            dialog = uiContext.create().composite().dialog()
                    .title(uiContext.localization().getString("postcommit.failure.dialog.title")).setWidth(670).setHeight(400)
                    .setResizeable(false);
            tree = context.create().tree().plain();
            // Starts disabled; updateRetryButton enables it once any entry is selected.
            retryButton = dialog.addButton(uiContext.localization().getString("definition.retry"), false).setEnabled(false)
                    .addClickHandler(new SharedEventHandler() {
                        @Override
                        public void handle(@Nullable SharedEvent event) {
                            retrySelectedFails();
                        }
                    });
            dialog.addButton(context.localization().getString("definition.cancel"), true);
            SharedScrollPanel scrollPanel = context.create().composite().scroll().setVerticalScrollbarCanBeVisible(true)
                    .setHorizontalScrollbarCanBeVisible(false).setWidth(620).setHeight(350);
            scrollPanel.setContent(tree);
            dialog.setContent(scrollPanel);
            checkboxClickHandler = new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    updateRetryButton();
                }
            };
            postCommitActionDialogEntries = new ArrayList<PostCommitActionDialogEntry>();
        }

        public void createContent(@NotNull List<IPostCommitActionClient> fails) {
            postCommitActionDialogEntries.clear();
            for (IPostCommitActionClient fail : fails) {
                PostCommitActionDialogEntry postCommitActionDialogEntry = new PostCommitActionDialogEntry(fail, uiContext,
                        checkboxClickHandler);
                // indexOf returns the first position, so an instance listed twice gets the same
                // debug ids on both entries.
                postCommitActionDialogEntry.setDebugId(fails.indexOf(fail));
                postCommitActionDialogEntries.add(postCommitActionDialogEntry);
            }
            createTreeItems();
            // If any failure already carries an OAuth URL, authorization starts at once, and on
            // success every entry is retried. The list is copied so that the retry loop's iterator
            // removals and the direct removals from the entry list act on separate lists.
            handleOAuthFailures(getOAuthFailure(postCommitActionDialogEntries), new ArrayList<PostCommitActionDialogEntry>(postCommitActionDialogEntries));
        }

        private void createTreeItems() {
            tree.clear();
            for (PostCommitActionDialogEntry entry : postCommitActionDialogEntries) {
                entry.addToTree(tree);
            }
        }

        private void updateRetryButton() {
            // The button is enabled as soon as one selected entry is found; entries with a retry
            // in flight never count.
            for (PostCommitActionDialogEntry entry : postCommitActionDialogEntries) {
                if (entry.isSelected()) {
                    retryButton.setEnabled(true);
                    return;
                }
            }
            retryButton.setEnabled(false);
        }

        private void retrySelectedFails() {
            final List<PostCommitActionDialogEntry> selectedEntries = getSelectedEntries();
            // With an OAuth URL present, all selected entries wait for authorization and are
            // retried together afterwards; otherwise they are retried at once.
            String oAuthAuthorizeUrl = getOAuthFailure(selectedEntries);
            if (oAuthAuthorizeUrl != null) {
                handleOAuthFailures(oAuthAuthorizeUrl, selectedEntries);
            } else {
                retryAll(selectedEntries);
            }
        }

        @NotNull
        private List<PostCommitActionDialogEntry> getSelectedEntries() {
            List<PostCommitActionDialogEntry> result = new ArrayList<PostCommitActionDialogEntry>();
            for (PostCommitActionDialogEntry entry : postCommitActionDialogEntries) {
                if (entry.isSelected()) {
                    result.add(entry);
                }
            }
            return result;
        }

        private void handleOAuthFailures(@Nullable String oAuthAuthorizeUrl, @NotNull final List<PostCommitActionDialogEntry> entries) {
            if (oAuthAuthorizeUrl != null) {
                OAuthTokenAuthorizationHandler tokenAuthorization = new OAuthTokenAuthorizationHandler(uiContext, oAuthAuthorizeUrl,
                        new RPCCallback<Void>() {
                            @Override
                            public void callback(Void v) {
                                retryAll(entries);
                            }
                        });
                tokenAuthorization.initiateAuthorization();
            }
        }

        @Nullable
        private String getOAuthFailure(@NotNull List<PostCommitActionDialogEntry> entries) {
            // Returns the first non-null URL in list order, or null for an empty list or when no
            // entry has one.
            String oAuthAuthorizeUrl = null;
            for (PostCommitActionDialogEntry entry : entries) {
                if (entry.getOAuthAuthorizeUrl() != null) {
                    oAuthAuthorizeUrl = entry.getOAuthAuthorizeUrl();
                    break;
                }
            }
            return oAuthAuthorizeUrl;
        }

        private void retryAll(@NotNull final List<PostCommitActionDialogEntry> entries) {
            // Counts completions: each finished retry removes its entry, so with three entries the
            // check sees sizes 2, 1 and then 0, and only after the last one does it look for an
            // OAuth failure. Because successes were removed from entries by the iterator, that
            // check sees only entries that still failed, and a new authorization leads to another
            // retry round. With an empty list nothing is retried and the check never runs.
            final List<PostCommitActionDialogEntry> toBeRetried = new ArrayList<PostCommitActionDialogEntry>(entries);
            retry(entries.iterator(), new ICallback<PostCommitActionDialogEntry>() {
                @Override
                public void callback(PostCommitActionDialogEntry entry) {
                    toBeRetried.remove(entry);
                    if (toBeRetried.size() == 0) { // after all retries we actually display OAuth auth dialog if we had it earlier
                        String oAuthAuthorizeUrl = getOAuthFailure(entries);
                        if (oAuthAuthorizeUrl != null) {
                            handleOAuthFailures(oAuthAuthorizeUrl, entries);
                        }
                    }
                }
            });
        }

        /**
         * Retries the entries of the iterator one after another, removing the successful ones.
         * @param iterator
         * @param retryCallback callback invoked with each entry after its retry has completed.
         */
        private void retry(@NotNull final Iterator<PostCommitActionDialogEntry> iterator,
                           @NotNull final ICallback<PostCommitActionDialogEntry> retryCallback) {
            // An exhausted iterator ends the chain; each step starts the next only from its own
            // callback, so at most one retry is in flight at a time.
            if (!iterator.hasNext()) {
                return;
            }
            final PostCommitActionDialogEntry entry = iterator.next();

            ICallback<Boolean> callback = new ICallback<Boolean>() {
                @Override
                public void callback(Boolean successful) {
                    if (successful) {
                        entry.removeFromTree(tree);
                        // Removes the entry from the list being iterated, then from the dialog's
                        // own list, whose emptiness closes the dialog.
                        iterator.remove();
                        postCommitActionDialogEntries.remove(entry);
                        if (postCommitActionDialogEntries.size() == 0) {
                            dialog.close();
                        }
                    }
                    // Runs after the result so the button reflects the entry's re-enabled
                    // checkbox.
                    updateRetryButton();
                    retryCallback.callback(entry);
                    // The next entry starts only after this one has answered.
                    retry(iterator, retryCallback);
                }
            };

            entry.retryPostCommitAction(callback);
            // The entry just started now reads as unselected, so the button is disabled unless
            // another checked entry is idle.
            updateRetryButton();
        }
    }
}
