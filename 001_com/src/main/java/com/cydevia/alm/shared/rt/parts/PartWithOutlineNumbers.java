/*
 * An editable part that accepts an outline number value, possibly null.
 */
package com.cydevia.alm.shared.rt.parts;

import org.jetbrains.annotations.Nullable;

public interface PartWithOutlineNumbers extends EditablePart
{

    void setOutlineNumberValue(@Nullable String outlineNumber);
    
}
