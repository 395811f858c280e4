package com.cydevia.alm.ui.shared.wiki.status;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.JSEnumOption;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data object for status representation.
 **/
public class StatusData implements IsSerializable {
    
    /**
     * Possible categories of objects whose status can be viewed / switched.
     */
    public enum Type {
        /**
         * Both categories use "project" as the name of the project ID parameter.
         */
        TestRun("testRun", "project"),
        Plan("plan", "project");
        
        /**
         * Target ID parameter name.
         */
        @NotNull
        public final String targetIdParameterName;
        
        /**
         * Project ID parameter name.
         */
        @NotNull
        public final String projectIdParameterName;
        
        /**
         * Sets the request parameter names used to pass the target ID and the project ID for this
         * type.
         */
        private Type(@NotNull final String targetIdParameterName, @NotNull final String projectIdParameterName) {
            this.targetIdParameterName = targetIdParameterName;
            this.projectIdParameterName = projectIdParameterName;
        }
    }
    
    /**
     * May be null; callers have to handle a missing status list.
     */
    @Nullable
    private List<JSEnumOption> allStatuses;
    
    @Nullable
    private JSEnumOption currentStatus;
    
    /**
     * May be null, for example when the object has no finish time.
     */
    @Nullable
    private Date finishedOn;
    
    /**
     * True if user have permissions to switch status of current object.
     */
    private boolean hasPermissions;
    
    /**
     * True if current object allows workflow, false if object does not allow workflow.
     */
    private boolean workflowEnabled;
    
    /**
     * This constructor must stay for GWT serialization, even though the code never calls it.
     */
    @SuppressWarnings("unused")
    private StatusData() {
        // needed for GWT serialization
    }
    
    public StatusData(
            @Nullable final List<JSEnumOption> allStatuses,
            @Nullable final JSEnumOption currentStatus,
            @Nullable final Date finishedOn, 
            final boolean hasPermissions,
            final boolean workflowEnabled) {
        
        this.allStatuses = allStatuses;
        this.currentStatus = currentStatus;
        this.finishedOn = finishedOn;
        this.hasPermissions = hasPermissions;
        this.workflowEnabled = workflowEnabled;
    }

    @Nullable
    public List<JSEnumOption> getAllStatuses() {
        return this.allStatuses;
    }
    
    @Nullable
    public JSEnumOption getCurrentStatus() {
        return this.currentStatus;
    }
    
    @Nullable
    public Date getFinishedOn() {
        return this.finishedOn;
    }
    
    /**
     * The getter uses a "get" prefix, not "is", and callers depend on this exact name.
     */
    public boolean getHasPermissions() {
        return this.hasPermissions;
    }
    
    public boolean isWorkflowEnabled() {
        return this.workflowEnabled;
    }
    
}
