/*
 * Ordered holder of parts that supports insertion after a previous part, removal, replacement of
 * all content, and lookup of neighbours.
 */
package com.cydevia.alm.shared.rt.parts;

import com.cydevia.alm.shared.api.utils.collections.StrictList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface EditablePartContainer<P extends CommonRichTextPart> {
    String add(@NotNull P part, @Nullable P previous);

    void remove(@NotNull P part);

    void replaceContent(@NotNull StrictList<P> parts);

    @Nullable
    P getNextPart(@NotNull P part);

    @Nullable
    P getPreviousPart(@NotNull P part);

}
