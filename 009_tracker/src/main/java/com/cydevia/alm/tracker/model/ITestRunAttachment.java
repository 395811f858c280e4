package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.model.IPObject;

/**
 * An attachment of a Test Run
 */
public interface ITestRunAttachment extends IAttachmentBase, IPObject {

    /**
     * Prototype name of the persisted test run attachment.
     */
    String PROTO = "TestRunAttachment";
    /**
     * Field linking the attachment to the test run that owns it.
     */
    String KEY_TESTRUN = "testRun";
    
    /**
     * @return TestRun the attachment belongs to.
     */
    ITestRun getTestRun();

}
