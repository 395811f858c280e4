/*
 * Abstract base for workflow list objects, adding a list of initial workflow action operations and
 * a signed flag to the inherited value map. Subclasses supply createInstance, which both cloning
 * methods call to get a new object of the right concrete type before copying into it. KEY_TYPE and
 * KEY_STATUS name keys in the value map.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.portal.shared.forms.condition.IOperation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSWorkflowObject extends JSUIListObject implements IsSerializable, Serializable {

    @NotNull
    public static final String KEY_TYPE = "type";

    @NotNull
    public static final String KEY_STATUS = "status";

    /**
     * Handed by reference to copies made through copyValuesTo, so a copy and its source share one
     * list.
     */
    private ArrayList<IOperation> initialWorkflowActionOperations;

    private boolean signed;

    public JSWorkflowObject() {
    }

    public JSWorkflowObject(@NotNull String uri, @NotNull Map<String, Object> values) {
        super(uri, values);
    }

    public void setInitialWorkflowActionOperations(@Nullable ArrayList<IOperation> initialWorkflowActionOperations) {
        this.initialWorkflowActionOperations = initialWorkflowActionOperations;
    }

    @NotNull
    public ArrayList<IOperation> getInitialWorkflowActionOperations() {
        return initialWorkflowActionOperations;
    }

    @NotNull
    protected abstract JSWorkflowObject createInstance();

    @Override
    public Object cloneForRendering() {
        // Unlike myClone, which fills the new instance through copyValuesTo, this fills it through
        // the inherited copyForRendering.
        JSWorkflowObject obj = this.createInstance();
        this.copyForRendering(obj);
        return obj;
    }

    public Object myClone() {
        JSWorkflowObject obj = this.createInstance();
        this.copyValuesTo(obj);
        return obj;
    }

    @Override
    protected void copyValuesTo(JSUIListObject obj) {
        // After the base copy, gives the target this object's operations list, so both refer to
        // the same list; the signed flag is not copied here.
        super.copyValuesTo(obj);
        if (obj instanceof JSWorkflowObject) {
            JSWorkflowObject workflowObject = (JSWorkflowObject) obj;
            workflowObject.setInitialWorkflowActionOperations(getInitialWorkflowActionOperations());
        }
    }

	public boolean isSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

}
