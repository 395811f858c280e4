/*
 * Carries a calculated-fields form macro's data: its form items, the work item type options, and
 * whether the user may modify them.
 */
package com.cydevia.alm.ui.shared.wiki.calculatedfields;

import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.wiki.WikiMacro;

import java.util.LinkedList;
import java.util.List;

public class CalculatedFieldsFormMacroData implements WikiMacro.Data {

    public List<JSCalculatedFieldsFormItem> items = new LinkedList<JSCalculatedFieldsFormItem>();

    public List<JSEnumOption> wiTypes = new LinkedList<JSEnumOption>();

    public boolean hasModifyPermission;
}
