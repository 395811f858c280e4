/*
 * Exposes one operation that walks the document's parts with a PartVisitor.
 */
package com.cydevia.alm.shared.dle.findandreplace.manager;

import com.cydevia.alm.shared.rt.parts.PartVisitor;

import org.jetbrains.annotations.NotNull;

public interface DocumentParts {

    void visitParts(@NotNull PartVisitor visitor);

}
