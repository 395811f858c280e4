/*
 * Composite rich page parameter for a time axis, made of a from date, a to date and a scale, each
 * itself a parameter. Copy, initialize, update and the rendering context steps first run the base
 * behavior and then hand off to the three children in the order from, to, scale. Points and
 * intervals are computed by PointsProviderImpl from the rendering context's transaction, so
 * setRenderingContext must come before points() or intervals(). Only the widget form is supported:
 * initialize throws otherwise, and set() checks the flag first.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.date;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.TimeAxisInterval;
import com.cydevia.alm.shared.api.model.rp.parameter.TimeAxisParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.TimeAxisPoint;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterImplBase;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParameterInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParametersInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.ParameterDocumentationMainBuilder;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterPersistor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParametersPersistor;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageRenderingContext;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

public class TimeAxisParameterImpl extends ParameterImplBase<TimeAxisParameterImpl, TimeAxisParameterEditor> implements TimeAxisParameter {

    static final int defaultBaseDate = 1;

    /**
     * Package-private so the builder and editor in this package can reach the children directly.
     */
    DateParameterImpl from;
    DateParameterImpl to;
    TimeAxisScaleParameterImpl scale;

    /**
     * This constructor passes the label to the base class. The one-argument constructor below
     * builds the same default children but passes no label.
     */
    public TimeAxisParameterImpl(@NotNull String label, @NotNull UiContext context) {
        super(label);
        from = createFromDate(context);
        to = createToDate(context);
        scale = createTimeAxis(context);
    }

    public TimeAxisParameterImpl(@NotNull UiContext context) {
        this(createFromDate(context), createToDate(context), createTimeAxis(context));
    }

    private TimeAxisParameterImpl(@NotNull DateParameterImpl from, @NotNull DateParameterImpl to, @NotNull TimeAxisScaleParameterImpl timeAxisScale) {
        this.from = from;
        this.to = to;
        this.scale = timeAxisScale;
    }

    /**
     * All three children stay null with this constructor.
     */
    private TimeAxisParameterImpl() {

    }

    private static @NotNull DateParameterImpl createFromDate(@NotNull UiContext context) {
        // The default start is 30 days back, the back30 preset; the default end has shift 0, the
        // today preset.
        return new DateParameterImpl(context.localization().getString("richpages.parameter.timeAxis.from")).setRelative(-30);
    }

    private static @NotNull DateParameterImpl createToDate(@NotNull UiContext context) {
        return new DateParameterImpl(context.localization().getString("richpages.parameter.timeAxis.to")).setRelative(0);
    }

    private static @NotNull TimeAxisScaleParameterImpl createTimeAxis(@NotNull UiContext context) {
        return new TimeAxisScaleParameterImpl(context.localization().getString("richpages.parameter.timeAxis.horizontalScale"));
    }

    @Override
    public @NotNull RichPageParameterEnum getType() {
        return RichPageParameterEnum.TimeAxis;
    }

    @Override
    protected @NotNull TimeAxisParameterImpl createNewInstance() {
        // Each child makes its own fresh instance, so nothing is shared with this one. The label
        // is copied by hand because the private constructor does not set it.
        TimeAxisParameterImpl instance = new TimeAxisParameterImpl(from.createNewInstance(), to.createNewInstance(), scale.createNewInstance());
        instance.label = label;
        return instance;
    }

    @Override
    protected void copyValuesFrom(@NotNull TimeAxisParameterImpl other) {
        // Base values come first, then each child copies from its counterpart; other must have all
        // three children set.
        super.copyValuesFrom(other);
        from.copyValuesFrom(other.from);
        to.copyValuesFrom(other.to);
        scale.copyValuesFrom(other.scale);
    }

    private static final String keyFrom = "from";
    private static final String keyTo = "to";

    @Override
    public void persist(@NotNull RichPageParameterPersistor persistor) {
        // from and to are written under the named child entries "from" and "to". The scale writes
        // through persistImpl into the child collection itself, not under a key.
        final RichPageParametersPersistor childParameters = persistor.childParameters();
        from.persist(childParameters.add(keyFrom));
        to.persist(childParameters.add(keyTo));
        scale.persistImpl(childParameters);
    }

    @Override
    public void buildDocumentation(@NotNull ParameterDocumentationMainBuilder builder) {
        // Sets the widget flag before persisting the example variant; the flag stays set on this
        // instance afterwards.
        isWidgetParameter = true;
        persist(builder.variant(null, null));

        final HtmlContentBuilder details = builder.details();
        details.text("\"from\" and \"to\" are parameters of type: ");
        HtmlTagBuilder a = details.tag().a();
        {
            a.attributes().byName("href", "#" + RichPageParameterEnum.Date.name());
            a.append().text(RichPageParameterEnum.Date.name());
        }
        details.tag().br();
        details.text("\"scaleType\" and \"baseDate\" are presisted form: ");
        a = details.tag().a();
        {
            a.attributes().byName("href", "#" + RichPageParameterEnum.TimeAxisScale.name());
            a.append().text(RichPageParameterEnum.TimeAxisScale.name());
        }
        details.tag().br();
    }

    @Override
    public void initialize(@NotNull RichPageParameterInitializer initializer) {
        super.initialize(initializer);

        // Only the widget form can be read; any other use throws UnsupportedOperationException.
        if (isWidgetParameter) {
            initializeAsWidgetParameter(initializer);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    private void initializeAsWidgetParameter(@NotNull RichPageParameterInitializer initializer) {
        final RichPageParametersInitializer childParameters = initializer.getChildParameters();
        // Children are looked up with the same keys that persist writes, so keyFrom and keyTo must
        // stay the same for stored pages to be read back. The scale receives the parent
        // initializer.
        from.initialize(childParameters.get(keyFrom));
        to.initialize(childParameters.get(keyTo));
        scale.initialize(initializer);
    }

    @Override
    public @NotNull SharedWidget getEditorWidget(@NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        // The editor is created once and then reused; later calls ignore the context and callback
        // they pass in.
        if (editor == null) {
            editor = new TimeAxisParameterEditor(this, context, callback);
        }
        return editor.getUiProxy();
    }

    @Override
    public void validate() {
        // Before an editor exists, the call does nothing; after that, each child validates itself.
        if (editor == null) {
            return;
        }

        from.validate();
        to.validate();
        scale.validate();
    }

    @Override
    public @NotNull StrictMap<String, String> getUrlParameters() {
        // Not available for this parameter type; callers get UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public @NotNull ImmutableStrictList<TimeAxisPoint> points() {
        // Each call builds a new provider and recomputes the points. The rendering context must be
        // set, and its transaction is cast to InternalReadOnlyTransaction, so any other
        // transaction type throws ClassCastException.
        return new PointsProviderImpl(this).getPoints((InternalReadOnlyTransaction) renderingContext.transaction());
    }

    @Override
    public @NotNull ImmutableStrictList<TimeAxisInterval> intervals() {
        // Same path as points(): recomputed on every call from the current rendering context.
        return new PointsProviderImpl(this).getIntervals((InternalReadOnlyTransaction) renderingContext.transaction());
    }

    @Override
    public boolean usesSomePageParameter() {
        // The base helper checks the three children.
        return super.usesSomePageParameter(new StrictListImpl<ParameterImplBase>(from, to, scale));
    }

    @Override
    public void setRenderingContext(@NotNull RichPageRenderingContext renderingContext) {
        // The first call stores the context on the composite; the list overload, called second,
        // hands it on to the three children.
        super.setRenderingContext(renderingContext);
        super.setRenderingContext(new StrictListImpl<ParameterImplBase>(from, to, scale));
    }

    @Override
    public boolean pageParameterIdsChanged(@NotNull StrictMap<String, String> changedIds) {
        return super.pageParameterIdsChanged(changedIds, new StrictListImpl<ParameterImplBase>(from, to, scale));
    }

    @Override
    public void prepareForCutCopyToDifferentPage() {
        super.prepareForCutCopyToDifferentPage();
        // After the composite's own preparation, inheritance is also broken for each child.
        super.breakInheritanceForCutCopy(new StrictListImpl<ParameterImplBase>(from, to, scale));
    }

    @Override
    public void processAfterPastingFromDifferentPage() {
        super.processAfterPastingFromDifferentPage();
        // The composite is processed first, then each child.
        super.processAfterPastingFromDifferentPage(new StrictListImpl<ParameterImplBase>(from, to, scale));
    }

    @Override
    public @NotNull Setter set() {
        // Only widget parameters may be edited this way; the returned builder changes this
        // instance in place.
        checkIsWidgetParameter();
        return new TimeAxisParameterBuilder(this);
    }

    @Override
    public void updateFrom(@NotNull RichPageParameterInternal parameter) {
        super.updateFrom(parameter);
        // The cast requires another TimeAxisParameterImpl; any other type throws
        // ClassCastException.
        TimeAxisParameterImpl other = (TimeAxisParameterImpl) parameter;
        from.updateFrom(other.from);
        to.updateFrom(other.to);
        scale.updateFrom(other.scale);
    }

}
