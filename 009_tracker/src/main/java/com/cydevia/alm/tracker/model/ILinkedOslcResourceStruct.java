package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IStructure;

import java.net.URI;

/**
 * A link from a work item to an OSLC resource of another server; links sort by label, then by URI.
 */
public interface ILinkedOslcResourceStruct extends IStructure, Comparable<ILinkedOslcResourceStruct> {

    URI getURI();

    IEnumOption getLinkRole();

    /**
     * The label is the first sort key of compareTo; the URI only breaks ties between equal labels.
     */
    String getLabel();

    /**
     * @return whether the other server is asked, after the commit, to link back.
     */
    boolean createBackLink();

    /**
     * This matters only at commit time, so it must be set before the commit for the back link to
     * be requested.
     */
    void setCreateBackLink(boolean createBackLink);
}
