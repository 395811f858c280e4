/*
 * Operations for comparing and merging rich-page parts: checking whether a part is the same under
 * a rendering context, checking whether two parts can merge, and merging them.
 */
package com.cydevia.alm.shared.rpe.parts;

import com.cydevia.alm.shared.rt.RichTextRenderingContext;

import org.jetbrains.annotations.NotNull;

public interface RpePartPersistence {
   boolean isSame(@NotNull RichTextRenderingContext took, @NotNull RpePart part);

   boolean isMergeable(@NotNull RichTextRenderingContext context, @NotNull RpePart part1, @NotNull RpePart part2);

   void merge(@NotNull RichTextRenderingContext context, @NotNull RpePart part1, @NotNull RpePart part2);
}
