/*
 * The owner of content builders, which supplies the finished check, the shared context and
 * new-builder creation.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import com.cydevia.alm.shared.api.SharedContext;

import org.jetbrains.annotations.NotNull;

public interface HtmlPartBuilderParent extends HtmlBuilderFactory {

    void checkFinished();

    @NotNull
    SharedContext context();

}
