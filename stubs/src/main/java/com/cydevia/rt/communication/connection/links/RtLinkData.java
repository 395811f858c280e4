// Stand-in for the real-time communication client's link record: one link between a work item and a
// place in an outside resource; its values are read by field name.
package com.cydevia.rt.communication.connection.links;

import com.cydevia.platform.persistence.model.IHasValues;

public class RtLinkData implements IHasValues {

    public String projectId;
    public String role;
    public String fileName;
    public String branch;
    public String location;
    public String message;
    public String element;
    public String repositoryId;
    public String parserId;
    public String elementPosition;
    public String elementPositionLabel;
    public String linkPosition;
    public String linkPositionLabel;
    public String category;
    public String objectRevision;
    public boolean usePositionAsUrlParameter;

    @Override
    public Object getValue(String key) {
        try {
            return getClass().getField(key).get(this);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    @Override
    public void setValue(String key, Object value) {
        try {
            getClass().getField(key).set(this, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No link field " + key, e);
        }
    }
}
