/*
 * Holds one test case result inside a test run, with every value kept in the inherited structure
 * map under string keys. The overridden setValue is the single gate for writes: it enforces
 * signing rules, runs the execution policy check for the execution date and result, and turns test
 * case assignments into a pinned test case plus revision pair. Attachments are created and saved
 * through the owning test run, then listed on the record or on one step result. Their file names
 * are prefixed with the test case id, the iteration and the step. The planned, paused and executed
 * states come only from the result and the execution date.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.internal.model.parameters.TestRecordParametersManager;
import com.cydevia.alm.tracker.internal.model.signatures.SignedContext;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRunAttachment;
import com.cydevia.alm.tracker.model.ITestStepResult;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.parameters.IParameterStruct;
import com.cydevia.alm.tracker.model.parameters.IParametersManager;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.TransactionLocal;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.model.IStructType;

import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test case result instance within test run instance
 */
public class TestRecord extends Structure implements ITestRecord {

    /**
     * Key and value field names inside each entry structure of the "properties" list.
     */
    private static final String KEY_PROPERTIES_KEY = "key";
    private static final String KEY_PROPERTIES_VALUE = "value";
    /**
     * Injected through setTestCaseService by the constructor; setValue needs it for the policy
     * check on "executed" and "result".
     */
    private ITestManagementService testService;

    /**
     * Constructor accessed by platform persistence.
     * 
     * @param pobject
     *            hosting instance
     * @param prototype
     *            prototype structure definition
     * @param readOnly
     *            true if read only
     * @param data
     *            structure values
     */
    public TestRecord(IPObject pobject, IStructType prototype, boolean readOnly, Map data) {
        super(pobject, prototype, readOnly, data);
        // Runs after the super constructor so that testService is set before any setValue of
        // "executed" or "result", which dereferences it.
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    @Inject
    public void setTestCaseService(ITestManagementService testService) {
        this.testService = testService;
    }

    @Override
    @NotNull
    public ITestRunInternal getTestRun() {
        return ObjectUtils.notNull((ITestRunInternal) getPObject());
    }

    @Override
    public IWorkItem getTestCase() {
        return (IWorkItem) getValue("testCase");
    }

    /**
     * Revision the test case is pinned to; null or empty means the record follows the current test
     * case.
     */
    private String getTestCaseRevision() {
        return (String) getValue("testCaseRevision");
    }

    @Override
    public IWorkItem getTestCaseWithRevision() {
        IWorkItem testCase = getTestCase();
        String revision = getTestCaseRevision();
        // Loads the versioned instance only when a non-empty revision is stored; otherwise the
        // stored item is returned as is.
        if (testCase != null && !ObjectUtils.emptyString(revision)) {
            testCase = (IWorkItem) testCase.getDataSvc().getVersionedInstance(testCase.getObjectId(), revision);
        }
        return testCase;
    }
    
    @Override
    public Object getValue(String key) {
        // "testCaseWithRevision" is a computed key that is never stored, so reads of it resolve
        // the pinned revision on each call.
        if ("testCaseWithRevision".equals(key)) {
            return getTestCaseWithRevision();
        } else {
            return super.getValue(key);
        }
    }
    
    @Override
    public int getIteration() {
        // The stored value is mapped as follows: null gives -1, a stored -1 gives 0 and any other
        // value is returned unchanged. A stored -1 therefore reads as iteration 0 even though
        // isIteration reports false for it.
        Integer iteration = (Integer) getValue("iteration");
        if (iteration == null) {
            return -1;
        }
        if (iteration.intValue() == -1) {
            return 0;
        }
        return iteration.intValue();
    }
    
    @Override
    public boolean isIteration() {
        Integer iteration = (Integer) getValue("iteration");
        if (iteration == null || iteration.intValue() < 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Caches the repository state per transaction, so every record pinned by data revision in one
     * transaction gets the same revision and the repository is queried once.
     */
    private static final TransactionLocal<String> latestRevision = new TransactionLocal<String>();
    
    @Override
    public void setValue(String key, Object value) {
        // On a signed record, any change except to "signed" and "result" requires the executing
        // user to be the current user inside a signed context.
        if (isSigned() && !"signed".equals(key) && !"result".equals(key)) { //$NON-NLS-1$ //$NON-NLS-2$
            checkSignedContext();
        }
        // The computed key is rerouted to setTestCaseWithRevision, which writes "testCase" and
        // "testCaseRevision" back through this method.
        if ("testCaseWithRevision".equals(key)) {
            setTestCaseWithRevision((IWorkItem) value);
            return;
        } else if ("testCase".equals(key)) {
            IWorkItem testCase = (IWorkItem) value;
            // An item that carries its own revision while no baseline is active is pinned.
            // setTestCaseWithRevision stores the instance fetched with a null revision and keeps
            // the revision in "testCaseRevision".
            if (testCase != null && testCase.getDataSvc().getCurrentBaselineRevision() == null && testCase.getRevision() != null) {
                setTestCaseWithRevision(testCase);
                return;
            }
        } else if ("executed".equals(key)) {
            testService.getPolicy().checkCanExecuteTestRun(getTestRun());
        } else if ("result".equals(key)) {
            testService.getPolicy().checkCanExecuteTestRun(getTestRun());
            // A non-null result marks the record signed when the run requires a signature for
            // execution, and clearing the result clears the flag. This nested call skips the first
            // signed check because its key is "signed".
            setValue("signed", value != null && getTestRun().requiresSignatureForTestCaseExecution());
        }
        // Turning the flag on needs the signed context even when the record was not signed before.
        if ("signed".equals(key) && isTrue(value)) { //$NON-NLS-1$
            checkSignedContext();
        }
        super.setValue(key, value);
    }
    
    private void checkSignedContext() {
        // The user check comes first, so signing for another executor fails before the signed
        // context is checked. The operation text passed on names the test run's label.
        if (!isCurrentUser(getExecutedBy())) {
            throw new IllegalStateException("It is not allowed to sign on behalf of another user."); //$NON-NLS-1$
        }
        SignedContext.checkIsIn(Localization.getString("core.signatures.operation.testExecution", new String[] {getTestRun().getLabel()})); //$NON-NLS-1$
    }
    
    private boolean isCurrentUser(@Nullable IUser user) {
        String currentUserId = getTestRun().getDataSvc().getSecurityService().getCurrentUser();
        String userId = user != null ? user.getId() : null;
        // A null executor has a null id and never matches, so a record without executedBy cannot
        // be signed.
        return currentUserId.equals(userId);
    }
    
    private boolean isTrue(@Nullable Object value) {
        // Only a Boolean true counts; a String "true" or any other object is treated as false.
        if (value instanceof Boolean && ((Boolean) value).booleanValue()) {
            return true;
        }
        return false;
    }
    
    @Override
    public void setTestCaseWithRevision(IWorkItem testCase) {
        // The revision comes from the item itself, else from the current baseline. If either
        // yields one, the item is replaced by the instance fetched with a null revision. If
        // neither does but the item has a data revision, the cached or freshly read repository
        // state is used. A null item clears both values.
        String revision = null;
        if (testCase != null) {
            revision = testCase.getRevision();
            if (revision == null) {
                revision = testCase.getDataSvc().getCurrentBaselineRevision();
            }
            if (revision != null) {
                testCase = (IWorkItem) testCase.getDataSvc().getVersionedInstance(testCase.getObjectId(), null);
            } else {
                if (testCase.getDataRevision() != null) {
                    if (latestRevision.holds()) {
                        revision = latestRevision.get();
                    } else {
                        IRepositoryService repositoryService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
                        revision = repositoryService.getConnection("default").getCurrentRepositoryState(); //$NON-NLS-1$
                        latestRevision.set(revision);
                    }
                }
            }
        }
        // Both writes go through setValue, so the signing checks apply. The test case is stored
        // before its revision.
        setValue("testCase", testCase); //$NON-NLS-1$
        setValue("testCaseRevision", revision); //$NON-NLS-1$
    }

    @Override
    public void setTestCase(IWorkItem testCase) {
        // Still goes through setValue, so an item with its own revision may be pinned as in
        // setValue.
        setValue("testCase", testCase); //$NON-NLS-1$
    }

    @Override
    public IWorkItem getDefect() {
        return (IWorkItem) getValue("defect"); //$NON-NLS-1$
    }
    
    @Override
    public void setDefect(IWorkItem defect) {
        setValue("defect", defect); //$NON-NLS-1$
    }

    @Override
    public IEnumOption getResult() {
        return (IEnumOption) getValue("result");
    }

    @Override
    public void setResult(@Nullable IEnumOption result) {
        setValue("result", result);
    }

    @Override
    public void setResult(@Nullable String resultId) {
        // Null or empty clears the result, which through setValue also clears the signed flag.
        if (ObjectUtils.emptyString(resultId)) {
            setResult((IEnumOption) null);
        } else {
            IEnumeration enumeration = getEnumeration("result");
            // Turns the id into an option of the enumeration defined for the "result" field.
            setResult(enumeration.wrapOption(resultId));
        }
    }

    @Override
    public Text getComment() {
        return (Text) getValue("comment");
    }

    @Override
    public void setComment(Text details) {
        setValue("comment", details);
    }

    @Override
    public void setProperty(String key, String value) {
        Collection data = (Collection) getValue("properties"); //$NON-NLS-1$
        // A linear scan; only the first entry with a matching key is updated, so any duplicate
        // keys after it are left as they are.
        for (Iterator iter = data.iterator(); iter.hasNext();) {
            IStructure struct = (IStructure) iter.next();
            if (key.equals(struct.getValue(KEY_PROPERTIES_KEY))) {
                struct.setValue(KEY_PROPERTIES_VALUE, value);
                return;
            }
        }
        // A key that is not found gets a new entry built from the properties list prototype of the
        // hosting object and appended at the end.
        IStructure struct = getPObject().createStructureForKey("records.LIST.properties.LIST"); //$NON-NLS-1$
        struct.setValue(KEY_PROPERTIES_KEY, key);
        struct.setValue(KEY_PROPERTIES_VALUE, value);
        data.add(struct);
    }

    @Override
    public String getProperty(String key) {
        Collection data = (Collection) getValue("properties"); //$NON-NLS-1$
        // Returns the value of the first matching entry, or null when the key is absent.
        for (Iterator iter = data.iterator(); iter.hasNext();) {
            IStructure struct = (IStructure) iter.next();
            if (key.equals(struct.getValue(KEY_PROPERTIES_KEY))) {
                return (String) struct.getValue(KEY_PROPERTIES_VALUE);
            }
        }
        return null;
    }

    @Override
    public void removeProperty(String key) {
        Collection data = (Collection) getValue("properties"); //$NON-NLS-1$
        // Removes only the first matching entry; an unknown key is ignored.
        for (Iterator iter = data.iterator(); iter.hasNext();) {
            IStructure struct = (IStructure) iter.next();
            if (key.equals(struct.getValue(KEY_PROPERTIES_KEY))) {
                iter.remove();
                return;
            }
        }
    }

    @Override
    public IUser getExecutedBy() {
        return (IUser) getValue("executedBy");
    }

    @Override
    public void setExecutedBy(IUser executedBy) {
        setValue("executedBy", executedBy);
    }

    @Override
    public Date getExecuted() {
        return (Date) getValue("executed");
    }

    @Override
    public void setExecuted(Date executed) {
        setValue("executed", executed);
    }

    @Override
    public Float getDuration() {
        return (Float) getValue("duration");
    }

    @Override
    public void setDuration(Float duration) {
        setValue("duration", duration);
    }

    @Override
    public List<ITestStepResult> getTestStepResults() {
        return (List) getValue("testStepResults"); //$NON-NLS-1$
    }

    @Override
    public void addTestStepResult(String resultId, Text comment) {
        IDataService dataService = getPObject().getDataSvc();
        String key = "records.LIST.testStepResults.LIST"; //$NON-NLS-1$
        // A new step result is appended at the end, so its position in the list is the step index
        // that createAttachmentForTestStepResult expects.
        ITestStepResult testStepResult = (ITestStepResult) dataService.createStructureForKey(getPObject(), key, new HashMap<String, Object>());
        testStepResult.setResult(resultId);
        testStepResult.setComment(comment);
        getTestStepResults().add(testStepResult);
    }

    @Override
    @NotNull
    public List<ITestRunAttachment> getAttachments() {
        return (List<ITestRunAttachment>) getValue("attachments");
    }

    @Override
    @NotNull
    public ITestRunAttachment createAttachment(@NotNull String fileName, @Nullable String title, @NotNull InputStream data) {
        IWorkItem testCase = getTestCase();
        // The test case id is part of the attachment file name, so a record without a test case
        // cannot take attachments.
        if (testCase == null) {
            throw new IllegalStateException("Attachment cannot be added to test record without test case");
        }
        // A step index of -1 leaves the step part out of the name. The attachment is saved before
        // it is added to the record's list.
        ITestRunAttachment attachment = getTestRun().createAttachment(createUniqueFileName(fileName, getIteration(), -1, testCase), title, data);
        attachment.save();
        getAttachments().add(attachment);
        return attachment;
    }

    @Override
    @NotNull
    public ITestRunAttachment createAttachmentForTestStepResult(int stepIndex, @NotNull String fileName, @Nullable String title, @NotNull InputStream data) {
        IWorkItem testCase = getTestCase();
        if (testCase == null) {
            throw new IllegalStateException("Attachment cannot be added to test record without test case");
        }
        ITestRunAttachment attachment = getTestRun().createAttachment(createUniqueFileName(fileName, getIteration(), stepIndex, testCase), title, data);
        attachment.save();
        // stepIndex must be a valid position in the step result list, or List.get throws.
        getTestStepResults().get(stepIndex).getAttachments().add(attachment);
        return attachment;
    }

    @NotNull
    private static String createUniqueFileName(@NotNull String fileName, int iteration, int stepIndex, @NotNull IWorkItem testCase) {
        StringBuilder buf = new StringBuilder();
        buildPrefix(testCase.getId(), buf, iteration, stepIndex);
        buf.append(fileName);
        return buf.toString();
    }
    
    /**
     * Iteration and step numbers are written one-based. Iteration 0 or below adds no iteration
     * part, so the first iteration and a plain record share a prefix. For example, "TC" with
     * iteration 2 and step 0 gives "TC_i3_1_", and "TC" with iteration 0 and step -1 gives "TC_".
     */
    private static void buildPrefix(@NotNull String testCaseId, @NotNull StringBuilder buf, int iteration, int stepIndex) {
        buf.append(testCaseId);
        if (iteration > 0) {
            buf.append('_');
            buf.append('i');
            buf.append(iteration + 1);
        }
        buf.append('_');
        if (stepIndex >= 0) {
            buf.append(stepIndex + 1);
            buf.append('_');
        }
    }
    
    /**
     * Produces the same prefix as the attachment file names, without the file name appended.
     */
    @NotNull
    public static String getUniqueFileNamePrefix(@NotNull String testCaseId, int iteration, int stepIndex) {
        StringBuilder buf = new StringBuilder();
        buildPrefix(testCaseId, buf, iteration, stepIndex);
        return buf.toString();
    }

    @Override
    public void deleteAttachment(@NotNull String fileName) {
        // Only the record's own attachment list is searched, by exact file name. An unknown name
        // does nothing; a match is removed from the list and then deleted through the data
        // service.
        ITestRunAttachment attachment = findAttachment(fileName);
        if (attachment == null) {
            return;
        }
        getAttachments().remove(attachment);
        getTestRun().getDataSvc().delete(attachment);
    }

    @Nullable
    private ITestRunAttachment findAttachment(@NotNull String fileName) {
        for (ITestRunAttachment attachment : getAttachments()) {
            if (fileName.equals(attachment.getFileName())) {
                return attachment;
            }
        }
        return null;
    }

    @NotNull
    @Override
    public List<IParameterStruct> getTestParameters() {
        return (List<IParameterStruct>) getValue("testParameters");
    }

    @NotNull
    @Override
    public IParametersManager getTestParametersManager() {
        // A new manager wrapping this record is built on each call.
        return new TestRecordParametersManager(this);
    }

    @Override
    public boolean isPaused() {
        // No result but an execution date means the run was started and not finished.
        if (getResult() == null && getExecuted() != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isPlanned() {
        // A record is planned only while it has neither a result nor an execution date.
        if (getResult() == null && getExecuted() == null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isExecuted() {
        // Any record with a result counts as executed, with or without an execution date.
        if (!isPlanned() && !isPaused()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isSigned() {
        // A missing flag reads as not signed.
        Boolean value = (Boolean) getValue("signed");
        if (value != null && value.booleanValue()) {
            return true;
        } else {
            return false;
        }
    }
}
