/*
 * Guards changes to a test run's records: any add, modify or remove needs permission either to
 * modify the run's "records" key or to execute the run, and an added or replacing test record must
 * be empty. The permission result is computed on first use and cached for the life of the referee;
 * after a passing check the run is flagged to bypass its instance modification security check.
 */
package com.cydevia.alm.tracker.internal.model.testing;

import com.cydevia.alm.tracker.ITestManagementPolicy;
import com.cydevia.alm.tracker.internal.model.TestRun;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.persistence.spi.ISecurityReferee;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.platform.security.PermissionDeniedException;

import org.jetbrains.annotations.NotNull;

public class TestRecordsSecurityReferee implements ISecurityReferee {

    @NotNull
    private final TestRun testRun;

    public TestRecordsSecurityReferee(@NotNull TestRun testRun) {
        this.testRun = testRun;
    }

    @Override
    public void checkRemove(Object owner, Object value) {
        checkCanModifyOrExecute();
    }

    @Override
    public void checkModify(Object owner, Object oldValue, Object newValue) {

        checkCanModifyOrExecute();
        if (newValue instanceof ITestRecord) {
            checkCanAddTestRecord((ITestRecord) newValue);
        }
    }

    @Override
    public void checkAdd(Object owner, Object value) {
        checkCanModifyOrExecute();
        if (value instanceof ITestRecord) {
            checkCanAddTestRecord((ITestRecord) value);
        }
    }

    /**
     * Casts to Structure and requires empty raw data, so a test record must be added bare and
     * filled in afterwards; otherwise IllegalStateException.
     */
    protected void checkCanAddTestRecord(@NotNull ITestRecord testRecord) {
        // only empty test records may be added
        Structure structure = (Structure) testRecord;
        if (!structure.getRawData().isEmpty()) {
            throw new IllegalStateException("It is not allowed to add non-empty test record");
        }

    }

    /**
     * Null means not computed yet; once set, later policy changes are not seen by this referee.
     */
    private Boolean allowed = null;

    private void checkCanModifyOrExecute() {
        if (allowed == null) {
            ITestManagementPolicy testingPolicy = testRun.getTestManagementService().getPolicy();
            IPersistencePolicy persistencePolicy = testRun.getDataSvc().getPersistencePolicy();

            boolean canModify = persistencePolicy.canModifyKey(testRun, "records");
            boolean canExecute = testingPolicy.canExecuteTestRun(testRun);

            // Either right is enough, e.g. a user who may execute the run but not modify "records"
            // is allowed.
            allowed = (canModify || canExecute);
        }

        if (!allowed) {
            String currentUser = testRun.getDataSvc().getSecurityService().getCurrentUser();
            String message = Localization.getString("permission.denied.modifyTestRunRecords", new String[] {currentUser, testRun.getProjectId()});
            throw new PermissionDeniedException(currentUser, null, testRun.getContextId(), message);
        }
        // Set on every passing check, so the run's own modification check is skipped for the
        // record change.
        testRun.setBypassInstanceModificationSecurityCheck(true);
    }

}
