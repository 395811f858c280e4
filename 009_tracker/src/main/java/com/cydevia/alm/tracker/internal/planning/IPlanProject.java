/*
 * Declares a project reference exposing only a name and id.
 */
package com.cydevia.alm.tracker.internal.planning;

public interface IPlanProject {

    public String getName();

    public String getId();

}
