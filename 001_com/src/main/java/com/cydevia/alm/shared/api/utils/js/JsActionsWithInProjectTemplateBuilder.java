package com.cydevia.alm.shared.api.utils.js;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for actions that work with templates contained in project; template should always be given relatively
 * to the base project path i.e. project id.
 */
public interface JsActionsWithInProjectTemplateBuilder<T extends JsActionsWithInProjectTemplateBuilder> extends JsActionsBuilderBase<T> {
    /**
     * Refers to some template contained in project that should be used
     *
     * @param template is path to template relative to project location i.e. local.template.path.pcn
     */
    @NotNull T template(@NotNull String template);
}
