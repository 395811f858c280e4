/*
 * Adapts DleParts to the DocumentParts interface. visitParts forwards the visitor to
 * DleParts.visitParts with its two leading arguments set to null, so DleParts decides which parts
 * get visited.
 */
package com.cydevia.alm.shared.dle.findandreplace.manager;

import com.cydevia.alm.shared.dle.parts.impl.DleParts;
import com.cydevia.alm.shared.rt.parts.PartVisitor;

import org.jetbrains.annotations.NotNull;

public class DocumentPartsImpl implements DocumentParts {

    @NotNull
    private DleParts documentParts;

    public DocumentPartsImpl(@NotNull DleParts parts) {
        documentParts = parts;
    }

    @Override
    public void visitParts(@NotNull PartVisitor visitor) {
        documentParts.visitParts(null, null, visitor);
    }

}
