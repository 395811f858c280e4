/*
 * A yes-or-no test on a persisted object, plus an XML export hook.
 */
package com.cydevia.alm.tracker.internal.autoassignment_old;

import com.cydevia.platform.persistence.model.IPObject;

import org.w3c.dom.Element;

public interface ICondition {

    public boolean check(IPObject object);
    
    public void export2XML(Element element);
}
