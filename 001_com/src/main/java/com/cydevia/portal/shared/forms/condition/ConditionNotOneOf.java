/*
 * Field check that fails when the value equals any entry in values, compared with
 * JSSharedUtil.areEqual; the failure message lists every forbidden entry rendered as a label.
 */
package com.cydevia.portal.shared.forms.condition;

import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;

public class ConditionNotOneOf extends ConditionOnField {

    protected ArrayList<String> values;

    public ConditionNotOneOf() {
        super();
    }

    public ConditionNotOneOf(String fieldName, ArrayList<String> values) {
        super(fieldName);
        this.values = values;
    }

    @Override
    protected boolean computeResult() {
        if (accesor == null) {
            return false;
        }
        Object value = accesor.getValue();
        // Unlike the string-based subclasses, a null value gets no early pass and is compared like
        // any other.
        for (Object element : values) {
            if (JSSharedUtil.areEqual(value, element)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getFailMessage() {
        if (computeResult()) {
            return null;
        }
        // Builds a comma-separated list, e.g. entries "a" and "b" give "a, b" as the renderer
        // labels them, adding the separator before every entry except the first.
        String list = "";
        boolean first = true;
        for (Object element : values) {
            if (first) {
                first = false;
            } else {
                list += ", ";
            }
            list += JSRendererFactory.getInstance().getLabel(element);
        }
        return getMessagePrefix() + " " + Localization.getString("validation.mustNotBeOneOf") + Localization.getString("definition.colon") + " " + list;
    }
}
