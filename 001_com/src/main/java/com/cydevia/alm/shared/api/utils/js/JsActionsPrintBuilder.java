/*
 * Print action builder that combines project, space and document-name setters for fluent chaining.
 */
package com.cydevia.alm.shared.api.utils.js;

public interface JsActionsPrintBuilder extends JsActionsWithProjectBuilder<JsActionsPrintBuilder>,
        JsActionsWithSpaceBuilder<JsActionsPrintBuilder>,
        JsActionsWithDocumentBuilder<JsActionsPrintBuilder> {
}
