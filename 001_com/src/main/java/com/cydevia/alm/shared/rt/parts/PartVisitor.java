/*
 * Callback applied to a part, returning a boolean for each visit.
 */
package com.cydevia.alm.shared.rt.parts;

import org.jetbrains.annotations.NotNull;

public interface PartVisitor<T extends CommonRichTextPart>
{

    boolean visit(@NotNull T part);
    
}
