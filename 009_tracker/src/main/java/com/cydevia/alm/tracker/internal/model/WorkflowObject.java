/*
 * Base behaviour for tracker objects that move through a workflow. State is read and written
 * through the inherited key/value store, while each workflow question (available, unavailable and
 * initial actions, performing an action, reset, after-save handling) is handed to the tracker
 * service's workflow manager with this object as argument. Writing the type or project key fills
 * enum defaults on unsaved objects, and writing the type also resets the workflow under the system
 * user. Workflow signatures are exposed as the pseudo key workflowSignatures, but with the mode
 * returned here (OFF) reading them throws.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.signatures.WorkflowSignature;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkflowAction;
import com.cydevia.alm.tracker.model.IWorkflowObjectPermissions;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignature;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignaturesManager;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.ISecurityReferee;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WorkflowObject extends UniqueObject implements IInternalWorkflowObject {

    private static final long serialVersionUID = 9020633792029909794L;
    /**
     * Supplies the data service passed to the superclass in every constructor and the workflow
     * manager used by all workflow methods; each constructor dereferences it before assigning, so
     * it must not be null.
     */
    @NotNull
    protected ITrackerService trackerService;

    public WorkflowObject(@NotNull SubterraURI uri, @NotNull ITrackerService trackerService) {
        super(trackerService.getDataService(), uri);
        this.trackerService = trackerService;
    }

    public WorkflowObject(@NotNull IPrototype prototype, @NotNull ITrackerService trackerService) {
        super(trackerService.getDataService(), prototype);
        this.trackerService = trackerService;
    }

    public WorkflowObject(@NotNull SubterraURI uri, @NotNull IDataObject dao, @NotNull ITrackerService trackerService) {
        super(trackerService.getDataService(), uri, dao);
        this.trackerService = trackerService;
    }

    public WorkflowObject(@NotNull IDataObject dao, @NotNull ITrackerService trackerService) {
        super(trackerService.getDataService(), dao);
        this.trackerService = trackerService;
    }

    @Override
    @NotNull
    public ITrackerService getTrackerService() {
        return this.trackerService;
    }

    /**
     * Turns the generic project from the superclass into the tracker's view of it; an object
     * without a project yields null without any lookup.
     */
    @Override
    public ITrackerProject getProject() {
        IProject project = super.getProject();
        if (project != null) {
            return this.trackerService.getTrackerProject(project);
        }
        return null;
    }

    public void setType(@Nullable ITypeOpt newType) {
        this.setValue("type", newType);
    }

    @Override
    @Nullable
    public ITypeOpt getType() {
        return (ITypeOpt) this.getValue("type");
    }

    @Override
    @Nullable
    public IStatusOpt getStatus() {
        return (IStatusOpt) this.getValue("status");
    }

    @Override
    @NotNull
    public IWorkflowAction[] getAvailableActions() {
        return this.trackerService.getWorkflowManager().getAvailableActions(this);
    }

    @Override
    @NotNull
    public Map<IWorkflowAction, String> getUnavailableActions() {
        return this.trackerService.getWorkflowManager().getUnavailableActions(this);
    }

    @Override
    @Nullable
    public IWorkflowAction getInitialAction() {
        return this.trackerService.getWorkflowManager().getInitialAction(this);
    }

    @Override
    @NotNull
    public IPObjectList performAction(int actionId) {
        return this.trackerService.getWorkflowManager().performAction(this, actionId);
    }

    public void resetWorkflow() {
        this.trackerService.getWorkflowManager().resetWorkflow(this);
    }

    public void setValue(String key, Object value) {
        // The value is stored first, so the default filling and the reset below see the new type
        // or project.
        super.setValue(key, value);
        // A new type or project changes which enumeration defaults apply, because getDefaultOption
        // asks for the default per context and per current type; only fields that are still null
        // get filled.
        if ("type".equals(key) || "project".equals(key)) {
            this.fillDefaultValues();
        }

        if ("type".equals(key)) {
            // Changing the type resets the workflow, and the reset runs with system user rights
            // rather than the current user's.
            this.getDataSvc().getSecurityService().doAsSystemUser(new PrivilegedAction<Object>() {
                public Object run() {
                    WorkflowObject.this.trackerService.getWorkflowManager().resetWorkflow(WorkflowObject.this);
                    return null;
                }
            });
        }

    }

    /**
     * Defaults are filled only on a new, unsaved object that already has a project; persisted
     * objects keep their stored values, and objects of the TestRun prototype are left untouched.
     * Standard prototype keys are handled one by one, then custom fields.
     */
    protected void fillDefaultValues() {
        if (this.getProject() != null && !this.isPersisted()) {
            if ("TestRun".equals(this.getPrototype().getName())) {
                return;
            }

            IPrototype prototype = this.getPrototype();
            Collection<String> keyNames = prototype.getKeyNames();
            Iterator<String> keyIterator = keyNames.iterator();

            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                this.fillFieldDefaultValue(key);
            }

            this.fillCustomFieldDefaultValues();
        }
    }

    /**
     * Skips the type key and any key that already holds a value, and sets only enum-typed keys
     * whose enumeration offers a default. Example: on a new object with status null, the default
     * status for the current type is written, while a status already chosen stays. Because type is
     * skipped here, these writes never trigger the workflow reset in setValue.
     */
    protected void fillFieldDefaultValue(@NotNull String key) {
        if (!"type".equals(key) && this.getValue(key) == null) {
            IPrototype prototype = this.getPrototype();
            IType keyType = prototype.getKeyType(key);
            if (keyType instanceof IEnumType) {
                IEnumOption defaultOption = this.getDefaultOption(key);
                if (defaultOption != null) {
                    this.setValue(key, defaultOption);
                }
            }

        }
    }

    /**
     * Looks up the enumeration bound to this prototype name and key in the object's context, then
     * asks it for the default for the current type, which is null until a type is set; the result
     * may be null.
     */
    @Nullable
    protected IEnumOption getDefaultOption(@NotNull String key) {
        IEnumeration enumeration = this.getDataSvc().getEnumerationForKey(this.getPrototype().getName(), key, this.getContextId());
        return enumeration.getDefaultOption(this.getType());
    }

    /**
     * The object is stored first, and only then is the workflow manager told about the save.
     */
    public void save() {
        super.save();
        this.trackerService.getWorkflowManager().handleSave(this);
    }

    @Override
    @NotNull
    public abstract IWorkflowObjectPermissions can();

    public ISecurityReferee getSecurityReferee(String key) {
        ISecurityReferee securityReferee = super.getSecurityReferee(key);
        if ("workflowSignatures".equals(key)) {
            return new ISecurityReferee() {
                public void checkRemove(Object owner, Object value) {
                }

                public void checkModify(Object owner, Object oldValue, Object newValue) {
                }

                public void checkAdd(Object owner, Object value) {
                }
            };
        }
        return securityReferee;
    }

    /**
     * The signatures pseudo key is routed to getWorkflowSignatures, so generic getValue callers
     * get the same mode check and owner links.
     */
    @Override
    public Object getValue(String key) {
        if ("workflowSignatures".equals(key)) {
            return this.getWorkflowSignatures();
        }
        return super.getValue(key);
    }

    /**
     * Throws when the mode is OFF, which is what this class returns, so only an override of
     * getSignaturesMode reaches the stored list. Before returning, each signature is given this
     * object as its owner; the entries must be WorkflowSignature instances for that cast.
     */
    @Override
    @NotNull
    public <T extends IWorkflowSignature> List<T> getWorkflowSignatures() {
        if (this.getSignaturesMode() == IInternalWorkflowObject.SignaturesMode.OFF) {
            throw new UnsupportedOperationException("workflow signatures are not supported for " + this.getPrototype().getName());
        } else {
            // Reads the superclass value directly, because this.getValue would route straight back
            // into this method.
            List<T> signatures = (List) super.getValue("workflowSignatures");

            for (IWorkflowSignature signature : signatures) {
                ((WorkflowSignature) signature).setWorkflowObject(this);
            }

            return signatures;
        }
    }

    @Override
    @NotNull
    public <T extends IWorkflowSignature> IWorkflowSignaturesManager<T> getWorkflowSignaturesManager() {
        throw new UnsupportedOperationException("workflow signatures are not supported for " + this.getPrototype().getName());
    }

    /**
     * With OFF, both getWorkflowSignatures and getValue("workflowSignatures") throw, and
     * getWorkflowSignaturesManager throws in every mode.
     */
    @Override
    @NotNull
    public SignaturesMode getSignaturesMode() {
        return SignaturesMode.OFF;
    }

}
