/*
 * Conditions all carry an id. A simple one adds one argument, a compound one nests subconditions,
 * and and, or and not are named as constants.
 */
package com.cydevia.alm.tracker.importer.docanalysis.configuration;

import java.util.List;

public interface ICondition {

    interface ICompoundCondition extends ICondition {
        
        String AND = "and";
        String OR = "or";
        String NOT = "not";
        
        List<ICondition> getSubconditions();
    }

    interface ISimpleCondition extends ICondition {
        Object getArgument();
    }

    String getId();
}
