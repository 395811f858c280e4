/*
 * Resolves a widget id to a RichPageWidget, using project and revision values set beforehand
 * through chained calls. projectId and revision store their arguments and return this; id then
 * performs the lookup with whatever was set, and both values are null if never set. The lookup
 * tries a fixed switch of built-in ids first, then SVN script widgets for the stored project and
 * revision over the registry's transaction, and finally the registry's map of registered widgets.
 * Every public method first checks the finished flag, which makes it throw IllegalStateException
 * once the flag is set.
 */
package com.cydevia.alm.shared.api.model.rp.widget.internal;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.model.rp.widget.BurnDownChartWidget;
import com.cydevia.alm.server.api.model.rp.widget.BurnUpChartWidget;
import com.cydevia.alm.server.api.model.rp.widget.CountOfObjectsWidget;
import com.cydevia.alm.server.api.model.rp.widget.GenericButtonWidget;
import com.cydevia.alm.server.api.model.rp.widget.IntervalFieldChartWidget;
import com.cydevia.alm.server.api.model.rp.widget.MultiDataSetPieChartWidget;
import com.cydevia.alm.server.api.model.rp.widget.MultiDataSetTrendChartWidget;
import com.cydevia.alm.server.api.model.rp.widget.ScriptBlockWidget;
import com.cydevia.alm.server.api.model.rp.widget.ScriptInlineWidget;
import com.cydevia.alm.server.api.model.rp.widget.ScriptedChartWidget;
import com.cydevia.alm.server.api.model.rp.widget.SeparateByPieChartWidget;
import com.cydevia.alm.server.api.model.rp.widget.SeparateByTrendChartWidget;
import com.cydevia.alm.server.api.model.rp.widget.SpaceIndexWidget;
import com.cydevia.alm.server.api.model.rp.widget.TableWidget;
import com.cydevia.alm.server.api.model.rp.widget.TestRichPageWidget;
import com.cydevia.alm.server.api.model.rp.widget.activities.ActivityStreamWidget;
import com.cydevia.alm.server.api.model.rp.widget.plan.PlanActivityStreamWidget;
import com.cydevia.alm.server.api.model.rp.widget.plan.PlanLabelWidget;
import com.cydevia.alm.server.api.model.rp.widget.plan.PlanOpenInTableButtonWidget;
import com.cydevia.alm.server.api.model.rp.widget.plan.PlanProgressWidget;
import com.cydevia.alm.server.api.model.rp.widget.plan.PlanStatusButtonWidget;
import com.cydevia.alm.server.api.model.rp.widget.plan.WorkItemsBoardWidget;
import com.cydevia.alm.server.api.model.rp.widget.script.SvnScriptWidgets;
import com.cydevia.alm.server.api.model.rp.widget.tr.TestRunActivityStreamWidget;
import com.cydevia.alm.server.api.model.rp.widget.tr.TestRunExportTestResultsWidget;
import com.cydevia.alm.server.api.model.rp.widget.tr.TestRunImportAutomatedTestResultsWidget;
import com.cydevia.alm.server.api.model.rp.widget.tr.TestRunImportTestResultsWidget;
import com.cydevia.alm.server.api.model.rp.widget.tr.TestRunLabelWidget;
import com.cydevia.alm.server.api.model.rp.widget.tr.TestRunOpenInTableButtonWidget;
import com.cydevia.alm.server.api.model.rp.widget.tr.TestRunOverviewWidget;
import com.cydevia.alm.server.api.model.rp.widget.tr.TestRunSignaturesWidget;
import com.cydevia.alm.server.api.model.rp.widget.tr.TestRunStatusButtonWidget;
import com.cydevia.alm.server.api.model.rp.widget.tr.TestRunTestRecordsWidget;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetSelector;
import com.cydevia.alm.shared.rpe.parameters.PageParametersFormWidget;
import com.cydevia.alm.shared.rpe.widget.LivePlanWidget;
import com.cydevia.alm.shared.util.GwtIncompatibleHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichPageWidgetSelectorImpl implements RichPageWidgetSelector {
    
    /**
     * Source of the transaction and the registered widgets used by the last two lookup stages.
     */
    @NotNull
    private final RichPageWidgetRegistryImpl registry;
    
    /**
     * Passed to SvnScriptWidgets; it stays null unless projectId is called before id.
     */
    @Nullable
    private String projectId;
    
    @Nullable
    private String revision;
    
    /**
     * When true, every public method throws IllegalStateException before doing anything.
     */
    private boolean finished;
    
    public RichPageWidgetSelectorImpl(@NotNull RichPageWidgetRegistryImpl registry) {
        this.registry = registry;
    }
    
    @Override
    @NotNull
    public RichPageWidgetSelector projectId(@Nullable String projectId) {
        // Checked before storing, so a finished selector keeps its earlier values.
        checkFinished();
        this.projectId = projectId;
        return this;
    }
    
    @Override
    @NotNull
    public RichPageWidgetSelector revision(@Nullable String revision) {
        checkFinished();
        // The last call wins; revision only affects the SVN script stage of the lookup.
        this.revision = revision;
        return this;
    }
    
    @Override
    @Nullable
    public RichPageWidget id(@NotNull String id) {
        
        checkFinished();
        
        // Handed to runNNWithReturn as its argument, and the anonymous class forwards it to get.
        final String param = id;
        return new GwtIncompatibleHelper<String, RichPageWidget>() {
            @Override
            @GwtIncompatible
            @Nullable
            public RichPageWidget runNNWithReturn(@NotNull String id) {
                // The qualified this reaches the selector's private get, and through it the
                // selector's project and revision fields.
                return RichPageWidgetSelectorImpl.this.get(id);
            }
        }.runNNWithReturn(param);
        
    }
    
    @Nullable
    @GwtIncompatible
    private RichPageWidget get(@NotNull String id) {
        // A switch on a String throws NullPointerException for a null id, and matching is exact
        // and case-sensitive. Each matching case builds a new widget instance, so two lookups of
        // the same built-in id return separate objects.
        switch (id) {
        
        case "com.cydevia.pageParametersForm":
            return new PageParametersFormWidget();
        
        case "com.cydevia.table":
            return new TableWidget();
        
        case "com.cydevia.countOfObjects":
            return new CountOfObjectsWidget();
        
        case "com.cydevia.activityStream":
            return new ActivityStreamWidget();
        
        case "com.cydevia.spaceIndexWidget":
            return new SpaceIndexWidget();
        
        case "com.cydevia.livePlan":
            return new LivePlanWidget();
        
        case "com.cydevia.scriptBlock":
            return new ScriptBlockWidget();
        
        case "com.cydevia.scriptInline":
            return new ScriptInlineWidget();
        
        case "com.cydevia.genericButton":
            return new GenericButtonWidget();
        
        case "com.cydevia.multiSetTrendChart":
            return new MultiDataSetTrendChartWidget();
        
        case "com.cydevia.separateByTrendChart":
            return new SeparateByTrendChartWidget();
        
        case "com.cydevia.multiSetPieChart":
            return new MultiDataSetPieChartWidget();
        
        case "com.cydevia.separateByPieChart":
            return new SeparateByPieChartWidget();
        
        case "com.cydevia.intervalFieldChart":
            return new IntervalFieldChartWidget();
        
        case "com.cydevia.scriptedChart":
            return new ScriptedChartWidget();
        
        case "com.cydevia.burnDownChart":
            return new BurnDownChartWidget();
        
        case "com.cydevia.burnUpChart":
            return new BurnUpChartWidget();
        
        case "com.cydevia.planLabel":
            return new PlanLabelWidget();
        
        case "com.cydevia.planStatusButton":
            return new PlanStatusButtonWidget();
        
        case "com.cydevia.planOpenInTableButton":
            return new PlanOpenInTableButtonWidget();
        
        case "com.cydevia.planProgress":
            return new PlanProgressWidget();
        
        case "com.cydevia.planActivityStream":
            return new PlanActivityStreamWidget();
        
        case "com.cydevia.plan.workItemsBoard":
            return new WorkItemsBoardWidget();
        
        case "com.cydevia.testRunLabel":
            return new TestRunLabelWidget();
        
        case "com.cydevia.testRunStatusButton":
            return new TestRunStatusButtonWidget();
        
        case "com.cydevia.testRunOpenInTableButton":
            return new TestRunOpenInTableButtonWidget();
        
        case "com.cydevia.testRunImportTestResults":
            return new TestRunImportTestResultsWidget();
        
        // This id maps to TestRunExportTestResultsWidget; the string must stay equal to the one
        // the registry lists.
        case "com.cydevia.testRunExcelExport":
            return new TestRunExportTestResultsWidget();
        
        case "com.cydevia.testRunImportAutomatedTestResults":
            return new TestRunImportAutomatedTestResultsWidget();
        
        case "com.cydevia.testRunSignatures":
            return new TestRunSignaturesWidget();
        
        case "com.cydevia.testRunActivityStream":
            return new TestRunActivityStreamWidget();
        
        case "com.cydevia.testRunTestRecords":
            return new TestRunTestRecordsWidget();
        
        case "com.cydevia.testRunOverview":
            return new TestRunOverviewWidget();
        
        case "com.cydevia.testWidget":
            // Resolved whether or not the debug property is set; the registry lists this id only
            // when it is set.
            return new TestRichPageWidget();
        }
        
        // Only reached for ids missing from the switch, so neither a script nor a registered
        // widget can replace a built-in id. For example, "com.cydevia.table" yields a TableWidget
        // even if the registry map holds that key. A non-null script widget also shadows a
        // registered widget with the same id.
        RichPageWidget result = new SvnScriptWidgets(projectId, revision, registry.transaction).getWidget(id);
        if (result != null) {
            return result;
        }
        
        // The final stage: whatever this map lookup returns is what id() returns for an id that
        // neither the switch nor the script stage knows.
        return registry.getRegisteredWidgets().get(id);
    }
    
    private void checkFinished() {
        // Called first by every public method, before any state change or lookup.
        if (finished) {
            throw new IllegalStateException("selection was already finished");
        }
    }
    
}
