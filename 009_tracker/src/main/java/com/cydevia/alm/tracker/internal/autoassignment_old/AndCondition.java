/*
 * Combines several conditions into a conjunction: an object passes only when each contained
 * condition accepts it. The parser in this package builds one of these per rule from the rule's
 * field conditions.
 */
package com.cydevia.alm.tracker.internal.autoassignment_old;

import com.cydevia.platform.persistence.model.IPObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Element;

public class AndCondition  implements ICondition {

    private Collection conditions = new ArrayList();
    
    public AndCondition( Collection conditions ) {
  
        this.conditions = conditions;
    }
        
    public Collection getConditions() {
        
        return conditions;
    }

    /**
     * Stops at the first condition that rejects the object. An empty collection returns true, so a
     * condition element with no field children accepts every object.
     */
    public boolean check(IPObject object) {
        
        Iterator iter = conditions.iterator();
        
        while ( iter.hasNext() ) {
            
            ICondition condition = (ICondition)iter.next();
            
            if ( ! condition.check(object)) {
                
                return false;
            }
        }
        
        return true;
    }

    public void export2XML( Element element ) {
    }
}
