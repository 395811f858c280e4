/*
 * An attachment whose container is a test run. It hands the container key "testRun" to
 * AttachmentBase and reads the owning run back from the value stored under that same key. The four
 * constructors only forward their arguments to the base class.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITestRunAttachment;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class TestRunAttachment extends AttachmentBase implements ITestRunAttachment {

    public TestRunAttachment(IDataService dataSvc, IDataObject dao) {
        super(dataSvc, dao);
    }

    public TestRunAttachment(IDataService dataSvc, IPrototype prototype) {
        super(dataSvc, prototype);
    }

    public TestRunAttachment(IDataService dataSvc, SubterraURI uri, IDataObject dao) {
        super(dataSvc, uri, dao);
    }

    public TestRunAttachment(IDataService dataSvc, SubterraURI uri) {
        super(dataSvc, uri);
    }

    @Override
    protected String getContainerKey() {
        // Must match the key read in getTestRun, or the run returned there would not be the
        // container.
        return "testRun"; //$NON-NLS-1$
    }

    @Override
    public ITestRun getTestRun() {
        return (ITestRun) getValue("testRun"); //$NON-NLS-1$
    }
}
