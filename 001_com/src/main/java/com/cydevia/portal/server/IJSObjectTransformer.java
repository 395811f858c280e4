/*
 * Contract for moving data between a persistent object and its JavaScript UI form. Implementations
 * turn object lists and typed values into JS-side values for a locale, write an edited JS object
 * back, and provide table columns and allowed values for references. The raw `List` types leave
 * element types to the implementation.
 */
package com.cydevia.portal.server;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.List;

public interface IJSObjectTransformer {
    List getAvailableTableColumns();

    IJSUIObject transformToJS(List objects, boolean selection, List columns, List multiValues, boolean loadValues, boolean multiline, String selectionRadioAtt);

    void updateFromJS(IJSUIObject jsObject);

    Object transformScalarValueToJs(IType type, Object value, boolean putWithBaselineContext, String locale);

    Object transformValueToJs(IType type, Object value, String locale);

    IPObject getPObject();

    IAllowedValues getReferenceAllowedValues(String dataReference, IReferenceType referenceType, boolean selection, boolean fetchValues);
}
