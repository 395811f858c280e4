/*
 * Single-method contract for any object that can report its location.
 */
package com.cydevia.alm.projects.model;

import com.cydevia.subterra.base.location.ILocation;

public interface ILocatedObject {
    public ILocation getLocation();
}
