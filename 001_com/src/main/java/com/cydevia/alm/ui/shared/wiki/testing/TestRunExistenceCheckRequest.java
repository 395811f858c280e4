/*
 * Looks up a test run by reference on the server. initialize records whether the run exists and,
 * only when it does, loads it to read whether it is a rich page test run and a template; otherwise
 * both flags stay false. The results are then read through the three getters.
 */
package com.cydevia.alm.ui.shared.wiki.testing;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.model.tr.internal.InternalTestRun;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;

import org.jetbrains.annotations.NotNull;

public class TestRunExistenceCheckRequest implements CanBeInitializedOnServer {
    private TestRunReference reference;
    private boolean exists;
    private boolean isRichPageTestRun;
    private boolean isTemplate;
    
    /**
     * The reference is the only input; all three flags stay false until initialize runs.
     */
    public TestRunExistenceCheckRequest(@NotNull TestRunReference reference) {
        this.reference = reference;
    }
    
    private TestRunExistenceCheckRequest() {}

    @Override
	@GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        exists = transaction.testRuns().exists().reference(reference);
        if (exists) {
            InternalTestRun testRun = (InternalTestRun) reference.get(transaction);
            isRichPageTestRun = testRun.isRichPageTestRun();
            isTemplate = testRun.fields().isTemplate().getIfCan();
        }
    }
    
    public boolean exists() {
        return exists;
    }
    
    public boolean isRichPageTestRun() {
        return isRichPageTestRun;
    }
    
    public boolean isTemplate() {
        return isTemplate;
    }
}
