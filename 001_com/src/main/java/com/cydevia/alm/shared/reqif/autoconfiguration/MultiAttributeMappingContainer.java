/*
 * Receives notice that a multi-attribute mapping changed; the argument may be null.
 */
package com.cydevia.alm.shared.reqif.autoconfiguration;

import org.jetbrains.annotations.Nullable;

public interface MultiAttributeMappingContainer {
    void attributeWasChanged(@Nullable final MultiAttributeMapping multiAttributeMapping);
}
