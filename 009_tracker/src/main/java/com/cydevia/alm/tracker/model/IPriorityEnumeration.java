/*
 * Declares priority lookups that map a float estimate to the closest standard option, or wrap a
 * float id as an option, each in three forms.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;

public interface IPriorityEnumeration extends IEnumeration {

    IPriorityOpt getClosestStandardOpt(float estimate);

    /**
     * Java picks the IPObject overload when the argument's static type is IPObject, and this
     * Object one otherwise.
     */
    IPriorityOpt getClosestStandardOpt(float estimate, Object project);

    IPriorityOpt getClosestStandardOpt(float estimate, IPObject project);

    IPriorityOpt wrapOption(float id);

    IPriorityOpt wrapOption(float id, Object project);

    IPriorityOpt wrapOption(float id, IPObject project);
}
