/*
 * Base class for rich page widgets that work on a single test run. Subclasses call
 * defineTestRunParameter from their parameter definitions to register the test run selector under
 * the "testRun" key. They can override the hook methods to change its default query, its title and
 * whether it acts as a dependency source. The class also provides the test run tag and a collapsed
 * "advanced" parameter group builder.
 */
package com.cydevia.alm.server.api.model.rp.widget.tr;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ObjectSelectorParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractTestRunWidgetImpl extends RichPageWidget {

    /**
     * The key under which the selector is stored; AbstractTestRunWidgetRenderer reads the chosen
     * test run back through this same key.
     */
    public static final String testRunParameter = "testRun";
    
    protected void defineTestRunParameter(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
        // The selector accepts only test runs, starts from the current object, adds the current
        // scope to its default query, and sorts by "created"; the query, title and dependency flag
        // come from the overridable hooks below.
        ObjectSelectorParameter parameter = factory.objectSelector(getTestRunParameterTitle(factory.context().localization()))
                .allowedPrototypes(PrototypeEnum.TestRun)
                .current()
                .addCurrentScopeToDefaultQuery(true)
                .defaultQuery(getTestRunDefaultQuery())
                .defaultSort("created")
                .dependencySource(isTestRunParameterDepencySource())
                .build();
        parameters.put(testRunParameter, parameter);
    }
    
    @Nullable
    protected String getTestRunDefaultQuery() {
        // The default lists only test runs that have no finishedOn value, which means runs that
        // have not finished.
        return "*:* AND NOT HAS_VALUE:finishedOn";
    }
    
    @NotNull
    protected String getTestRunParameterTitle(@NotNull SharedLocalization localization) {
        return localization.getString("richpages.widget.testrun.parameters.testRun");
    }
    
    protected boolean isTestRunParameterDepencySource() {
        // Subclasses that have parameters depending on the chosen test run return true, as
        // TestRunExportTestResultsWidget does.
        return false;
    }
    
    @Override
    @NotNull
    public Iterable<String> getTags(@NotNull SharedContext context) {
        return new ImmutableStrictList<String>(context.localization().getString("richpages.widget.tag.testRuns"));
    }
    
    @NotNull
    protected CompositeParameter.Builder createAdvancedParameterBuilder(@NotNull ParameterFactory factory) {
        // Returns the builder rather than a finished parameter, so subclasses can add their own
        // children before calling build.
        return factory.composite(factory.context().localization().getString("richpages.widget.advanced")).collapsedByDefault(true);
    }

}
