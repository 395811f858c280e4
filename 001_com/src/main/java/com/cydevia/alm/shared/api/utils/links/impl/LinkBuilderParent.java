/*
 * Source of a base link that child builders extend with their own parts.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import org.jetbrains.annotations.NotNull;

public interface LinkBuilderParent {

    @NotNull
    EasyLinkBuilder create(@NotNull LinkKind kind, boolean outsideOfBaseline);

}
