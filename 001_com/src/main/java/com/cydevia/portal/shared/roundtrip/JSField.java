/*
 * Describes one field offered in a round trip. It holds an id and a label, the set of round-trip
 * types in which the field may be edited, and a separate editableInRoundTrip flag.
 */
package com.cydevia.portal.shared.roundtrip;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.roundtrip.JSRoundTripData.JSRoundTripType;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSField implements IsSerializable {
    private String id;
    private String label;
    private Set<JSRoundTripType> editableInRoundTripTypes = new HashSet<JSRoundTripType>();
    private boolean editableInRoundTrip;

    public JSField() {
    }

    /**
     * With readOnly false the field starts editable in PRIORITIZATION and COLLABORATION but never
     * in REVIEW. Later setReadOnlyFor calls take types out of that set, and isReadOnly returns
     * true for any type not in it. A field built with the no-arg constructor has an empty set, so
     * it is read-only for every type.
     */
    public JSField(String id, String label, boolean readOnly, boolean editableInRoundTrip) {
        this.id = id;
        this.label = label;
        if (!readOnly) {
            editableInRoundTripTypes.add(JSRoundTripType.PRIORITIZATION);
            editableInRoundTripTypes.add(JSRoundTripType.COLLABORATION);
        }
        this.editableInRoundTrip = editableInRoundTrip;
    }

    public void setReadOnlyFor(@NotNull JSRoundTripType roundTripType) {
        editableInRoundTripTypes.remove(roundTripType);
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public boolean isReadOnly(@NotNull JSRoundTripType roundTripType) {
        return !editableInRoundTripTypes.contains(roundTripType);
    }

    public boolean isEditableInRoundTrip() {
        return editableInRoundTrip;
    }

    public void setEditableInRoundTrip(boolean editableInRoundTrip) {
        this.editableInRoundTrip = editableInRoundTrip;
    }
}
