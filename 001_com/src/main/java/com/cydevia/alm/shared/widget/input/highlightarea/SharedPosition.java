/*
 * A serializable point in text given by a line number and a position within that line.
 */
package com.cydevia.alm.shared.widget.input.highlightarea;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public interface SharedPosition extends IsSerializable, Serializable {
    int lineNumber();
    
    int position();
}
