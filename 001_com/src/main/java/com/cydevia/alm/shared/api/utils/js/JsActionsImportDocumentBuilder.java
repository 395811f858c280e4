/*
 * Word-import action builder that combines project and space setters, each returning this builder
 * type.
 */
package com.cydevia.alm.shared.api.utils.js;

public interface JsActionsImportDocumentBuilder extends JsActionsWithProjectBuilder<JsActionsImportDocumentBuilder>,
        JsActionsWithSpaceBuilder<JsActionsImportDocumentBuilder> {
}
