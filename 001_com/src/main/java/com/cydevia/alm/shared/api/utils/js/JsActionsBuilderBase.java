package com.cydevia.alm.shared.api.utils.js;

import org.jetbrains.annotations.NotNull;

/**
 * T is the concrete builder type so every chained call keeps the most specific builder type.
 */
public interface JsActionsBuilderBase<T extends JsActionsBuilderBase> {
    /**
     * Normal or vocabulary based strings can be used for structure names and in case where special symbols like brackets
     * or quotes appear to be used it is necessary to escape these symbols
     * Using this method will properly escape given attribute value for special characters i.e. value such as {"john","was"} will be escaped to {\"john\",\"was\"}
     */
    @NotNull T escapeForAttribute(boolean doEscape);
}
