// Stand-in for the host's list of persistent objects.
package com.cydevia.platform.persistence.model;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.spi.PObjectList;

import java.util.Collections;
import java.util.List;
import com.cydevia.subterra.base.SubterraURI;

public interface IPObjectList<T extends IPObject> extends List<T> {

    IPObjectList EMPTY_POBJECTLIST = new PObjectList(null, Collections.emptyList());

    IDataService getDataService();

    /** The URIs of the objects, in list order. */
    List<SubterraURI> getUrisList();

    /** Reads the values of all objects now. */
    void resolveAll();
}
