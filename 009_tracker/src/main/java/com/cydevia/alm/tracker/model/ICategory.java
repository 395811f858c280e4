/*
 * Category object with an editable name and Text description, plus a lookup of the work items that
 * belong to it.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.model.IPObjectList;

public interface ICategory extends IUniqueObject {

    String PROTO = "Category";

    String KEY_NAME = "name";

    String KEY_DESCRIPTION = "description";

    String getName();

    void setName(String name);

    Text getDescription();

    void setDescription(Text description);

    /**
     * The returned list is a raw type, so callers cast its elements themselves.
     */
    IPObjectList getWorkItemsFromCategory();

}
