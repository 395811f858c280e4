/*
 * Accepts a PartVisitor to be applied to parts.
 */
package com.cydevia.alm.shared.rt.parts;

import org.jetbrains.annotations.NotNull;

public interface PartVisitable
{

    void visit(@NotNull PartVisitor visitor);
    
}
