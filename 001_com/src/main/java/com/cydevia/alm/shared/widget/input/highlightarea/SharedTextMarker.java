/*
 * A serializable handle to marked text: find() gives the current interval or null, and remove()
 * drops the mark.
 */
package com.cydevia.alm.shared.widget.input.highlightarea;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public interface SharedTextMarker extends IsSerializable, Serializable {
    void remove();
    
    @Nullable
    SharedInterval find();
    
}
