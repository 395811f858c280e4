/*
 * Adapts a work record for the web client by converting its fields through the shared transformer
 * machinery, with two changes. The default field list drops workItem, and DateOnly values are
 * converted both ways between the server DateOnly type and the client JSDateOnly type.
 */
package com.cydevia.alm.tracker.web.server.transformer;

import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkRecord;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.subterra.base.data.model.IPrimitiveType;

import java.util.List;

public class WorkRecordTransformer extends AbstractTransformer implements IJSObjectTransformer {

    public WorkRecordTransformer(IWorkRecord target) {
	super(target);
    }

    @Override
    protected IJSUIObject createJSInstance() {
	return new JSWorkRecord();
    }

    @Override
    public List getAvailableTableColumns() {
	return null;
    }

    @Override
    protected List getActualFieldIds(List fieldIds, boolean onlyFieldsForRendering, boolean readOnly) {
	if (fieldIds == null) {
	    List result = super.getActualFieldIds(fieldIds, onlyFieldsForRendering, readOnly);
	    // Only the default list, used when the caller names no fields, loses workItem; an explicit
	    // list goes to the superclass without removal, so naming workItem still includes it.
	    result.remove("workItem");
	    return result;
	} else {
	    return super.getActualFieldIds(fieldIds, onlyFieldsForRendering, readOnly);
	}
    }

    @Override
    protected Object transformPrimitiveValueToJS(IPrimitiveType type, Object value, String fieldId) {
	if (value == null) {
	    return null;
	}
	// The type is matched by comparing its type name with DateOnly's class name; other primitive
	// types fall through to the superclass.
	if (DateOnly.class.getName().equals(type.getTypeName())) {
	    return JSDateOnly.parseDate(((DateOnly) value).getDate());
	}
	return super.transformPrimitiveValueToJS(type, value, fieldId);
    }

    @Override
    protected Object transformPrimitiveValueFromJS(IPrimitiveType type, Object value) {
	// A null value is left to the superclass, which returns null, so the JSDateOnly cast never
	// sees null.
	if (value != null && DateOnly.class.getName().equals(type.getTypeName())) {
	    return new DateOnly(((JSDateOnly) value).getDate());
	}
	return super.transformPrimitiveValueFromJS(type, value);
    }
}
