/*
 * Carries the state of one workflow action on a target: the action id, the target status, the
 * target, and the persistent objects touched so far. Unless the context is read-only, the
 * constructor registers the target as modified. prepareObjectForModification adds further objects
 * keyed by URI and returns the already registered instance for a repeated URI. Read-only contexts
 * refuse modification and report only the target.
 */
package com.cydevia.alm.tracker.internal.workflow;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.SubterraURI;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CallContext<T extends IWorkflowObject> implements ICallContext<T> {

    @NotNull
    private final String nativeActionId;

    @NotNull
    private final String targetStatusId;

    @NotNull
    private final T target;

    @NotNull
    private final Map<SubterraURI, IPObject> modifiedObjects = new HashMap<>();

    private boolean readOnly;

    public CallContext(@NotNull String nativeActionId, @NotNull String targetStatusId, @NotNull T target) {
        this(nativeActionId, targetStatusId, target, false);
    }

    public CallContext(@NotNull String nativeActionId, @NotNull String targetStatusId, @NotNull T target, boolean readOnly) {
        this.nativeActionId = nativeActionId;
        this.targetStatusId = targetStatusId;
        this.target = target;
        this.readOnly = readOnly;
        if (!readOnly) {
            // The target must also be an IPObject here, or the cast throws ClassCastException.
            this.modifiedObjects.put(target.getUri(), (IPObject) target);
        }
    }

    @Override
    @NotNull
    public String getActionId() {
        return nativeActionId;
    }

    @Override
    @NotNull
    public String getTargetStatusId() {
        return targetStatusId;
    }

    @Override
    @NotNull
    public ITrackerService getTrackerService() {
        return target.getTrackerService();
    }

    @Override
    @NotNull
    public T getTarget() {
        return target;
    }

    @Override
    @Deprecated
    @NotNull
    public IWorkItem getWorkItem() {
        T target = getTarget();
        // Only work item targets are accepted; any other workflow object throws
        // IllegalStateException.
        if (target instanceof IWorkItem) {
            return (IWorkItem) target;
        } else {
            throw new IllegalStateException("WorkItem target is expected instead of " + target.getClass().getName());
        }
    }

    @Override
    @NotNull
    public Collection getModifiedObjects() {
        if (this.readOnly) {
            // In read-only mode the map is empty, so the target is reported on its own.
            return Collections.singleton(this.target);
        } else {
            // An unmodifiable view, so objects registered later still appear through it.
            return Collections.unmodifiableCollection(this.modifiedObjects.values());
        }
    }

    @Override
    @NotNull
    public IPObject prepareObjectForModification(@NotNull IPObject object) {
        if (this.readOnly) {
            throw new IllegalStateException("This method cannot be called on a read only call context");
        }
        SubterraURI uri = object.getUri();
        // If two different instances with the same URI are passed in, the second call returns the
        // first instance; callers must edit the returned object, not their own.
        if (this.modifiedObjects.containsKey(uri)) {
            return modifiedObjects.get(uri);
        } else {
            this.modifiedObjects.put(uri, object);
            return object;
        }
    }
}
