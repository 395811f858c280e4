/*
 * Persistent object that also reports a location, stored under the key "location".
 */
package com.cydevia.alm.projects.model;

import com.cydevia.platform.persistence.model.IPObject;

public interface IGroupEntity extends IPObject, ILocatedObject{

    public static final String KEY_LOCATION = "location";
}
