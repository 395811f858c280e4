/*
 * Declares a resource with name and id, two user-kind flags and a virtual id.
 */
package com.cydevia.alm.tracker.internal.planning;

public interface IResource {

    public String getName();

    public String getId();

    public boolean isFakeProjectUser();
    
    public boolean isVirtualUser();

    public String getVirtualId();

}
