/*
 * Carries a file name with the list of fields for a round trip, and defines the three round-trip
 * types that JSField uses to decide where a field is editable. The list is stored by reference as
 * passed.
 */
package com.cydevia.portal.shared.roundtrip;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

public class JSRoundTripData implements IsSerializable {
    private String fileName;
    private List<JSField> fields;

    public enum JSRoundTripType implements IsSerializable {
        REVIEW,
        PRIORITIZATION,
        COLLABORATION
    }

    public JSRoundTripData() {
    }

    public JSRoundTripData(String fileName, List<JSField> fields) {
        this.fileName = fileName;
        this.fields = fields;
    }

    public String getFileName() {
        return fileName;
    }

    public List<JSField> getFields() {
        return fields;
    }
}
