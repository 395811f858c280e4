package com.cydevia.alm.tracker.spi.workflow.functions;

import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.subterra.base.data.model.IType;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Set date function service, that allows you set date. Destination field name is in the <b>field.name</b> argument.
 * Example: <code>
 * &lt;function id="SetDate">
 *   &lt;field.name&gt;closedate&lt;/field.name&gt;
 * 	&lt;/function&gt;
 * </code>
 */
public class SetDateFunction extends AbstractWorkflowFunction<IWorkflowObject> {
    public static final String ID = "SetDate"; //$NON-NLS-1$
	
	@Override
	String getId() {
		return ID;
	}

	@Override
	public void execute(@NotNull ICallContext<IWorkflowObject> context, @NotNull IArguments arguments) {
		
        IWorkflowObject item = context.getTarget();
        String fieldId = arguments.getFieldName();
        IType fieldType =  item.getFieldType(fieldId);
        // A field that is neither date nor date-only is reported through handleInvalidArgument
        // before the value is set.
        if (!TypeHelper.isDate(fieldType) && !TypeHelper.isDateOnly(fieldType)) {
        	handleInvalidArgument(arguments.getFieldArgumentName(), fieldId);
        }
        // The current server time is used; date-only fields receive the same Date value.
        item.setValue(fieldId, new Date());
       
	}
}
