/*
 * Duplicate action builder that combines project, space and document-name setters, each returning
 * this builder type.
 */
package com.cydevia.alm.shared.api.utils.js;

public interface JsActionsDuplicateBuilder extends JsActionsWithProjectBuilder<JsActionsDuplicateBuilder>,
        JsActionsWithSpaceBuilder<JsActionsDuplicateBuilder>,
        JsActionsWithDocumentBuilder<JsActionsDuplicateBuilder> {
}
