/*
 * Checks the 'id' field against ids already present, as ConditionNotOneOf does, but fails with one
 * fixed localized message prefixed by an asterisk and no field label.
 */
package com.cydevia.portal.shared.forms.condition;

import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;

public class ConditionProjectIdNotInAccessFile extends ConditionNotOneOf {

    protected String message;

    public ConditionProjectIdNotInAccessFile() {
        super();
    }

    public ConditionProjectIdNotInAccessFile(ArrayList<String> existingIds) {
        super("id", existingIds);
        message = "*" + Localization.getString("administration.createProject.projectIdAlreadyInAcessFile");
    }

    @Override
    public String getFailMessage() {
        if (computeResult()) {
            return null;
        }
        return message;
    }
}
