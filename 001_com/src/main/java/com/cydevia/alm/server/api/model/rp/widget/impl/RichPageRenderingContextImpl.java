/*
 * Server-side rendering context for rich pages. It carries the rendered object, the URL, page and
 * widget parameters, and a render target, and it builds HTML, charts, JS actions and Velocity
 * engines and contexts from them. Callers configure it through the chained setters, and setting
 * page or widget parameters also points each parameter back at this context. The render target
 * chooses between builder variants: PDF output gets server-side chart builders wired to the PDF
 * report, while other output gets client-side ones. Velocity contexts expose this object and its
 * data under the public key constants.
 */
package com.cydevia.alm.server.api.model.rp.widget.impl;

import com.cydevia.alm.server.api.utils.js.impl.JsActionsBuilderImpl;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.rp.RichPage;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageRenderingContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetDependenciesContext;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.charts.ChartBuilderFactory;
import com.cydevia.alm.shared.api.utils.charts.CydeviaChartBuilder;
import com.cydevia.alm.shared.api.utils.charts.highcharts.CustomHighchartBuilder;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HighchartBuilder;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictMap;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.html.BrowserType;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.InternalHtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.js.JsActionsBuilder;
import com.cydevia.alm.shared.rpe.MessageLevel;
import com.cydevia.alm.shared.rpe.RpeMessageRenderer;
import com.cydevia.alm.shared.util.VelocityContextInitializer;
import com.cydevia.alm.tracker.web.internal.server.PdfExportChartReport;
import com.cydevia.alm.ui.server.VelocityFactory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.LogSystem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public class RichPageRenderingContextImpl extends RichPageContextImpl implements RichPageRenderingContext,
		RichPageWidgetDependenciesContext {

	@NotNull
	public static final String renderingContextKey = "renderingContext";
	@NotNull
	public static final String dependenciesContextKey = "dependenciesContext";
	@NotNull
	public static final String pageContextKey = "pageContext";

	@NotNull
	public static final String pageKey = "page";
	@NotNull
	public static final String planKey = "plan";
	@NotNull
	public static final String testRunKey = "testRun";
	@NotNull
	public static final String objectKey = "object";
	@NotNull
	public static final String pageParametersKey = "pageParameters";
	@NotNull
	public static final String urlParametersKey = "urlParameters";
	@NotNull
	public static final String parametersKey = "parameters";

	/**
	 * Defaults to PREVIEW until setTarget is called, and every builder and chart choice below
	 * reads it.
	 */
	@NotNull
	private RichTextRenderTarget target = RichTextRenderTarget.PREVIEW;

	/**
	 * The concrete type of this object decides what page(), plan() and testRun() return, and its
	 * reference supplies the scope and the Velocity revision; when it is null, the global scope
	 * and the baseline revision are used.
	 */
	@Nullable
	private ModelObject object;

	@NotNull
	protected ReadOnlyStrictMap<String, String> urlParameters = ImmutableStrictMap.EMPTY;

	@NotNull
	protected ReadOnlyStrictMap<String, ? extends RichPageParameter> pageParameters = ImmutableStrictMap.EMPTY;

	@NotNull
	protected ReadOnlyStrictMap<String, ? extends RichPageParameter> parameters = ImmutableStrictMap.EMPTY;

	/**
	 * Stays empty until setPageContext installs an unmodifiable copy, so callers only ever get a
	 * read-only map.
	 */
	@NotNull
	protected Map<Object, Object> pageContext = Collections.emptyMap();

	/**
	 * Only read when a server-side chart builder is created, so setReport must run before
	 * createChartBuilder or createHighchartBuilder for the report to reach that builder.
	 */
	private PdfExportChartReport report;

	public RichPageRenderingContextImpl(@NotNull InternalReadOnlyTransaction transactionParam) {
		this(transactionParam, null);
	}

	public RichPageRenderingContextImpl(@NotNull InternalReadOnlyTransaction transactionParam,
			@Nullable Scope displayedScopeParam) {
		super(transactionParam, displayedScopeParam);
	}

	@NotNull
	public final RichPageRenderingContextImpl setTarget(@NotNull RichTextRenderTarget target) {
		this.target = target;
		// The target must be assigned first, because createHtmlFragmentBuilder reads it; later
		// users of builderTarget then follow the new target.
		this.builderTarget = this.createHtmlFragmentBuilder().target();
		return this;
	}

	@NotNull
	public final RichPageRenderingContextImpl setObject(@Nullable ModelObject object) {
		this.object = object;
		return this;
	}

	@NotNull
	public final RichPageRenderingContextImpl setUrlParameters(@NotNull ReadOnlyStrictMap<String, String> urlParameters) {
		this.urlParameters = urlParameters.toImmutable();
		return this;
	}

	@NotNull
	public final RichPageRenderingContextImpl setPageParameters(
			@NotNull ReadOnlyStrictMap<String, ? extends RichPageParameter> parameters) {
		this.pageParameters = parameters.toImmutable();
		// Links each parameter back to this context, and every value must be a
		// RichPageParameterInternal or the cast in setWidgetRenderContext throws
		// ClassCastException.
		this.setWidgetRenderContext(parameters.values());
		return this;
	}

	@NotNull
	public final RichPageRenderingContextImpl setParameters(
			@NotNull ReadOnlyStrictMap<String, ? extends RichPageParameter> parameters) {
		this.parameters = parameters.toImmutable();
		this.setWidgetRenderContext(parameters.values());
		return this;
	}

	@Override
	@NotNull
	public final <T extends RichPageParameter> T parameter(@NotNull String id) {
		RichPageParameter parameter = this.parameters.get(id);
		if (parameter != null) {
			@SuppressWarnings("unchecked")
			T result = (T) parameter;
			return result;
		}
		throw new IllegalArgumentException("Parameter for id: " + id + " is not defined");
	}

	protected final void setWidgetRenderContext(@NotNull Iterable<? extends RichPageParameter> parameters) {
		for (RichPageParameter parameter : parameters) {
			RichPageParameterInternal internalParameter = (RichPageParameterInternal) parameter;
			internalParameter.setRenderingContext(this);
		}
	}

	@Override
	@NotNull
	public final RichTextRenderTarget target() {
		return this.target;
	}

	@Override
	@NotNull
	public final HtmlFragmentBuilder createHtmlFragmentBuilder() {
		// The current render target picks the matching builder from the factory that the UI
		// context provides, so the output follows whatever target was last set.
		return this.target.selectBuilderTarget(this.transaction.context().createHtmlFragmentBuilderFor());
	}

	@NotNull
	public final Scope scope() {
		// Uses the object's reference scope when an object is set; with no object it falls back to
		// the global scope from the UI context.
		return this.object != null ? this.object.getReference().scope() : this.transaction.context().createScope()
				.global();
	}

	@Override
	@Nullable
	public final RichPage page() {
		// Returns the object only when it is a RichPage and null otherwise; plan() and testRun()
		// follow the same instanceof pattern.
		return (this.object instanceof RichPage) ? (RichPage) this.object : null;
	}

	@Override
	@Nullable
	public final Plan plan() {
		return (this.object instanceof Plan) ? (Plan) this.object : null;
	}

	@Override
	@Nullable
	public final TestRun testRun() {
		return (this.object instanceof TestRun) ? (TestRun) this.object : null;
	}

	@Override
	@Nullable
	public ModelObject object() {
		return this.object;
	}

	@Override
	@NotNull
	@SuppressWarnings("unchecked")
	public final ReadOnlyStrictMap<String, RichPageParameter> pageParameters() {
		return (ReadOnlyStrictMap<String, RichPageParameter>) this.pageParameters;
	}

	@Override
	@NotNull
	public final ReadOnlyStrictMap<String, String> urlParameters() {
		return this.urlParameters;
	}

	@Override
	@NotNull
	public final String generateUniqueElementId() {
		// Ids take the form cydevia_uid_ followed by the current System.nanoTime() value, for
		// example cydevia_uid_123456789.
		return "cydevia_uid_" + System.nanoTime();
	}

	@Override
	@NotNull
	public final String renderInfo(@NotNull String message) {
		// Each message is rendered into a builder from createHtmlFragmentBuilder, so the markup
		// suits the current target; renderWarning and renderError differ only in the MessageLevel.
		HtmlFragmentBuilder builder = this.createHtmlFragmentBuilder();
		RpeMessageRenderer.renderMessage(MessageLevel.INFO, builder, message);
		return builder.toString();
	}

	@Override
	@NotNull
	public final String renderWarning(@NotNull String message) {
		HtmlFragmentBuilder builder = this.createHtmlFragmentBuilder();
		RpeMessageRenderer.renderMessage(MessageLevel.WARNING, builder, message);
		return builder.toString();
	}

	@Override
	@NotNull
	public final String renderError(@NotNull String message) {
		HtmlFragmentBuilder builder = this.createHtmlFragmentBuilder();
		RpeMessageRenderer.renderMessage(MessageLevel.ERROR, builder, message);
		return builder.toString();
	}

	@NotNull
	private final ChartBuilderFactory createChartBuilderFactory() {
		return this.transaction.context().createChartBuilderFor();
	}

	@Override
	@NotNull
	public final CydeviaChartBuilder createChartBuilder() {
		BrowserType browserType = this.transaction.context().browserType();
		// Server-side charts are used for PDF output and for print output in Internet Explorer,
		// including IE11, and every other case gets a client chart. For example, a print target in
		// a non-IE browser goes to clientChart.
		if (this.target.isPdf() || (this.target.isPrint() && (browserType.isIE() || browserType.isIE11()))) {
			CydeviaChartBuilder result = this.createChartBuilderFactory().serverChart();
			// The built result is cast through Object to PdfExportChartReport.Provider so the
			// report can be attached, which depends on the server chart's build output
			// implementing that interface.
			PdfExportChartReport.Provider builderProvider = (PdfExportChartReport.Provider) (Object) result
					.build();
			builderProvider.setReport(this.report);
			return result;
		} else {
			return this.createChartBuilderFactory().clientChart();
		}
	}

	@Override
	@NotNull
	public final HighchartBuilder createHighchartBuilder() {
		// Unlike createChartBuilder, only PDF targets get the server Highchart here, and print
		// output in Internet Explorer still uses the client builder.
		if (this.target.isPdf()) {
			HighchartBuilder result = this.createChartBuilderFactory().serverHighchart();
			PdfExportChartReport.Provider builderProvider = (PdfExportChartReport.Provider) result;
			builderProvider.setReport(this.report);
			return result;
		} else {
			return this.createChartBuilderFactory().clientHighchart();
		}
	}

	public final void setReport(@NotNull PdfExportChartReport report) {
		this.report = report;
	}

	@Override
	@NotNull
	public CustomHighchartBuilder createCustomHighchartBuilder() {
		// The cast requires both the server and the client Highchart builders from the factory to
		// be CustomHighchartBuilder instances.
		return (CustomHighchartBuilder) this.createHighchartBuilder();
	}

	@NotNull
	public final VelocityEngine createVelocityEngine(@NotNull Logger logger) {
		return this.createVelocityEngine(new VelocityFactory(logger), null);
	}

	@NotNull
	public final VelocityEngine createVelocityEngine(@NotNull LogSystem logSystem) {
		return this.createVelocityEngine(new VelocityFactory(), logSystem);
	}

	/**
	 * Resolves the project and revision for the SVN macro configuration. Both come from the
	 * object's reference when an object is set, and a missing revision falls back to the context's
	 * baseline revision. With no object, projectId stays null and only the baseline revision is
	 * used.
	 */
	@NotNull
	private VelocityEngine createVelocityEngine(@NotNull VelocityFactory factory, @Nullable LogSystem logSystem) {
		String projectId = null;
		String revision = null;
		if (this.object != null) {
			ModelObjectReference reference = this.object.getReference();
			projectId = reference.scope().projectId();
			revision = reference.requestedRevision();
		}

		if (revision == null) {
			revision = this.transaction.context().baselineRevision();
		}

		ExtendedProperties configuration = factory.createConfigurationWithSvnMacros(this.transaction, projectId,
				revision);
		// Uses the given LogSystem when one is passed; the Logger overload passes null here and
		// relies on the factory it built with that logger.
		return (logSystem != null) ? factory.engine(configuration, logSystem) : factory.engine(configuration);
	}

	@NotNull
	public VelocityContext createVelocityContext() {
		return this.createVelocityContext(renderingContextKey);
	}

	@NotNull
	public VelocityContext createVelocityContextForDependecies() {
		VelocityContext context = this.createVelocityContext(dependenciesContextKey);
		// Dependency contexts also expose the widget parameters under parametersKey, which the
		// plain rendering context does not do.
		context.put(parametersKey, this.parameters);
		return context;
	}

	@NotNull
	private VelocityContext createVelocityContext(@NotNull String key) {
		// This object is added under the given key, so templates reach it as renderingContext or
		// dependenciesContext, and subclasses can add entries by overriding addParametersToContext
		// or addObjectToContext.
		VelocityContext context = new VelocityContextInitializer(this.transaction).create();
		context.put(key, this);
		this.addParametersToContext(context);
		this.addObjectToContext(context);
		return context;
	}

	protected void addParametersToContext(@NotNull VelocityContext context) {
		context.put(pageParametersKey, this.pageParameters);
		context.put(urlParametersKey, this.urlParameters);
	}

	protected void addObjectToContext(@NotNull VelocityContext context) {
		context.put(pageKey, this.page());
		context.put(planKey, this.plan());
		context.put(testRunKey, this.testRun());
		// For a Plan object, page and testRun come back null, while plan and object both hold that
		// same Plan.
		context.put(objectKey, this.object());
	}

	@Override
	@NotNull
	public final Map<Object, Object> pageContext() {
		return this.pageContext;
	}

	public final void setPageContext(@NotNull Map<Object, Object> map) {
		// Copies the entries into a LinkedHashMap, which keeps their iteration order, and wraps it
		// as unmodifiable, so later changes to the caller's map do not show through pageContext().
		LinkedHashMap<Object, Object> copy = new LinkedHashMap<Object, Object>(map.size());
		copy.putAll(map);
		this.pageContext = Collections.unmodifiableMap(copy);
	}

	@Override
	@NotNull
	public Scope getDisplayedScope() {
		// Falls back to scope(), meaning the object's scope or the global scope, when no displayed
		// scope was given; RichPageWidgetContextImpl instead falls straight back to the global
		// scope.
		return this.displayedScope != null ? this.displayedScope : this.scope();
	}

	@Override
	@NotNull
	public JsActionsBuilder createJsActionsBuilder() {
		// Selects the HTML builder for the current target in the same way as
		// createHtmlFragmentBuilder, then casts its target to the internal type that
		// JsActionsBuilderImpl takes.
		InternalHtmlBuilderTarget target = (InternalHtmlBuilderTarget) this.target.selectBuilderTarget(
				this.transaction.context().createHtmlBuilderFor()).target();
		return new JsActionsBuilderImpl(this, target);
	}

}
