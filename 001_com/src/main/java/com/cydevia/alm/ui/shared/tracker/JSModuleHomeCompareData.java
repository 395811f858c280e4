/*
 * Serializable set of public fields describing two module revisions, both as JSRevision objects
 * and as number strings, plus project, location and an error message.
 */
package com.cydevia.alm.ui.shared.tracker;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.JSRevision;

/**
 * Data for comparing two revisions of a module.
 */
public class JSModuleHomeCompareData implements IsSerializable {
    public String moduleRevision;
    public String projectId;
    public String moduleLocation;
    public JSRevision oldRevision;
    public JSRevision newRevision;
    public String oldRevisionNumber;
    public String newRevisionNumber;
    public String errorMessage;
}
