/*
 * Saves test run values as the superclass does, except "comments", which goes to
 * processCommentsForSave with false in place of the createMode flag.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;

import java.util.Map;

public class TestRunModel extends WorkflowObjectModel {

    @Override
    protected void processValueForSave(String key, JSEditorModel<?> fieldModel, Map<String, Object> changedValues,
            boolean createMode) {
        if ("comments".equals(key)) {
            processCommentsForSave(key, fieldModel, changedValues, false);
        } else {
            super.processValueForSave(key, fieldModel, changedValues, createMode);
        }
    }

}
