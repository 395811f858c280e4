/*
 * Unique object tied to a group entity, exposed under the key "groupEntity".
 */
package com.cydevia.alm.projects.model;

public interface IGroupUniqueObject extends IUniqueObject {

    public static final String KEY_GROUP_ENTITY = "groupEntity";
    
    public IGroupEntity getGroupEntity();
}
