package com.cydevia.alm.ws.services;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.IParametersLibrary;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.TestStepsUtils;
import com.cydevia.alm.tracker.internal.testing.ITestManagementInternalService;
import com.cydevia.alm.tracker.internal.testing.TestCaseResultData;
import com.cydevia.alm.tracker.model.ITestCase;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITestRunAttachment;
import com.cydevia.alm.tracker.model.ITestStep;
import com.cydevia.alm.tracker.model.ITestStepKeyOpt;
import com.cydevia.alm.tracker.model.ITestStepResult;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.parameters.IParameterStruct;
import com.cydevia.alm.tracker.model.parameters.IParametersManager;
import com.cydevia.alm.ws.encoding.CompositeKeyHandler;
import com.cydevia.alm.ws.encoding.TestsConfigurationWrapper;
import com.cydevia.alm.ws.encoding.customfields.CustomFieldType;
import com.cydevia.alm.ws.encoding.parameters.ParametersLibraryWrapper;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.io.ByteArrayInputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Web service facade over the test management, data and tracker services; each public method
 * resolves objects by URI or id, mutates them and calls save() itself to persist.
 */
public class TestManagementWebService {

    private ITestManagementInternalService testManagementService;
    private IDataService dataService;
    private ITrackerService trackerService;
    private ICustomFieldsService customFieldsService;

    public TestManagementWebService() {
        // Injection must run first: the @Inject setters below fill testManagementService,
        // dataService and trackerService, which every method relies on. The custom fields service
        // is not injected and is looked up from the platform instead.
        GuicePlatform.getGlobalInjector().injectMembers(this);
        customFieldsService = PlatformContext.getPlatform().lookupService(ICustomFieldsService.class);
    }

    /**
     * Return a list of ITestRun objects matching a Cydevia Query Language
     * query string. Results can be sorted using the optional sort parameter.
     * 
     * @param query
     *            the search query string in Cydevia Query Language
     * @param sort
     *            optional string to order the results. This can be an order by
     *            clause that contains a comma separated list of fields that are
     *            described in a human-readable form (e.g. title) or a list of
     *            custom fields that start with a forward slash (/). Custom
     *            fields are store specific.
     * 
     * @return a list of ITestRun objects where each item represents a test run
     *         instance matching the query
     */
    public ITestRun[] searchTestRuns(String query, String sort) {
        // A limit of -1 is passed on to the underlying search as the unlimited case;
        // searchTestRunTemplates uses the same convention.
        return searchTestRunsLimited(query, sort, -1);
    }

    /**
     * Return a list of ITestRun objects matching a Cydevia Query Language
     * query string. Results can be sorted using the optional sort parameter.
     * 
     * @param query
     *            the search query string in Cydevia Query Language
     * @param sort
     *            optional string to order the results. This can be an order by
     *            clause that contains a comma separated list of fields that are
     *            described in a human-readable form (e.g. title) or a list of
     *            custom fields that start with a forward slash (/). Custom
     *            fields are store specific.
     * 
     * @return a list of ITestRun objects where each item represents a test run
     *         instance matching the query
     */
    public ITestRun[] searchTestRunsWithFields(String query, String sort, String[] fields) {
        // The requested fields are registered with CompositeKeyHandler before the search runs, so
        // the returned test runs are encoded with only those fields; the same order applies in
        // every WithFields variant.
        CompositeKeyHandler.initialize(fields);
        return searchTestRuns(query, sort);
    }

    /**
     * Return a list of ITestRun objects matching a Cydevia Query Language
     * query string. Results can be sorted using the optional sort parameter.
     * 
     * @param query
     *            the search query string in Cydevia Query Language
     * @param sort
     *            optional string to order the results. This can be an order by
     *            clause that contains a comma separated list of fields that are
     *            described in a human-readable form (e.g. title) or a list of
     *            custom fields that start with a forward slash (/). Custom
     *            fields are store specific.
     * @param resultsLimit
     *            maximum number of results
     * 
     * @return a list of ITestRun objects where each item represents a test run
     *         instance matching the query
     */
    public ITestRun[] searchTestRunsWithFieldsLimited(String query, String sort, String[] fields, int resultsLimit) {
        CompositeKeyHandler.initialize(fields);
        return searchTestRunsLimited(query, sort, resultsLimit);
    }

    public ITestRun[] searchTestRunsLimited(String query, String sort, int resultsLimit) {
        // Converting to a fresh array keeps the web service return type a plain ITestRun[]; an
        // empty result becomes an empty array, not null.
        return testManagementService.searchTestRuns(query, sort, resultsLimit).toArray(new ITestRun[0]);
    }

    /**
     * Returns a list of test run templates. Test run templates are of type
     * ITestRun. Templates contain predefined custom fields and serve as a
     * starting point when creating a new test run. Furthermore, they are used
     * to pre-populate new test runs with test records which can be executed by
     * a user. Templates are not intended to be used for reporting.
     * 
     * @param query
     *            the search query string in Cydevia Query Language
     * @param sort
     *            optional string to order the results. This can be an order by
     *            clause that contains a comma separated list of fields that are
     *            described in a human-readable form (e.g. title) or a list of
     *            custom fields that start with a forward slash (/). Custom
     *            fields are store specific.
     * @return array of ITestRun objects representing the test run templates
     *         available in the database
     */
    public ITestRun[] searchTestRunTemplates(String query, String sort) {
        return searchTestRunTemplatesLimited(query, sort, -1);
    }

    /**
     * Returns a list of test run templates. Test run templates are of type
     * ITestRun. Templates contain predefined custom fields and serve as a
     * starting point when creating a new test run. Furthermore, they are used
     * to pre-populate new test runs with test records which can be executed by
     * a user. Templates are not intended to be used for reporting.
     * 
     * @param query
     *            the search query string in Cydevia Query Language
     * @param sort
     *            optional string to order the results. This can be an order by
     *            clause that contains a comma separated list of fields that are
     *            described in a human-readable form (e.g. title) or a list of
     *            custom fields that start with a forward slash (/). Custom
     *            fields are store specific.
     * @return array of ITestRun objects representing the test run templates
     *         available in the database
     */
    public ITestRun[] searchTestRunTemplatesWithFields(String query, String sort, String[] fields) {
        CompositeKeyHandler.initialize(fields);
        return searchTestRunTemplates(query, sort);
    }

    /**
     * Returns a list of test run templates. Test run templates are of type
     * ITestRun. Templates contain predefined custom fields and serve as a
     * starting point when creating a new test run. Furthermore, they are used
     * to pre-populate new test runs with test records which can be executed by
     * a user. Templates are not intended to be used for reporting.
     * 
     * @param query
     *            the search query string in Cydevia Query Language
     * @param sort
     *            optional string to order the results. This can be an order by
     *            clause that contains a comma separated list of fields that are
     *            described in a human-readable form (e.g. title) or a list of
     *            custom fields that start with a forward slash (/). Custom
     *            fields are store specific.
     * @param resultsLimit
     *            maximum number of results
     * @return array of ITestRun objects representing the test run templates
     *         available in the database
     */
    public ITestRun[] searchTestRunTemplatesWithFieldsLimited(String query, String sort, String[] fields, int resultsLimit) {
        CompositeKeyHandler.initialize(fields);
        return searchTestRunTemplatesLimited(query, sort, resultsLimit);
    }

    public ITestRun[] searchTestRunTemplatesLimited(String query, String sort, int resultsLimit) {
        return testManagementService.searchTestRunTemplates(query, sort, resultsLimit).toArray(new ITestRun[0]);
    }

    /**
     * Returns the test run with a given unique ID
     * 
     * @param project
     *            the project id this test run belongs to or null if object is
     *            global
     * @param id
     *            the unique identifier of the object
     * @return the test run with the specified unique ID
     */
    public ITestRun getTestRunById(String project, String id) {
        return testManagementService.getTestRun(project, id);
    }

    /**
     * Returns the test run with a given URI
     * 
     * @param uri
     *            the uri of the test run to retrieve
     * @return the test run with the specified URI
     */
    public ITestRun getTestRunByUri(SubterraURI uri) {
        // The cast assumes the URI points to a test run; any other object type fails with
        // ClassCastException. Most attachment, wiki and project-span methods go through this
        // lookup.
        return (ITestRun) dataService.getInstance(uri);
    }

    /**
     * Creates a new test run with a given id based on a template test run. The
     * template must be valid otherwise an exception is thrown.
     * 
     * @param project
     *            the project id of the test run
     * @param id
     *            the unique identifier of the test run
     * @param template
     *            the unique identifier of the template from which to base the
     *            test run on
     * @return the URI of the newly created test run
     */
    public SubterraURI createTestRun(String project, String id, String template) {
        // Without the boolean argument, unlike createTestRunWithTitle; the run is only persisted
        // by the save() that follows.
        ITestRun testRun = testManagementService.createTestRun(project, id, template);
        testRun.save();
        return testRun.getUri();
    }

    /**
     * Create a new test run with given id and title based on a template test
     * run. The template must be valid otherwise an exception is thrown.
     * 
     * @param project
     *            the project id of the test run
     * @param id
     *            the unique identifier of the test run
     * @param title
     *            the title of the test run
     * @param template
     *            the unique identifier of the template from which to base the
     *            test run on
     * @return the URI of the newly created test run
     */
    public SubterraURI createTestRunWithTitle(String project, String id, String title, String template) {
        // An explicit title replaces whatever the template would supply. A null title leaves the
        // template's value as it is, while an empty string clears the title by storing null.
        ITestRun testRun = testManagementService.createTestRun(project, id, template, false);
        if (title != null) {
            testRun.setTitle(title.isEmpty() ? null : title);
        }
        testRun.save();
        return testRun.getUri();
    }

    /**
     * Persists changes made to a test run object.
     * 
     * @param content
     *            the test run to update
     * @throws RemoteException
     */
    public void updateTestRun(ITestRun content) throws RemoteException {
        // Only already persisted runs may be saved here; a new, unsaved object is rejected so this
        // call can never create a run.
        if (!content.isPersisted()) {
            throw new RemoteException("Cannot update non-existing test run.");
        }
        content.save();
    }

    /**
     * Return test run description as a wiki content.
     * 
     * @param testRunUri
     *            the uri of the test run to retrieve wiki content
     * @return wiki content of test run
     */
    public Text getWikiContentForTestRun(SubterraURI testRunUri) {
        ITestRun testRun = getTestRunByUri(testRunUri);
        return testRun.getWikiContent();
    }

    /**
     * Set wiki content for test run.
     * 
     * @param testRunUri
     *            the uri of the test run to set wiki content
     */
    public void updateWikiContentForTestRun(SubterraURI testRunUri, Text content) {
        ITestRun testRun = getTestRunByUri(testRunUri);
        // The wiki content is set on the object, but no save() is called in this method.
        testRun.setWikiContent(content);
    }

    /**
     * Add a new attachment to a test run.
     * 
     * @param testRunUri
     *            the uri of the test run the attachment is to be added to
     * @param fileName
     *            name of the new attachment file
     * @param title
     *            a short description of the new attachment
     * @param data
     *            binary stream of attachment data
     */
    public void addAttachmentToTestRun(SubterraURI testRunUri, String fileName, String title, byte[] data) {
        ITestRun testRun = getTestRunByUri(testRunUri);
        // The attachment and then its owning test run are both saved, so the new attachment is
        // stored together with the run's updated state.
        ITestRunAttachment attachment = testRun.createAttachment(fileName, title, new ByteArrayInputStream(data));
        attachment.save();
        testRun.save();
    }

    /**
     * Get test run attachments
     * 
     * @param testRunUri
     *            the uri of the test run
     * @return list of test run attachments
     */
    public ITestRunAttachment[] getTestRunAttachments(SubterraURI testRunUri) {
        ITestRun testRun = getTestRunByUri(testRunUri);
        List<ITestRunAttachment> attachments = testRun.getAttachments();
        return attachments.toArray(new ITestRunAttachment[0]);
    }

    /**
     * Get attachment meta data.
     * 
     * @param testRunUri
     *            the uri of the test run holding the attachment
     * @param filename
     *            attachment file name
     * @return attachment meta data
     */
    public ITestRunAttachment getTestRunAttachment(SubterraURI testRunUri, String filename) {
        ITestRun testRun = getTestRunByUri(testRunUri);
        return testRun.getAttachment(filename);
    }

    /**
     * Update test run attachment.
     * 
     * @param testRunUri
     *            the uri of the test run
     * @param fileName
     *            attachment file name
     * @param title
     *            attachment title (null to leave the current value)
     * @param data
     *            if non-null, new data of the attachment
     */
    public void updateTestRunAttachment(SubterraURI testRunUri, String fileName, String title, byte[] data) {
        ITestRun testRun = getTestRunByUri(testRunUri);
        ITestRunAttachment attachment = testRun.getAttachment(fileName);
        // Null means "keep the current value" for both title and data, so a caller can change just
        // one of them.
        if (title != null) {
            attachment.setValue("title", title);
        }
        if (data != null) {
            attachment.setDataStream(new ByteArrayInputStream(data));
        }
        attachment.save();
    }

    /**
     * Delete test run attachment.
     * 
     * @param testRunUri
     *            the uri of the test run holding the attachment
     * @param fileName
     *            attachment file name
     */
    public void deleteTestRunAttachment(SubterraURI testRunUri, String fileName) {
        ITestRun testRun = getTestRunByUri(testRunUri);
        ITestRunAttachment attachment = testRun.getAttachment(fileName);
        // Deletion goes through the data service directly, and the test run is not saved
        // afterwards.
        dataService.delete(attachment);
    }

    /**
     * Returns a list of ITestRecord objects matching a Cydevia Query Language
     * query string. The receiving variables can be sorted by a comma separated
     * list of field names e.g. 'field1 asc, field2 desc'
     * 
     * @param query
     *            search query in Cydevia Query Language
     * @param sort
     *            optionally sort the results
     * @param limit
     *            maximum number of results
     * @return a list of ITestRecord objects that match the query search
     */
    public ITestRecord[] searchTestRecords(String query, String sort, int limit) {
        return testManagementService.searchTestRecords(query, sort, limit).toArray(new ITestRecord[0]);
    }

    /**
     * Class that encapsulates parameters needed for a test execution.
     */
    private class TestExecutionParameters {

        /**
         * Holder that resolves the URIs passed to addTestRecord and updateTestRecord into model
         * objects. Only the test run URI is required; a null test case, user or defect URI leaves
         * that field null, which later clears the matching record value.
         */
        private ITestRun testRun;
        private IWorkItem testCase;
        private IWorkItem defect;
        private IUser executedBy;

        public TestExecutionParameters(SubterraURI testRunUri, SubterraURI executedByUri, SubterraURI testCaseUri, SubterraURI defectUri) {
            testRun = (ITestRun) dataService.getInstance(testRunUri);

            if (testCaseUri != null) {
                testCase = (IWorkItem) dataService.getInstance(testCaseUri);
            }
            if (executedByUri != null) {
                executedBy = (IUser) dataService.getInstance(executedByUri);
            }
            if (defectUri != null) {
                defect = (IWorkItem) dataService.getInstance(defectUri);
            }
        }

        public ITestRun getTestRun() {
            return testRun;
        }

        public IWorkItem getTestCase() {
            return testCase;
        }

        public IWorkItem getDefect() {
            return defect;
        }

        public IUser getExecutedBy() {
            return executedBy;
        }
    }

    /**
     * Adds a new test record to a test run.
     * 
     * @param testRunUri
     *            the uri of the test run
     * @param testRecord
     *            the new test record
     */
    public void addTestRecordToTestRun(SubterraURI testRunUri, ITestRecord testRecord) {
        ITestRun testRun = (ITestRun) dataService.getInstance(testRunUri);
        // addRecord appends an empty record; all its values are then copied from the incoming
        // record, with newTestRecord = true so that the test parameters are copied too.
        ITestRecord newRecord = testRun.addRecord();
        updateTestRecord(newRecord, testRecord, true);

        // Commit transaction
        testRun.save();
    }

    /**
     * Updates the test record at a given index in the list of test records.
     * If provided testRecord is null, the testRecord at requested index is
     * deleted.
     * 
     * @param testRunUri
     *            the uri of the test run
     * @param index
     *            the index of the test record to be updated
     * @param testRecord
     *            either a new test record or null if testRecord should be
     *            deleted
     * @throws RemoteException
     */
    public void updateTestRecordAtIndex(SubterraURI testRunUri, int index, ITestRecord testRecord) throws RemoteException {
        ITestRun testRun = (ITestRun) dataService.getInstance(testRunUri);
        // getAllRecords is used here, while the attachment helpers use getRecords. An index is
        // only valid within the list it was checked against.
        List<ITestRecord> records = testRun.getAllRecords();
        // Only the upper bound is checked; a negative index reaches List.get/remove and fails with
        // IndexOutOfBoundsException instead of a RemoteException.
        checkValidRecordIndex(index, records);

        if (testRecord != null) {
            ITestRecord record = records.get(index);
            updateTestRecord(record, testRecord, false);
        } else {
            // A null record means delete: the record is removed from the run's record list and
            // persisted by the save() below.
            records.remove(index);
        }

        // Commit transaction
        testRun.save();
    }

    /**
     * Adds attachment to a bundle test record
     * 
     * @param testRunUri
     *            the uri of the test run
     * @param index
     *            index of the test record in the test run
     * @param fileName
     *            name of the new attachment file
     * @param title
     *            a short description of the new attachment
     * @param data
     *            binary stream of attachment data
     * @throws RemoteException
     */
    public void addAttachmentToTestRecord(SubterraURI testRunUri, int index, String fileName, String title, byte[] data) throws RemoteException {
        ITestRun testRun = getTestRunByUri(testRunUri);
        ITestRecord record = getRecordWithIndexCheck(testRun, index);
        record.createAttachment(fileName, title, new ByteArrayInputStream(data));
        testRun.save();
    }

    /**
     * Deletes attachment from bundle test record
     * 
     * @param testRunUri
     *            the uri of the test run
     * @param index
     *            index of the test record in the test run
     * @param fileName
     *            name of the attachment file
     * @throws RemoteException
     */
    public void deleteAttachmentFromTestRecord(SubterraURI testRunUri, int index, String fileName) throws RemoteException {
        ITestRun testRun = getTestRunByUri(testRunUri);
        ITestRecord record = getRecordWithIndexCheck(testRun, index);
        record.deleteAttachment(fileName);
        testRun.save();
    }

    /**
     * Adds attachment to bundle test step
     * 
     * @param testRunUri
     *            the uri of the test run
     * @param index
     *            index of the test record in the test run
     * @param testStepIndex
     *            index of the test step in the record
     * @param fileName
     *            name of the new attachment file
     * @param title
     *            a short description of the new attachment
     * @param data
     *            binary stream of attachment data
     * @throws RemoteException
     */
    public void addAttachmentToTestStep(SubterraURI testRunUri, int index, int testStepIndex, String fileName, String title, byte[] data) throws RemoteException {
        ITestRun testRun = getTestRunByUri(testRunUri);
        ITestRecord record = getRecordWithIndexCheck(testRun, index);
        checkTestStepIndex(testStepIndex, record);

        // The step index has been checked against the record's step results, so the attachment
        // goes to an existing step result.
        record.createAttachmentForTestStepResult(testStepIndex, fileName, title, new ByteArrayInputStream(data));
        testRun.save();
    }

    /**
     * Deletes attachment from bundle test step
     * 
     * @param testRunUri
     *            the uri of the test run
     * @param index
     *            index of the test record in the test run
     * @param testStepIndex
     *            index of the test step in the record
     * @param fileName
     *            name of the attachment file
     * @throws RemoteException
     */
    public void deleteAttachmentFromTestStep(SubterraURI testRunUri, int index, int testStepIndex, String fileName) throws RemoteException {
        ITestRun testRun = getTestRunByUri(testRunUri);
        ITestRecord record = getRecordWithIndexCheck(testRun, index);
        checkTestStepIndex(testStepIndex, record);

        ITestStepResult result = record.getTestStepResults().get(testStepIndex);
        result.deleteAttachment(fileName);

        testRun.save();
    }

    /**
     * Copies the values of source onto target. Result, comment, defect, duration, execution date,
     * executor, test case and step results are always overwritten. Test parameters are only
     * replaced for a new record, because an existing record keeps the parameters it was executed
     * with.
     */
    private void updateTestRecord(ITestRecord target, ITestRecord source, boolean newTestRecord) {
        target.setResult(source.getResult());
        target.setComment(source.getComment());
        target.setDefect(source.getDefect());
        target.setDuration(source.getDuration());
        target.setExecuted(source.getExecuted());
        target.setExecutedBy(source.getExecutedBy());
        if (newTestRecord) {
            IParametersManager parametersManager = target.getTestParametersManager();

            // The existing parameters are cleared first so the copy does not merge with leftovers;
            // each source parameter is then set by name through the manager.
            target.getTestParameters().clear();
            for (IParameterStruct parameter : source.getTestParameters()) {
                parametersManager.setParameter(parameter.getName(), parameter.getValue());
            }
        }
        // Without a revision and a result, link the test case and clear the stored revision
        IWorkItem sourceTestCaseWithRevision = source.getTestCaseWithRevision();
        // A test case with no revision on a record with no result is linked without pinning a
        // revision, and any stored testCaseRevision is cleared. In every other case, including a
        // null test case, setTestCaseWithRevision is used.
        if (sourceTestCaseWithRevision != null && sourceTestCaseWithRevision.getRevision() == null && source.getResult() == null) {
            target.setTestCase(sourceTestCaseWithRevision);
            target.setValue("testCaseRevision", null);
        } else {
            target.setTestCaseWithRevision(sourceTestCaseWithRevision);
        }

        // Step results are rebuilt from scratch so the target ends up with exactly the source's
        // steps, in the same order; a step without a result is stored with a null result id.
        target.getTestStepResults().clear();
        for (ITestStepResult testStepResult : source.getTestStepResults()) {
            IEnumOption result = testStepResult.getResult();
            target.addTestStepResult(result != null ? result.getId() : null, testStepResult.getComment());
        }
    }

    /**
     * Adds a new test result to a test run where test case, defect and
     * execution user are separately supplied during the Web Service call.
     * 
     * @param testRunUri
     *            the uri of the test run to add the test record to
     * @param testCaseUri
     *            the uri of the test case that ran
     * @param testResultId
     *            an identifier that corresponds to the result of the test run
     * @param duration
     *            the overall duration of the test.
     * @param defectUri
     *            the uri of the issue/defect that is related to the test
     *            case (e.g. if the test case failed)
     * @throws RemoteException
     */
    public void addTestRecord(SubterraURI testRunUri, SubterraURI testCaseUri, String testResultId, Text testComment, SubterraURI executedByUri, Date executed, Float duration, SubterraURI defectUri) throws RemoteException {
        // A record added this way must name its test case; the other URIs may be null.
        if (testCaseUri == null) {
            throw new RemoteException("testCaseUri can not be null");
        }

        TestExecutionParameters parameters = new TestExecutionParameters(testRunUri, executedByUri, testCaseUri, defectUri);
        ITestRun testRun = parameters.getTestRun();

        // Add a new test record to the test run
        ITestRecord record = testRun.addRecord();
        updateTestRecordValues(record, testResultId, testComment, executed, duration, parameters, true);

        // Persist
        testRun.save();
    }

    /**
     * Shared by add and update. The test case is only set when updateTestCase is true, so updating
     * a record never re-links it to another test case. Every other field is overwritten, so null
     * arguments clear existing values.
     */
    private void updateTestRecordValues(ITestRecord record, String testResultId, Text testComment, Date executed, Float duration, TestExecutionParameters parameters, boolean updateTestCase) {
        if (updateTestCase) {
            record.setTestCaseWithRevision(parameters.getTestCase());
        }

        // Set the test result
        record.setResult(testResultId);

        // Set test comment
        record.setComment(testComment);

        // Set the user who executed the test
        record.setExecutedBy(parameters.getExecutedBy());

        // set the date at which the test entry was performed
        record.setExecuted(executed);

        // set the duration of the test; negative values are dropped
        record.setDuration(duration == null || duration < 0 ? null : duration);

        // set the test defect issue
        record.setDefect(parameters.getDefect());
    }

    /**
     * Updates an existing test result in a test run where defect and
     * execution user are separately supplied during the Web Service call.
     * 
     * @param testRunUri
     *            the uri of the test run to update the test record
     * @param index
     *            the index of the test record to update
     * @param testResultId
     *            an identifier that corresponds to the result of the test run
     * @param testComment
     *            a comment to record in the test run
     * @param executedByUri
     *            the uri of the user that executed the test run
     * @param executed
     *            the date the test was executed
     * @param duration
     *            the overall duration of the test
     * @param defectUri
     *            the uri of the issue/defect that is related to the test case
     *            (e.g. if the test case failed)
     * @throws RemoteException
     */
    public void updateTestRecord(SubterraURI testRunUri, int index, String testResultId, Text testComment, SubterraURI executedByUri, Date executed, Float duration, SubterraURI defectUri) throws RemoteException {
        TestExecutionParameters parameters = new TestExecutionParameters(testRunUri, executedByUri, null, defectUri);
        ITestRun testRun = parameters.getTestRun();

        // As elsewhere, only the upper bound is checked; this one reads getRecordsCount and
        // getRecords rather than getAllRecords.
        if (index >= testRun.getRecordsCount()) {
            throw new RemoteException("Cannot update non-existing test record.");
        }

        ITestRecord record = testRun.getRecords().get(index);
        updateTestRecordValues(record, testResultId, testComment, executed, duration, parameters, false);

        // Persist
        testRun.save();
    }

    /**
     * Create a summary defect in a test run.
     * 
     * @param testRunUri
     *            the uri of the test run
     * @param defectTemplateUri
     *            defect template uri
     * @return created summary defect
     */
    public SubterraURI createSummaryDefect(SubterraURI testRunUri, SubterraURI defectTemplateUri) {
        IWorkItem defectTemplate = null;
        // A null template URI is passed on as a null template rather than rejected.
        if (defectTemplateUri != null) {
            defectTemplate = (IWorkItem) dataService.getInstance(defectTemplateUri);
        }
        ITestRun testRun = (ITestRun) dataService.getInstance(testRunUri);
        return testRun.createSummaryDefect(defectTemplate).getUri();
    }

    /**
     * Update a summary defect in a test run
     * 
     * @param testRunUri
     *            the uri of the test run
     * @param source
     *            the source passed on to the summary defect update
     * @param totalFailures
     *            total number of failures
     * @param totalErrors
     *            total number of errors
     * @param totalTests
     *            total number of tests
     * @param defectTemplateUri
     *            defect template uri
     * @return updated summary defect
     */
    public SubterraURI updateSummaryDefect(SubterraURI testRunUri, String source, int totalFailures, int totalErrors, int totalTests, SubterraURI defectTemplateUri) {
        IWorkItem defectTemplate = null;
        if (defectTemplateUri != null) {
            defectTemplate = (IWorkItem) dataService.getInstance(defectTemplateUri);
        }
        ITestRun testRun = (ITestRun) dataService.getInstance(testRunUri);
        // The failure, error and test counts are passed on unchanged; no range check is made here.
        return testRun.updateSummaryDefect(source, totalFailures, totalErrors, totalTests, defectTemplate).getUri();
    }

    /**
     * @param projectId
     *            the project id
     * @return testRun configuration
     */
    public TestsConfigurationWrapper getTestsConfiguration(String projectId) {
        return new TestsConfigurationWrapper(testManagementService.getConfiguration(projectId));
    }

    /**
     * @param uri
     *            the work item Uri
     * @return ITestSteps object from a WorkItem
     */
    public ITestSteps getTestSteps(SubterraURI uri) {
        IWorkItem wi = trackerService.getWorkItem(uri);
        ITestSteps steps = TestStepsUtils.getTestStepsFromCF(wi);
        // When the work item has no test steps yet, an empty set is created using the project's
        // column keys and saved. The method still returns the original lookup result, which is
        // null in that case, so the caller only sees the steps on a later call.
        if (null == steps) {
            List<String> keys = getTestStepsKeys(wi.getProjectId());
            ITestSteps createdSteps = TestStepsUtils.createTestSteps(wi, keys, new ArrayList<Object>());
            testManagementService.setTestSteps(wi, createdSteps);
            wi.save();
        }
        return steps;
    }

    /**
     * The ids keep the order of the enumeration options; getTestSteps and setTestSteps both pass
     * this order to createTestSteps.
     */
    private List<String> getTestStepsKeys(String projectId) {
        IEnumOption[] keyOpts = getTestStepsConfiguration(projectId);
        String[] keys = new String[keyOpts.length];
        for (int i = 0; i < keyOpts.length; i++) {
            keys[i] = keyOpts[i].getId();
        }
        return Arrays.asList(keys);
    }

    /**
     * @param workItemURI
     *            the work Item URI
     * @param testSteps
     *            an array of ITestStep objects
     */
    public void setTestSteps(SubterraURI workItemURI, ITestStep[] testSteps) throws RemoteException {

        IWorkItem wi = trackerService.getWorkItem(workItemURI);
        List<Object> steps = new ArrayList<>();
        // The test steps custom field has to be configured on the work item type before any steps
        // can be written.
        if (null == TestStepsUtils.getTestStepsCustomField(wi)) {
            throw new RemoteException("Setting TestSteps failed! Please enable testSteps in the project administration");
        }
        if (testSteps != null) {
            for (ITestStep step : testSteps) {
                // Each step is wrapped as a one-entry map under "values", the shape
                // createTestSteps takes. A null array results in an empty step list, which clears
                // the steps.
                steps.add(Collections.singletonMap("values", (Object) step.getValues()));
            }
        }
        List<String> keys = getTestStepsKeys(wi.getProjectId());
        // Without configured step columns the steps cannot be built, so the call fails rather than
        // storing steps with no keys.
        if (null == keys || keys.isEmpty()) {
            throw new RemoteException("Setting TestSteps failed! Please set columns in the project administration");
        } else {
            ITestSteps createdSteps = TestStepsUtils.createTestSteps(wi, keys, steps);
            testManagementService.setTestSteps(wi, createdSteps);
            wi.save();
        }
    }

    /**
     * @param projectId
     *            the project id
     * @return test step columns from Project
     */
    public IEnumOption[] getTestStepsConfiguration(String projectId) {
        IProject project = trackerService.getProjectsService().getProject(projectId);
        List<IEnumOption> config = getTestStepConfig(project.getContextId());
        return config.toArray(new IEnumOption[config.size()]);
    }

    // get test step columns from the given context
    private List<IEnumOption> getTestStepConfig(IContextId contextId) {
        List<IEnumOption> keys = new ArrayList<>();
        // Test step columns come from the "testing/test-step-keys" enumeration for the given
        // context; every option is expected to be an ITestStepKeyOpt, otherwise the cast fails.
        IEnumType enumId = TypeFactory.getInstance().getEnumType("testing/test-step-keys");
        IEnumeration enumeration = dataService.getEnumerationForEnumId(enumId, contextId);
        for (Object option : enumeration.getAllOptions()) {
            ITestStepKeyOpt key = (ITestStepKeyOpt) option;
            keys.add(key);
        }
        return keys;
    }

    /**
     * @param uri
     *            of testrun
     * @param projectId
     *            of project to add
     */
    @SuppressWarnings("null")
    public void addProjectToProjectSpan(@SuppressWarnings("restriction") @NotNull SubterraURI uri, @NotNull String projectId) {
        ITestRun testRun = getTestRunByUri(uri);
        IProject project = trackerService.getProjectsService().getProject(projectId);
        // The project is added to the run's project span and the run is saved; adding or removing
        // a project that is already in, or already out of, the span is left to the span
        // collection.
        testRun.getProjectSpan().add(project);
        testRun.save();
    }

    /**
     * @param uri
     *            of testrun
     * @param projectId
     *            of project to remove
     */
    @SuppressWarnings("null")
    public void removeProjectFromProjectSpan(@SuppressWarnings("restriction") @NotNull SubterraURI uri, @NotNull String projectId) {
        ITestRun testRun = getTestRunByUri(uri);
        IProject project = trackerService.getProjectsService().getProject(projectId);
        testRun.getProjectSpan().remove(project);
        testRun.save();
    }

    /**
     * Executes the given test records in the test run.
     * 
     * @param testRunUri
     *            the uri of the test run to execute
     * @param testRecords
     *            the test records with the test case results
     */
    @SuppressWarnings("null")
    public void executeTest(@SuppressWarnings("restriction") @NotNull SubterraURI testRunUri, @NotNull ITestRecord[] testRecords) {
        ITestRun testRun = getTestRunByUri(testRunUri);
        for (ITestRecord testRecord : testRecords) {
            // Attachments are not transferred: the result data is built with empty attachment
            // lists, both for the record and for each step.
            TestCaseResultData testCaseResultData = new TestCaseResultData(getResultIdFromEnumOption(testRecord.getResult()), testRecord.getComment(), Collections.EMPTY_LIST);
            for (ITestStepResult testStepResult : testRecord.getTestStepResults()) {
                testCaseResultData.addTestStepResultData(getResultIdFromEnumOption(testStepResult.getResult()), testStepResult.getComment(), Collections.EMPTY_LIST);
            }
            // A negative iteration is clamped to 0, so -1 becomes 0 and 2 stays 2.
            int iteration = testRecord.getIteration() >= 0 ? testRecord.getIteration() : 0;
            // Every record is executed against the run's current data revision, and the run is
            // saved once after all of them, not once per record.
            testManagementService.executeTestCase(testRun, testRun.getDataRevision(), testRecord.getExecutedBy(), testRecord.getExecuted(), testRecord.getDuration(), testRecord.getTestCase(), iteration, testCaseResultData,
                    null, true, null, testRecord.getTestParameters());
        }
        testRun.save();
    }

    /**
     * @return {@link IEnumOption#getId}
     */
    @Nullable
    private String getResultIdFromEnumOption(@Nullable IEnumOption enumOption) {
        return enumOption == null ? null : enumOption.getId();
    }

    @NotNull
    private ITestRecord getRecordWithIndexCheck(ITestRun testRun, int index) throws RemoteException {
        List<ITestRecord> records = testRun.getRecords();
        checkValidRecordIndex(index, records);

        ITestRecord record = records.get(index);
        return record;
    }

    private void checkValidRecordIndex(int index, List<ITestRecord> records) throws RemoteException {
        // Rejects indexes at or beyond the end. For example, index 3 with 3 records gives "Invalid
        // test record index: 3 (3 test records exist)".
        if (index >= records.size()) {
            throw new RemoteException(String.format("Invalid test record index: %d (%d test records exist)", Integer.valueOf(index), Integer.valueOf(records.size())));
        }
    }

    private void checkTestStepIndex(int testStepIndex, ITestRecord record) throws RemoteException {
        List<ITestStepResult> testStepResults = record.getTestStepResults();
        // Same rule for step indexes: valid values run from 0 to size - 1, and negatives are not
        // caught here.
        if (testStepIndex >= testStepResults.size()) {
            throw new RemoteException(String.format("Invalid test step index: %d (%d test steps exist)", Integer.valueOf(testStepIndex), Integer.valueOf(testStepResults.size())));
        }
    }

    /**
     * Uses customFieldService to get the defined test run custom field
     */
    @Nullable
    public CustomFieldType getDefinedTestRunCustomFieldType(@Nullable String projectId, @NotNull String key) {
        CustomFieldType[] definedCustomFieldTypes = getDefinedTestRunCustomFieldTypes(projectId);
        for (CustomFieldType customFieldType : definedCustomFieldTypes) {
            // Matching is by exact, case-sensitive id; the first match wins, and null is returned
            // when nothing matches.
            if (key.equals(customFieldType.getId())) {
                return customFieldType;
            }
        }
        return null;
    }

    /**
     * Uses customFieldService to get the defined test run custom fields
     */
    @NotNull
    public CustomFieldType[] getDefinedTestRunCustomFieldTypes(@Nullable String projectId) {
        // get the global context or the project context
        IContextId contextId = projectId != null ? trackerService.getTrackerProject(projectId).getContextId() : ContextId.getGlobalContextId("default");
        // get custom fields
        List<ICustomField> allCustomFields = customFieldsService.getAllCustomFields("TestRun", contextId);
        // create the return values
        Collection<CustomFieldType> customFieldTypes = new ArrayList<>(allCustomFields.size());
        for (ICustomField customField : allCustomFields) {
            customFieldTypes.add(TrackerWebService.wrapCustomField(customField));
        }
        return customFieldTypes.toArray(new CustomFieldType[customFieldTypes.size()]);
    }

    /**
     * Uses customFieldService to get the defined test run custom fields keys
     */
    @NotNull
    public String[] getDefinedTestRunCustomFieldKeys(@Nullable String projectId) {
        // get the global context or the project context
        IContextId contextId = projectId != null ? trackerService.getTrackerProject(projectId).getContextId() : ContextId.getGlobalContextId("default");
        // get custom fields
        List<ICustomField> allCustomFields = customFieldsService.getAllCustomFields("TestRun", contextId);
        // create the return values
        Collection<String> customFieldTypes = new ArrayList<>(allCustomFields.size());
        for (ICustomField customField : allCustomFields) {
            customFieldTypes.add(customField.getId());
        }
        return customFieldTypes.toArray(new String[customFieldTypes.size()]);
    }

    /**
     * Uses testRun to get the custom field types used by the test run
     */
    @NotNull
    public CustomFieldType[] getTestRunCustomFieldTypes(@NotNull SubterraURI testRunURI) {
        ITestRun testRun = getTestRunByUri(testRunURI);
        @SuppressWarnings("unchecked")
        Collection<String> customFieldsList = testRun.getCustomFieldsList();
        Collection<CustomFieldType> customFieldTypes = new ArrayList<>();
        for (String customFieldId : customFieldsList) {
            customFieldTypes.add(TrackerWebService.wrapCustomField(testRun.getCustomFieldPrototype(customFieldId)));
        }
        return customFieldTypes.toArray(new CustomFieldType[customFieldTypes.size()]);
    }

    /**
     * Uses testRun to get the type of a custom field of the test run
     */
    @NotNull
    public CustomFieldType getTestRunCustomFieldType(@NotNull SubterraURI testRunURI, @NotNull String key) {
        ITestRun testRun = getTestRunByUri(testRunURI);
        ICustomField customField = testRun.getCustomFieldPrototype(key);
        return TrackerWebService.wrapCustomField(customField);
    }

    @Inject
    void setTestManagementService(ITestManagementService service) {
        // The cast to the internal interface is required because searchTestRuns with a limit,
        // searchTestRecords, executeTestCase and setTestSteps are called on the internal type; an
        // injected implementation that is not also an ITestManagementInternalService fails here
        // with ClassCastException.
        this.testManagementService = (ITestManagementInternalService) service;
    }

    @Inject
    void setDataService(IDataService service) {
        this.dataService = service;
    }

    @Inject
    void setTrackerService(ITrackerService service) {
        this.trackerService = service;
    }

    /**
     * Returns the name of the parameters that the result is based on. Can be
     * used in the test result:
     * 
     * ws.searchTestRecord("globalId:(«testCaseURI» AND «testCaseRevision») AND
     * test_parameter:(data_1:Value AND data_2:Value2)")
     * 
     * @param testCaseUri
     *            the test case's uri
     * @return test case parameter names
     */
    public String[] getTestCaseParameterNames(@SuppressWarnings("restriction") @NotNull SubterraURI testCaseUri) {
        ITestCase testCase = trackerService.getWorkItem(testCaseUri).getTestCase();
        // The names come from the work item's test case view; a work item that is not a test case
        // is not handled here.
        return testCase.getTestParameterNames().toArray(new String[0]);
    }

    /**
     * Returns all test records for specific testcase from test run.
     * 
     * @param testRunUri
     *            the test run uri
     * @param testCaseUri
     *            the test case uri
     * @return test records for specific testcase from test run
     */
    public ITestRecord[] getTestCaseRecords(@SuppressWarnings("restriction") @NotNull SubterraURI testRunUri, @SuppressWarnings("restriction") @NotNull SubterraURI testCaseUri) {
        ITestRun testRun = getTestRunByUri(testRunUri);
        IWorkItem testCase = trackerService.getWorkItem(testCaseUri);
        return testRun.getAllRecordsForTestCase(testCase).toArray(new ITestRecord[0]);
    }

    /**
     * Returns the test run with a given <strong>ID</strong>.
     * 
     * @param testRunId
     *            the test run's <strong>ID</strong>
     * @param keys
     *            the fields to be returned.
     * @param projectId
     *            the project the test run belongs to
     * @return the searched test run
     */
    @NotNull
    public ITestRun getTestRunByIdWithFields(@NotNull String projectId, @NotNull String testRunId, @NotNull String[] keys) {
        // Keys have to be registered before the lookup so that the returned test run is encoded
        // with just those fields.
        addKeys(keys);
        return getTestRunById(projectId, testRunId);
    }

    /**
     * Returns a test run with a given <strong>URI</strong>.
     * 
     * @param uri
     *            the test run's <strong>URI</strong>
     * @param keys
     *            the fields to be returned.
     * @return the searched test run
     */
    public ITestRun getTestRunByUriWithFields(@SuppressWarnings("restriction") @NotNull SubterraURI uri, @NotNull String[] keys) {
        addKeys(keys);
        return getTestRunByUri(uri);
    }

    // Add fields to composite keys
    private void addKeys(@NotNull String[] fields) {
        CompositeKeyHandler.initialize(fields);
    }

    /**
     * Get the test parameter library of a project.
     * 
     * @param projectId
     *            the <strong>ID</strong> of the project
     * @return the test parameters library
     */
    @NotNull
    public ParametersLibraryWrapper getTestParametersLibrary(@NotNull String projectId) {
        IParametersLibrary library = testManagementService.testParametersLibrary().forProject(projectId);
        return new ParametersLibraryWrapper(library);
    }

}
