/*
 * Builder for the create-artifact dialog action, configurable by project and space.
 */
package com.cydevia.alm.shared.api.utils.js;

public interface JsActionsCreateArtifactBuilder extends JsActionsWithProjectBuilder<JsActionsCreateArtifactBuilder>, JsActionsWithSpaceBuilder<JsActionsCreateArtifactBuilder> {
}
