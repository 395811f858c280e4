package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.ILinkedOslcResourceStruct;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.net.URI;
import java.util.Map;

/**
 * Structure view of a link to an OSLC resource: "uri", "role" and "label". Whether a back link is
 * requested is not stored: it only concerns the save that adds the link.
 */
public class LinkedOslcResourceStruct extends Structure implements ILinkedOslcResourceStruct {

    /**
     * Kept only on this instance, outside the stored data, so a struct read again starts with
     * false.
     */
    private boolean createBackLink;

    public LinkedOslcResourceStruct(IPObject pobject, IStructType prototype, boolean readOnly, @SuppressWarnings("rawtypes") Map data) {
        super(pobject, prototype, readOnly, data);
    }

    @Override
    public URI getURI() {
        return (URI) getValue("uri");
    }

    @Override
    public IEnumOption getLinkRole() {
        return (IEnumOption) getValue("role");
    }

    @Override
    public String getLabel() {
        return (String) getValue("label");
    }

    @Override
    public boolean createBackLink() {
        return createBackLink;
    }

    @Override
    public void setCreateBackLink(boolean createBackLink) {
        this.createBackLink = createBackLink;
    }

    @Override
    public int compareTo(ILinkedOslcResourceStruct other) {
        // Missing labels sort as "", before every other label. Equal labels are ordered by the
        // URI's text, and a missing URI compares as "null".
        String label = getLabel() != null ? getLabel() : "";
        int result = label.compareTo(other.getLabel() != null ? other.getLabel() : "");
        return result != 0 ? result : String.valueOf(getURI()).compareTo(String.valueOf(other.getURI()));
    }
}
