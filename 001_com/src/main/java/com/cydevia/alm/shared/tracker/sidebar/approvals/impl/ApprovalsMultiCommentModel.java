/*
 * Keeps a draft comment that applies to several selected URIs at once, shown inside a one-cell
 * grid. getUiProxy builds the grid and view lazily and copies any text stored by setCommentText
 * before the view existed. convertToSingleComments copies non-blank text into a new comment on
 * each URI's comment model, then detaches this model from ApprovalsModel. The view and grid are
 * transient, so Java serialization leaves them out.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCellEvent;
import com.cydevia.alm.shared.widget.composite.SharedGridCellEventHandler;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ApprovalsMultiCommentModel implements HasUiProxy, Serializable, IsSerializable {

    private static final String GRID_STYLE = "cydevia-Approvals-SidebarComments-Grid";

    private ApprovalsModel approvalsModel;
    
    /**
     * Holds the draft text so that text set before the view exists is restored when the view is
     * created.
     */
    private ApprovalCommentData data;
    
    private transient ApprovalsMultiCommentView view;
    
    private transient SharedGrid grid;
    
    private Set<String> uris = new HashSet<String>();
    
    public ApprovalsMultiCommentModel(ApprovalsModel approvalsModel, Set<String> uris) {
        this.approvalsModel = approvalsModel;
        this.uris = uris;
    }

    public Set<String> getUris() {
        return uris;
    }
    
    /**
     * Refreshes decorations for every covered URI, then signals a general change.
     */
    public void commentDeleted() {
        approvalsModel.fireDecorationChanged(uris);
        approvalsModel.fireChanged();
    }
    
    /**
     * The grid is hidden only when a view has been built; the model is detached in every case.
     */
    public void removeComment() {
        if (view != null) {
            grid.setVisible(false);
        }
        forget();
    }

    @Override
    public @NotNull SharedWidget<?> getUiProxy(@NotNull UiContext context) {

        if (grid == null) {
            grid = context.create().composite().grid().resize(1, 1);
            grid.setStylePrimaryName(GRID_STYLE);
        }
        
        if (view == null) {
            view = new ApprovalsMultiCommentView(this, context);
            if (data != null) {
                view.setTextAreaValue(data.getNewCommentText());
            }
        }
        // The view panel is placed in the single cell on each call, and mouse over and out on row
        // 0 are forwarded to the view.
        grid.getCell(0, 0).setWidget(view.getPanel());
        
        grid.addCellMouseOverHandler(new SharedGridCellEventHandler() {
            
            @Override
            public void handle(@NotNull SharedGridCellEvent event) {
                if (event.getCell().getRowIndex() == 0) {
                    view.handleMouseOver();
                }
            }
        });

        grid.addCellMouseOutHandler(new SharedGridCellEventHandler() {
            
            @Override
            public void handle(@NotNull SharedGridCellEvent event) {
                if (event.getCell().getRowIndex() == 0) {  
                    view.handleMouseOut();
                }
            }
        });
        return grid;
    }

    public ApprovalsMultiCommentView getView() {
        return view;
    }
    
    /**
     * After this call getMultiCommentModel on the owning model returns null.
     */
    public void forget() {
        approvalsModel.setMultiModel(null);
    }

    /**
     * With the text "ok" and three URIs, each of the three comment models gets a new comment with
     * text "ok". A missing view or blank text creates nothing, and the model is detached either
     * way.
     */
    public void convertToSingleComments() {
        if (!isEmpty()) {
            String textAreaValue = view.getTextAreaValue();
            for (ApprovalCommentsModel commentsModel : approvalsModel.getCommentsModels(uris)) {
                ApprovalCommentModel comment = commentsModel.createComment();
                comment.setCommentText(textAreaValue);
                comment.setTextAreaValue(textAreaValue);
            }
        }
        forget();
    }
    
    private boolean isEmpty() {
        // Text made only of whitespace counts as empty.
        if (view == null || JSSharedUtil.isEmptyStringTrimmed(view.getTextAreaValue())) {
            return true;
        }
        return false;
    }

    /**
     * Data is created on first use; the view, if present, is updated as well so both hold the same
     * text.
     */
    public void setCommentText(String text) {
        if (data == null) {
            data = new ApprovalCommentData();
        }
        data.setNewCommentText(text);
        if (view != null) {
            view.setTextAreaValue(text);
        }
    }
    
}
