/*
 * Holds the approvals sidebar state: the current ApprovalsDetails, a data loader built on it,
 * cached comment models per URI, an optional multi-URI comment model, mode flags and a baseline of
 * statistics. initialize must run first, since it creates the details and loader the other methods
 * use. resetContent and setPanelWidget rebuild the loader so it matches the current details and
 * panel progress widget. Comment models are built lazily from loaded data and cached by URI.
 * fireChanged notifies the panel context and save button, while fireDecorationChanged notifies the
 * callback.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelContext;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ApprovalsModel {

    /**
     * Receives the URIs whose decoration should be refreshed, passed on by fireDecorationChanged.
     */
    public interface ApprovalsModelCallback {
        
        void decorationChanged(Set<String> uris);
    }
    
    private SidebarPanelContext panelContext;
    
    private ApprovalsModelCallback callback;
    
    private ApprovalsDetails details;
    
    /**
     * Cache of comment models by URI, filled by generateCommentsModel and emptied by resetContent.
     */
    private Map<String, ApprovalCommentsModel> commentsModels = new HashMap<String, ApprovalCommentsModel>();
    
    private ApprovalsMultiCommentModel multiModel;
    
    private ApprovalsDataLoader dataLoader;
    
    private String userId;
    
    private String userName;
    
    private ApprovalsPanelWidget panelWidget;
    
    private UiContext context;
    
    /**
     * Set only by initialize; exposed through isInitialized.
     */
    private boolean initialized = false;
    
    private boolean myApprovals = false;
    
    private boolean displayResolved;

    /**
     * Baseline statistics; updateOriginalStatistics extends it with newly seen URIs.
     */
    private ApprovalsStatistics originalStatistics;
    
    /**
     * URIs already added to the baseline, so each one is counted at most once until
     * setOriginalStatistics replaces the baseline and clears this set.
     */
    private Set<String> newUrisAddedToStatistics = new HashSet<String>();
    
    public ApprovalsModel(@NotNull SidebarPanelContext panelContext, ApprovalsModelCallback callback) {
        this.panelContext = panelContext;
        this.callback = callback;
    }
    
    /**
     * Creates the details and the loader built on them, then marks the model initialized.
     */
    public void initialize(@NotNull String userId, @NotNull String userName, @NotNull ApprovalsPanelWidget panelWidget, @NotNull UiContext context) {
       this.userId = userId;
       this.userName = userName;
       this.panelWidget = panelWidget;
       this.context = context;
       details = new ApprovalsDetails(userId, userName, panelContext, this);
       dataLoader = new ApprovalsDataLoader(details, userId, panelWidget.getProgressWidget(), context, panelContext);
       initialized = true;
    }

    public ApprovalsDetails getDetails() {
        return details;
    }
    
    public ApprovalsDataLoader getDataLoader() {
        return dataLoader;
    }
    
    public ApprovalsPanelWidget getPanelWidget() {
        return panelWidget;
    }
    
    public SidebarPanelContext getPanelContext() {
        return panelContext;
    }
    
    public boolean isInitialized() {
        return initialized;
    }
    
    public boolean isMyApprovals() {
        return myApprovals;
    }
    
    public void setMyApprovals(boolean myApprovals) {
        this.myApprovals = myApprovals;
    }
    
    /**
     * The loader is rebuilt because it is constructed with the panel's progress widget.
     */
    public void setPanelWidget(ApprovalsPanelWidget panelWidget) {
        this.panelWidget = panelWidget;
        dataLoader = new ApprovalsDataLoader(details, userId, panelWidget.getProgressWidget(), context, panelContext);
    }

    /**
     * Starts over with empty details and loader and drops cached comment models; the multi model,
     * mode flags and baseline statistics are kept.
     */
    public void resetContent() {
        details = new ApprovalsDetails(userId, userName, panelContext, this);
        dataLoader = new ApprovalsDataLoader(details, userId, panelWidget.getProgressWidget(), context, panelContext);
        commentsModels.clear();
    }

    /**
     * Returns false when no comment model is cached for the URI; otherwise returns the result of
     * cleanUp.
     */
    public boolean cleanupUnusedComments(String uri) {
        ApprovalCommentsModel commentsModel = commentsModels.get(uri);
        if (commentsModel != null) {
            return commentsModel.cleanUp();
        }
        return false;
    }

    public void setDetails(ApprovalsDetails details) {
        this.details = details;
    }

    /**
     * A cached model is returned synchronously. On a miss the URI is loaded first, and the
     * callback then receives a model cached in the meantime or one built from the loaded data.
     */
    public void getCommentsModel(final String uri, final ICallback<ApprovalCommentsModel> callback) {
        ApprovalCommentsModel commentsModel = commentsModels.get(uri);
        if (commentsModel == null) {
            dataLoader.load(uri, true, false, new ICallback<Set<String>>() {
                @Override
                public void callback(Set<String> arg) {
                    ApprovalCommentsModel model = commentsModels.get(uri);
                    callback.callback(model != null ? model : generateCommentsModel(uri));                    
                }
            });
        } else {
            callback.callback(commentsModel);
        }
    }
    
    /**
     * Unlike getCommentsModel, this never loads; missing models are built from data already held
     * by the details, and their order follows the set's iteration order.
     */
    public Collection<ApprovalCommentsModel> getCommentsModels(Set<String> uris) {
        Collection<ApprovalCommentsModel> result = new ArrayList<ApprovalCommentsModel>(uris.size());
        for (String uri : uris) {
            ApprovalCommentsModel commentsModel = commentsModels.get(uri);
            if (commentsModel == null) {
                commentsModel = generateCommentsModel(uri);
            }
            result.add(commentsModel);           
        }
        return result;
    }
    
    /**
     * The model is cached even when there is no data or there are no root comments, so it starts
     * empty.
     */
    private ApprovalCommentsModel generateCommentsModel(String uri) {
        ApprovalsData data = details.getData(uri, true);
        ApprovalCommentsModel model = new ApprovalCommentsModel(uri, this);
        if (data != null && data.getCommentRoots() != null && !data.getCommentRoots().isEmpty()) {
            List<ApprovalCommentModel> commentRoots = data.getCommentRoots();
            for (ApprovalCommentModel comment : commentRoots) {
                model.addRootComment(comment);
            }
        }
        commentsModels.put(uri, model);
        return model;
    }

    /**
     * Notifies the sidebar context first, then lets the panel update its save button.
     */
    public void fireChanged() {
        panelContext.fireChanged();
        panelWidget.updateSaveButton();
    }

    public UiContext getUiContext() {
        return context;
    }

    public void setMultiModel(ApprovalsMultiCommentModel model) {
        multiModel = model;
    }

    public ApprovalsMultiCommentModel getMultiCommentModel() {
        return multiModel;
    }
    
    public void fireDecorationChanged(Set<String> uris) {
        callback.decorationChanged(uris);
    }

    public void setOriginalStatistics(ApprovalsStatistics originalStatistics) {
        this.originalStatistics = originalStatistics;
        newUrisAddedToStatistics.clear();
    }
    
    public ApprovalsStatistics getOriginalStatistics() {
        return originalStatistics;
    }

    /**
     * Does nothing without a baseline. Each new URI adds its original status once, using the
     * current user's approval in my-approvals mode and the aggregated status otherwise; a null
     * status is counted as NONE.
     */
    public void updateOriginalStatistics(Set<String> newUris) {
        if (originalStatistics != null) {
            for (String uri : newUris) {
                if (!newUrisAddedToStatistics.contains(uri)) {
                    newUrisAddedToStatistics.add(uri);
                    ApprovalStatus originalStatus;
                    if (isMyApprovals()) {
                        originalStatus = getDetails().getOriginalApprovalOfCurrentUser(uri);
                    } else {
                        originalStatus = getDetails().getOriginalStatistics(uri).getAggregatedStatus();
                    }
                    if (originalStatus == null) {
                        originalStatus = ApprovalStatus.NONE;
                    }
                    originalStatistics.add(originalStatus);
                }
            }
        }
    }

    /**
     * Flips the flag and stores it in UI data; setDisplayResolvedComments changes the flag without
     * storing it.
     */
    public void toggleResolvedComments() {
        displayResolved = !displayResolved;
        context.uiData().setBoolean("approvals.comments.displayResolved", displayResolved);
    }
    
    public boolean canDisplayResolvedComments() {
        return displayResolved;
    }
    
    public void setDisplayResolvedComments(boolean display) {
        displayResolved = display;
    }

    /**
     * Only URIs with a cached comment model are updated.
     */
    public void ensureCommentTextIsSet(@NotNull String uri) {
        ApprovalCommentsModel commentsModel = commentsModels.get(uri);
        if (commentsModel != null) {
            commentsModel.updateComments();
        }
    }
}
