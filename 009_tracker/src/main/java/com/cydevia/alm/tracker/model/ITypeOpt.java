package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.IEnumOption;

/**
 * Enum WorkItem type.
 * Do not implement!
 */
public interface ITypeOpt extends IEnumOption {

    /**
     * Property key marking the type as a template work item type.
     */
    String PROPERTY_KEY_TEMPLATE_WORKITEM = "templateWorkItem";

    /**
     * Property key marking the type as requiring a signature for test case execution.
     */
    String PROPERTY_KEY_REQUIRES_SIGNATURE_TCE = "requiresSignatureForTestCaseExecution";

}
