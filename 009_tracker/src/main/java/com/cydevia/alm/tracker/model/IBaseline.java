package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.alm.projects.model.IUser;

/**
 * A named snapshot of the project database, identified by its base revision.
 */
public interface IBaseline extends IUniqueObject {
    
    String PROTO = "Baseline";
    
    String KEY_NAME = "name";

    String KEY_DESCRIPTION = "description";
    
    String KEY_AUTHOR = "author";
    
    /**
     * Holds an integer revision as a String; parse it before comparing numerically.
     */
    String KEY_BASE_REVISION = "baseRevision";

    /**
     * Returns baseline name
     * @return name
     */
    String getName();
    
    /**
     * Returns baseline description
     * @return description
     */
    String getDescription();
    
    /**
     * Returns baseline author who created it
     * @return
     */
    IUser getAuthor();

    /**
     * Returns baseline base revision which represents the version
     * of project database snapshot (as int as String)
     * @return
     */
    String getBaseRevision();
}
