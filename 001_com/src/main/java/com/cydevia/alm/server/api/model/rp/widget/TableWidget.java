/*
 * Defines a generic table widget for rich pages, tagged as generic and work-item related. It
 * supplies its icon, its localized label, details, description and tags. It also declares the
 * parameters an editor sets: a data set carrying column fields and a sort order, plus an advanced
 * group whose row count is preset to 50. Each render call builds a new TableWidgetRenderer from
 * the rendering context and returns its output.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.DataSetParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.FieldsParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.IntegerParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.SortingParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;

public class TableWidget extends RichPageWidget {

    public static final String ID = "com.cydevia.table";

    /*package*/ static final String PARAMETER_DATA_SET = "dataSet";

    /*package*/ static final String PARAMETER_COLUMNS = "columns";

    /*package*/ static final String PARAMETER_SORT_BY = "sortBy";

    /*package*/ static final String PARAMETER_TOP = "top";

    /**
     * Public no-argument constructor. No shown code calls it.
     */
    @SuppressWarnings("unused")
    public TableWidget() {
    }

    @Override
    @NotNull
    public String getIcon(@NotNull final RichPageWidgetContext widgetContext) {
        return "/cydevia/ria/images/widgets/table.png";
    }

    @Override
    @NotNull
    public String getLabel(@NotNull final SharedContext context) {
        return context.localization().getString("richpages.widget.table.label");
    }

    @Override
    @NotNull
    public String getDetailsHtml(@NotNull final RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.table.detailsHtml");
    }

    @Override
    @NotNull
    public String getDescriptionHtml(@NotNull final RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.table.descriptionHtml");
    }

    /**
     * Returns a new immutable list holding two localized tag labels on every call.
     */
    @Override
    @NotNull
    public Iterable<String> getTags(@NotNull final SharedContext context) {
        return new ImmutableStrictList<String>( //
                context.localization().getString("richpages.widget.tag.generic"), //
                context.localization().getString("richpages.widget.tag.workitems") //
        );
    }

    @Override
    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull final ParameterFactory factory) {
        final StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<String, RichPageParameter>();
        final SharedLocalization localization = factory.context().localization();

        // Columns and sort order are built first and then nested inside the data set rather than
        // placed in the top-level map. They are therefore reached through the data set parameter.
        final FieldsParameter columns = factory.fields(localization.getString("richpages.widget.table.columns")).build();
        final SortingParameter sortBy = factory.sorting(localization.getString("richpages.widget.table.sortBy")).build();
        final DataSetParameter dataSet = factory.dataSet(localization.getString("richpages.widget.table.dataSet")) //
                .add(PARAMETER_COLUMNS, columns) //
                .add(PARAMETER_SORT_BY, sortBy) //
                .build();
        parameters.put(PARAMETER_DATA_SET, dataSet);

        // The row count is preset to 50, separately from the space index widget's default of 20.
        final IntegerParameter top = factory.integer(localization.getString("richpages.widget.table.top")).value(50).build();
        // Collapsed by default, so the row limit stays hidden until the editor opens the advanced
        // section.
        final CompositeParameter advcanced = factory.composite(localization.getString("richpages.widget.advanced")) //
                .collapsedByDefault(true) //
                .add(PARAMETER_TOP, top) //
                .build();
        // Stored under the literal "advanced", the same key SpaceIndexWidget uses for its group,
        // rather than under one of the constants above.
        parameters.put("advanced", advcanced);

        return parameters;
    }

    @Override
    @NotNull
    public String renderHtml(@NotNull final RichPageWidgetRenderingContext context) {
        // A new renderer is created on each call, and its render() output is returned as the
        // widget HTML.
        return new TableWidgetRenderer(context).render();
    }
}
