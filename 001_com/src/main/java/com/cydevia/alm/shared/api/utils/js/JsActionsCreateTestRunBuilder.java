/*
 * Create-test-run action builder that combines project selection with a project-relative template.
 */
package com.cydevia.alm.shared.api.utils.js;

public interface JsActionsCreateTestRunBuilder extends JsActionsWithProjectBuilder<JsActionsCreateTestRunBuilder>,
        JsActionsWithInProjectTemplateBuilder<JsActionsCreateTestRunBuilder> {
}
