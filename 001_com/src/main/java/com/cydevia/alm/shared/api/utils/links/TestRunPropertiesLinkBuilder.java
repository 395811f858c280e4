/*
 * A properties-tab link that can mark one field by name; the setter returns the same builder, so
 * calls chain.
 */
package com.cydevia.alm.shared.api.utils.links;

import org.jetbrains.annotations.NotNull;

public interface TestRunPropertiesLinkBuilder extends PortalLink {

    @NotNull
    TestRunPropertiesLinkBuilder selectedField(@NotNull String fieldName);

}
