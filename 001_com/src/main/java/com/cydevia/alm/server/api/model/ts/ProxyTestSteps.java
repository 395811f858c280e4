/*
 * Read-only view of a legacy test steps value, giving its column keys and its rows. The
 * constructor wraps the keys in a ProxyEnumOptionsField under the id "keys" and takes the step
 * list once. steps() then wraps each stored step in a ProxyTestStep that shares the owning test
 * case and the transaction.
 */
package com.cydevia.alm.server.api.model.ts;

import com.cydevia.alm.server.api.model.eo.ProxyEnumOptionsField;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.ts.TestStep;
import com.cydevia.alm.shared.api.model.ts.TestSteps;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.tracker.model.ITestStep;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.IWorkItem;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ProxyTestSteps implements TestSteps
{
    @NotNull
    private IWorkItem testCase;
    
    @NotNull
    private InternalReadOnlyTransaction transaction;
    
    @NotNull
    private ProxyEnumOptionsField keys;
    
    /**
     * Step list obtained once from getSteps() in the constructor; steps() iterates this reference
     * and does not ask the value again.
     */
    @NotNull
    private List<ITestStep> oldSteps;
    
    public ProxyTestSteps(@NotNull ITestSteps oldTestSteps, @NotNull IWorkItem testCase, @NotNull InternalReadOnlyTransaction transaction)
    {
        this.testCase = testCase;
        this.transaction = transaction;
        this.keys = new ProxyEnumOptionsField("keys", oldTestSteps, testCase, transaction);
        this.oldSteps = oldTestSteps.getSteps();
    }
    
    @Override
    @NotNull
    public ReadOnlyStrictList<EnumOption> keys()
    {
        return new ImmutableStrictList<EnumOption>(keys);
    }
    
    @Override
    @NotNull
    public ReadOnlyStrictList<TestStep> steps()
    {
        // A new list of new proxies is built on each call, in stored order, so two calls return
        // distinct objects.
        List<TestStep> steps = new ArrayList<TestStep>();
        for (ITestStep oldStep : oldSteps)
        {
            steps.add(new ProxyTestStep(oldStep, this.testCase, this.transaction));
        }
        return new ImmutableStrictList<TestStep>(steps);
    }
}
