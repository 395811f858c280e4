/*
 * Lists and stores the rich page widgets a transaction can use. getAvailableWidgetIds builds an id
 * set from a fixed built-in list; when a transaction is present, it adds the registered map's keys
 * and the SVN script widget ids of the given project. getWidget hands out a selector that resolves
 * one id to a widget. Each selector reads the shared transaction field and the registered map
 * through getRegisteredWidgets. Both public lookups run their body inside an anonymous
 * GwtIncompatibleHelper whose method is marked @GwtIncompatible, and call it straight away.
 */
package com.cydevia.alm.shared.api.model.rp.widget.internal;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.model.rp.widget.script.SvnScriptWidgets;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRegistry;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetSelector;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.util.GwtIncompatibleHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichPageWidgetRegistryImpl implements RichPageWidgetRegistry {
    
    /**
     * Read directly by every selector. It may be null, in which case only the built-in ids are
     * listed and the SVN script lookup gets a null transaction.
     */
    public final InternalReadOnlyTransaction transaction;
    
    @GwtIncompatible
    private StrictMap<String, RichPageWidget> widgets;
    
    @GwtIncompatible
    public RichPageWidgetRegistryImpl(@Nullable ReadOnlyTransaction transaction) {
        // Starts with an empty map of registered widgets.
        this(transaction, new StrictMapImpl<String, RichPageWidget>());
    }
    
    @GwtIncompatible
    public RichPageWidgetRegistryImpl(@Nullable ReadOnlyTransaction transaction, @NotNull StrictMap<String, RichPageWidget> widgets) {
        // The cast lets null through, but throws ClassCastException for a ReadOnlyTransaction that
        // is not an InternalReadOnlyTransaction.
        this.transaction = (InternalReadOnlyTransaction) transaction;
        // Kept by reference, so the registry sees the caller's map itself rather than a snapshot
        // of it.
        this.widgets = widgets;
    }
    
    @Override
    @NotNull
    public StrictHashSet<String> getAvailableWidgetIds(final @Nullable String projectId) {
        
        return new GwtIncompatibleHelper<Void, StrictHashSet<String>>() {
            
            @Override
            @GwtIncompatible
            @NotNull
            public StrictHashSet<String> runWithReturnNN() {
                // These strings must match the cases of the selector's switch exactly; an id added
                // here without a matching case there only resolves if a script or registered
                // widget supplies it.
                StrictHashSet<String> result = new StrictHashSet<String>(new String[] { "com.cydevia.pageParametersForm",
                        "com.cydevia.table", "com.cydevia.countOfObjects", "com.cydevia.scriptBlock", "com.cydevia.scriptInline", "com.cydevia.genericButton",
                        "com.cydevia.multiSetTrendChart", "com.cydevia.separateByTrendChart", "com.cydevia.separateByPieChart", "com.cydevia.multiSetPieChart",
                        "com.cydevia.intervalFieldChart", "com.cydevia.scriptedChart", "com.cydevia.burnDownChart", "com.cydevia.burnUpChart",
                        
                        "com.cydevia.planStatusButton", "com.cydevia.planOpenInTableButton", "com.cydevia.planLabel", "com.cydevia.planProgress", "com.cydevia.planActivityStream",
                        "com.cydevia.plan.workItemsBoard",
                        
                        "com.cydevia.testRunLabel", "com.cydevia.testRunOpenInTableButton", "com.cydevia.testRunImportTestResults", "com.cydevia.testRunExcelExport",
                        "com.cydevia.testRunImportAutomatedTestResults", "com.cydevia.testRunOverview", "com.cydevia.testRunActivityStream", "com.cydevia.testRunTestRecords",
                        "com.cydevia.testRunStatusButton", "com.cydevia.testRunSignatures", "com.cydevia.activityStream", "com.cydevia.spaceIndexWidget", "com.cydevia.livePlan" });
                
                InternalReadOnlyTransaction readOnlyTransaction = RichPageWidgetRegistryImpl.this.transaction;
                boolean canUseEarlyAdoption = readOnlyTransaction != null && readOnlyTransaction.context().config().canUseEarlyAdoption();
                
                // test-only widget
                if (Boolean.getBoolean("debug")) {
                    // Boolean.getBoolean is true only when the system property named debug equals
                    // "true", ignoring case; if the property is unset, the test widget is left
                    // out.
                    result.add("com.cydevia.testWidget");
                }
                
                // Without a transaction, neither registered nor SVN script ids are added, so the
                // result is the built-in list plus, in debug, the test widget.
                if (RichPageWidgetRegistryImpl.this.transaction != null) {
                    // DYNAMIC
                    result.addAll(getRegisteredWidgets().keySet());
                    // SVN script based widgets
                    SvnScriptWidgets svnScriptWidgets = new SvnScriptWidgets(projectId, null, RichPageWidgetRegistryImpl.this.transaction);
                    result.addAll(svnScriptWidgets.getWidgetIds());
                }
                return result;
            }
        }.runWithReturnNN();
        
    }
    
    @Override
    @NotNull
    public RichPageWidgetSelector getWidget() {
        
        return new GwtIncompatibleHelper<Void, RichPageWidgetSelector>() {
            @Override
            @GwtIncompatible
            @NotNull
            public RichPageWidgetSelector runWithReturnNN() {
                // Each call returns a fresh selector with its own project and revision state,
                // bound to this registry.
                return new RichPageWidgetSelectorImpl(RichPageWidgetRegistryImpl.this);
            }
        }.runWithReturnNN();
        
    }
    
    @Override
    @GwtIncompatible
    @NotNull
    public StrictMap<String, RichPageWidget> getRegisteredWidgets() {
        // Returns the stored map itself, not a copy.
        return widgets;
    }
    
}
