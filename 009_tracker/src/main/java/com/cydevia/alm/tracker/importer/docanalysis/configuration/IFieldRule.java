/*
 * Says how one workitem field is filled, optionally under a condition.
 */
package com.cydevia.alm.tracker.importer.docanalysis.configuration;

public interface IFieldRule {

    String getField();

    Object getValue();

    String getExtractorId();

    Object getExtractorArgument();

    ICondition getCondition();

}
