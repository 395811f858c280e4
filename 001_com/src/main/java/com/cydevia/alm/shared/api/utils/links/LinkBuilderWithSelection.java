/*
 * A portal link that can be narrowed to one selected item by its id.
 */
package com.cydevia.alm.shared.api.utils.links;

import org.jetbrains.annotations.NotNull;

public interface LinkBuilderWithSelection extends PortalLink {

    @NotNull
    LinkBuilderWithSelection selection(@NotNull String selectedId);

}
