/*
 * Renders a plan burn chart as a wiki macro. The constructor parses the macro's parameters once.
 * render collects plan statistics in a read-only transaction and passes them to the chart builder
 * chosen by the subclass, whose script text goes straight into the HTML output. Validation,
 * permission and advanced checks delegate to the parsed parameters or to
 * PlanBurnAdvancedValidator, and the license check asks the tracker policy whether plans may be
 * used.
 */
package com.cydevia.alm.ui.server.wiki.plan.burn;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.server.api.model.rp.widget.PlanBurnAdvancedValidator;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.ui.server.wiki.macro.HighchartWikiMacro;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacro;
import com.cydevia.platform.core.PlatformContext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractPlanBurnMacro implements HighchartWikiMacro {
    
    @NotNull
    protected final PlanBurnMacroParameters parameters;
    /**
     * Looked up once when the class loads and shared by all instances; only hasLicense uses it.
     */
    @NotNull
    private static final ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    
    public AbstractPlanBurnMacro(@NotNull MacroContext context, @NotNull PlainMacro plainMacro) {
        super();
        this.parameters = new PlanBurnMacroParameters(context, plainMacro);
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder) {
        // A new collector and a new chart builder are made on every render. This matters because
        // BurnChartBuilder appends to its own buffers and each instance suits one generate call.
        final PlanStatisticsCollector planStatisticsCollector = new PlanStatisticsCollector(new ReadOnlyTransactionImpl(), 
                parameters.getPlanNewApi(), parameters.getScale(), parameters.getBaseDate());
        builder.html(createChartBuilder().generate(planStatisticsCollector));
    }

    @NotNull
    protected abstract BurnChartBuilder createChartBuilder();

    @Override
    public boolean advancedValidation(@NotNull HtmlBuilder parentBuilder) {
        return new PlanBurnAdvancedValidator(ServerUiContext.getInstance(), parameters.getPlan()).validateForMacro(parentBuilder);
    }

    @Override
    @NotNull
    public Map<String, String> validate() {
        return parameters.validate();
    }

    @Override
    public boolean hasPermission() {
        return parameters.hasPermissions();
    }

    @Override
    public boolean hasLicense() {
        return trackerService.getTrackerPolicy().canUsePlans();
    }
    
    @NotNull
    public PlanBurnMacroParameters getParameters() {
        return parameters;
    }

    @Override
    public boolean isAvailableInCompare() {
        return false;
    }
}
