/*
 * Hosts the approval comments in a scroll panel for the sidebar and switches its content as the
 * selected items change. instancesSelected decides what to show from the number of selected URIs.
 * For a single URI it fetches the comments model asynchronously through ApprovalsModel, and for
 * several it falls back to a multi-selection model. getUiProxy captures the scroll panel and the
 * UI context, so it must run before instancesSelected, clear or refresh use them. currentUri holds
 * the single selected URI and drives both the reload in getUiProxy and refresh.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ApprovalsCommentsWidget implements HasUiProxy {

    public interface ApprovalsCommentsWidgetCallback {
        void fireCommentsChanged();
        void loadCommentData(String contextId, ICallback<Void> callback);
    }
    
    private SharedScrollPanel panel;
    private String currentUri;
    private UiContext context;
    private ApprovalsModel approvalsModel;

    public ApprovalsCommentsWidget() {
    }

    public ApprovalsCommentsWidget(final ApprovalsModel approvalsModel) {
        this.approvalsModel = approvalsModel;
    }
    
    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(final @NotNull UiContext context) {
        this.context = context;
        // The scroll panel is created once and reused, so repeated calls return the same widget
        // and only its content changes.
        if (panel == null) {
            panel = context.create().composite().scroll().setVerticalScrollbarCanBeVisible(true).setHorizontalScrollbarCanBeVisible(false);
        }
        // With one item selected, the content is filled in when the comments model arrives; the
        // panel is returned at once and may still hold older content until then.
        if (this.currentUri != null) {
            approvalsModel.getCommentsModel(currentUri, new ICallback<ApprovalCommentsModel>() {
                @Override
                public void callback(final ApprovalCommentsModel model) {
                    panel.setContent(getUiProxy(context, model));
                }                
            });
        }
        return panel;
    }

    private SharedWidget<?> getUiProxy (final UiContext context, final ApprovalCommentsModel model) {
        final SharedWidget<?> uiProxy = model.getUiProxy(context);
        // Gives the comments view its scroll container, which ApprovalsCommentsView.scrollIntoView
        // needs.
        model.getView().setScrollContainer(panel);
        return uiProxy;
    }
    
    public void instancesSelected(final Set<String> uris) {
        // With no approvals details there is nothing to show, so the content is cleared whatever
        // the selection.
        if (approvalsModel.getDetails() == null) {
            clear();
            return;
        }

        if (uris == null || uris.isEmpty()) {
            this.panel.setVisible(false);
            clear();
            return;
        }
        // Exactly one URI: load its comments model, show it, and rebuild the list with update so
        // it reflects the model's current comments.
        if (uris.size() == 1) {
            this.panel.setVisible(true);
            this.currentUri = uris.iterator().next();
            approvalsModel.getCommentsModel(currentUri, new ICallback<ApprovalCommentsModel>() {
                @Override
                public void callback(final ApprovalCommentsModel model) {
                    panel.setContent(getUiProxy(context, model)); 
                    model.view.update();
                }
            });
        } else if (approvalsModel.getMultiCommentModel() != null) {
            this.panel.setVisible(true);
            this.panel.setContent(approvalsModel.getMultiCommentModel().getUiProxy(context));            
        } else {
            this.panel.setVisible(false);
            clear();
        }
    }
    
    public void clear() {
        // Clearing the URI makes later refresh and getUiProxy calls skip loading.
        this.currentUri = null;
        this.panel.setContent(context.create().simple().htmlLabelInline(""));
    }
    
    public void refresh() {
        if (currentUri == null) {
            return;   
        }
        approvalsModel.getCommentsModel(currentUri, new ICallback<ApprovalCommentsModel>() {
            @Override
            public void callback(final ApprovalCommentsModel model) {
                model.view.update();
            }            
        });
    }

}
