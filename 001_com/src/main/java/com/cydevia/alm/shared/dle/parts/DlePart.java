package com.cydevia.alm.shared.dle.parts;

import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;

/**
 * A part of the document editor's rich text, with its own type icon.
 */
public interface DlePart extends CommonRichTextPart {

    @NotNull
    TypeIconHelper getTypeIconHelper();

    /**
     * Compares against truthPart, the reference state of the same part.
     */
    boolean isOnlyContentOfWorkItemChanged(@NotNull DlePart truthPart);

    /**
     * Property is true for empty Components implementing {@link DlePart} only when selected.
     * After unselecting placeholder should be invisible so it is not propagated into result HTML.
     */
    boolean isPlaceholder();

}
