/*
 * Read-only view of one legacy test step that exposes its cell values as API texts. Each value is
 * wrapped in a ProxyText bound to the owning test case and the transaction, so the text is
 * resolved against that work item.
 */
package com.cydevia.alm.server.api.model.ts;

import com.cydevia.alm.server.api.model.fields.ProxyText;
import com.cydevia.alm.shared.api.model.fields.Text;
import com.cydevia.alm.shared.api.model.ts.TestStep;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.tracker.model.ITestStep;
import com.cydevia.alm.tracker.model.IWorkItem;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ProxyTestStep implements TestStep
{
    @NotNull
    private ITestStep oldStep;
    
    /**
     * Owning work item, handed to every ProxyText created in values().
     */
    @NotNull
    private IWorkItem oldTestCase;
    
    @NotNull
    private InternalReadOnlyTransaction transaction;
    
    public ProxyTestStep(@NotNull ITestStep oldStep, @NotNull IWorkItem oldTestCase, @NotNull InternalReadOnlyTransaction transaction)
    {
        this.oldStep = oldStep;
        this.oldTestCase = oldTestCase;
        this.transaction = transaction;
    }
    
    @Override
    @NotNull
    public ReadOnlyStrictList<Text> values()
    {
        // Builds a fresh list on every call in the step's own value order, and callers receive it
        // as an immutable list.
        List<Text> values = new ArrayList<Text>();
        for (com.cydevia.core.util.types.Text oldValue : this.oldStep.getValues())
        {
            values.add(new ProxyText(oldValue, this.oldTestCase, this.transaction));
        }
        return new ImmutableStrictList<Text>(values);
    }
}
