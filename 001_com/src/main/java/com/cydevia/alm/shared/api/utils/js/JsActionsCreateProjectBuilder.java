package com.cydevia.alm.shared.api.utils.js;

import org.jetbrains.annotations.NotNull;

/**
 * Project creation has no project or space target, only the selection flag and escaping.
 */
public interface JsActionsCreateProjectBuilder extends JsActionsBuilderBase<JsActionsCreateProjectBuilder> {
    /**
     * selectAfterCreation attribute specifies if project was created and callback was given then the newly created project will be set as current in the tree
     */
    @NotNull JsActionsCreateProjectBuilder selectAfterCreation(boolean selectAfterCreation);
}
