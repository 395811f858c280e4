/*
 * Marker type for document parts that are both DLE parts and editable.
 */
package com.cydevia.alm.shared.dle.parts;

import com.cydevia.alm.shared.rt.parts.EditablePart;

public interface DleEditablePart extends DlePart, EditablePart {
}
