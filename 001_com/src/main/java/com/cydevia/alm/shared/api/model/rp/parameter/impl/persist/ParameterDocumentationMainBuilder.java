/*
 * Generates a standalone HTML reference page describing how every parameter type and every
 * registered widget's parameters are persisted. The page starts with a table of contents, then has
 * one h2 per RichPageParameterEnum value, filled by each parameter's buildDocumentation calling
 * back variant, details and allowedValues. After that comes one h2 per widget id, filled by
 * persisting each widget's parameter definitions into documentation builders. The h2 ids equal
 * type names and widget ids, so the table-of-contents links and the data-type links resolve inside
 * the page. At most one variant is open at a time, and each new section or the end of a type
 * finishes it.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.persist;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterFactoryImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.ParameterDocumentationBuilder.Mode;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRegistry;
import com.cydevia.alm.shared.api.model.rp.widget.internal.RichPageWidgetRegistryImpl;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParameterDocumentationMainBuilder {

	private static final String WIDGETS_HEADING_ID = "headingWidgets";
	private static final String WIDGETS_HEADING = "Parameters of widgets";
	private static final String PARAMETERS_HEADING_ID = "headingParameters";
	private static final String PARAMETERS_HEADING = "Parameters persistence reference";

	private final HtmlFragmentBuilder fragmentBuilder = UiContextFactory.getInstance().createHtmlFragmentBuilderFor().notifications();

	@NotNull
	private final HtmlContentBuilder builder;
	/**
	 * Type of the parameter currently being documented. It is set by build before
	 * buildDocumentation runs, so variant can pass it to the variant builder.
	 */
	private RichPageParameterEnum currentType;
	/**
	 * Variant builder whose closing tag is still pending, or null.
	 */
	private ParameterDocumentationBuilder currentVariant;

	public ParameterDocumentationMainBuilder() {

		// The head and its CSS are written as raw HTML before the body tag. The rule indents each
		// div nested in a div by 10px, so nested parameters show their depth.
		fragmentBuilder.html("<html>\n" + //
				"<head><style>" + //
				"div>div{padding-left:10px;}" + //
				"</style></head>\n"//
		);

		builder = fragmentBuilder.tag().byName("body").append();
	}

	@NotNull
	public String toHtml() {
		return fragmentBuilder.toString();
	}

	@GwtIncompatible
	public static void main(String[] args) throws FileNotFoundException, IOException {
		// Writes parameters.html into the working directory, and try-with-resources closes the
		// stream even when generation fails.
		try (FileOutputStream out = new FileOutputStream("parameters.html")) {
			execute(out);
		}
	}

	@GwtIncompatible
	public static void execute(@NotNull OutputStream out) throws IOException {
		ParameterDocumentationMainBuilder mainBuilder = new ParameterDocumentationMainBuilder();
		mainBuilder.build();
		String content = mainBuilder.toHtml();
		// getBytes without an argument encodes with the platform default charset.
		out.write(content.getBytes());
	}

	@GwtIncompatible
	private void build() {
		// This order sets the page layout: table of contents first, then parameter types, then
		// widgets.
		addTableOfContent();
		builParametersReference();
		buildWidgetsReference();
	}

	@GwtIncompatible
	private void buildWidgetsReference() {
		HtmlTagBuilder h1 = builder.tag().h1();
		h1.attributes().id(WIDGETS_HEADING_ID);
		h1.append().text(WIDGETS_HEADING);

		addWidgetsIntroduction();

		// The registry is built and queried exactly as in addWidgetsToc, whose links point at the
		// h2 ids written here.
		RichPageWidgetRegistry widgetRegistry = new RichPageWidgetRegistryImpl(null);

		for (String widgetId : widgetRegistry.getAvailableWidgetIds(null)) {

			HtmlTagBuilder h2 = builder.tag().h2();
			h2.attributes().id(widgetId);
			h2.append().text(widgetId);

			RichPageWidget widget = ObjectUtils.notNull(widgetRegistry.getWidget().id(widgetId));
			buildWindgetParameters(widget);
		}
	}

	private void addWidgetsIntroduction() {
		builder.html("Attributes <i>type</i> are not actually persisted, they are here for documentation purpose.<br/>\n" + //
				"The Same applies also to element with id \"elementDefinition\" in the " + RichPageParameterEnum.Multi + " parameter and \"" + //
				"allowedPrototypes\" in " + RichPageParameterEnum.ObjectSelector + " <br/>\n<br/>\n"//
				+ "The default String values show the localization keys instead of the value."); //
	}

	@GwtIncompatible
	private void buildWindgetParameters(@NotNull RichPageWidget widget) {
		UiContext uiContext = ServerUiContext.getInstance();
		ScopeFactoryImpl scopeFactory = new ScopeFactoryImpl();
		ParameterFactoryImpl parameterFactory = new ParameterFactoryImpl(uiContext, scopeFactory.global());
		ReadOnlyStrictMap<String, RichPageParameter> parameters = widget.getParametersDefinition(parameterFactory);

		// Each definition is persisted into a documentation builder in widget definition mode,
		// which shows its key as the id and its type in italics. finished closes the sub element
		// after persist returns.
		for (Map.Entry<String, RichPageParameter> entry : parameters.entrySet()) {
			RichPageParameterInternal parameter = (RichPageParameterInternal) entry.getValue();
			HtmlContentBuilder div = builder.tag().div().append();
			ParameterDocumentationBuilder sub = new ParameterDocumentationBuilder(div, entry.getKey(), null, parameter.getType(), Mode.widgetDefinitionParameter);
			parameter.persist(sub);
			sub.finished();
		}
	}

	@GwtIncompatible
	private void builParametersReference() {
		HtmlTagBuilder h1 = builder.tag().h1();
		h1.attributes().id(PARAMETERS_HEADING_ID);
		h1.append().text(PARAMETERS_HEADING);

		addParametersIntroduction();

		UiContext uiContext = ServerUiContext.getInstance();
		// One instance is created per enum value and documented by build.
		for (RichPageParameterEnum type : RichPageParameterEnum.values()) {
			RichPageParameterInternal richPageParameter = type.createInstance(uiContext);
			build(richPageParameter);
		}
	}

	@GwtIncompatible
	private void addTableOfContent() {

		HtmlTagBuilder ul = builder.tag().ul();
		HtmlTagBuilder li = ul.append().tag().li();

		HtmlTagBuilder a = li.append().tag().a();
		a.attributes().byName("href", "#" + PARAMETERS_HEADING_ID);
		a.append().text(PARAMETERS_HEADING);

		// Each section's nested ul is appended to the outer ul after the section's li, rather than
		// inside it.
		HtmlTagBuilder toc = ul.append().tag().ul();
		addParametersToc(toc.append());

		li = ul.append().tag().li();
		a = li.append().tag().a();
		a.attributes().byName("href", "#" + WIDGETS_HEADING_ID);
		a.append().text(WIDGETS_HEADING);

		toc = ul.append().tag().ul();
		addWidgetsToc(toc.append());
	}

	@GwtIncompatible
	private void addWidgetsToc(@NotNull HtmlContentBuilder builder) {

		RichPageWidgetRegistry widgetRegistry = new RichPageWidgetRegistryImpl(null);
		for (String widgetId : widgetRegistry.getAvailableWidgetIds(null)) {
			HtmlTagBuilder li = builder.tag().li();
			HtmlTagBuilder a = li.append().tag().a();
			a.attributes().byName("href", "#" + widgetId);
			a.append().text(widgetId);
		}
	}

	private void addParametersToc(@NotNull HtmlContentBuilder builder) {
		for (RichPageParameterEnum type : RichPageParameterEnum.values()) {
			HtmlTagBuilder li = builder.tag().li();
			HtmlTagBuilder a = li.append().tag().a();
			a.attributes().byName("href", "#" + type.name());
			a.append().text(type.name());
		}
	}

	private void addParametersIntroduction() {
		builder.html(//
				"Attributes in <i>italics</i> are used only in some cases.<br/>" + //
						"\nThe <i>" + HtmlRichPageParametersPersistor.ATTR_LABEL + "</i> and <i>" + HtmlRichPageParametersPersistor.ATTR_TYPE + "</i> are used only when the parameter is used as page parameter. Most parameters cannot be used as page parameters yet.<br/>" + //
						"\nThe <i>" + HtmlRichPageParameterPersistor.INHERIT + "</i> is used only when the parameter is used as widget parameter. And when it is used then the content of the element is ignored / not used.");
	}

	private void build(@NotNull RichPageParameterInternal parameter) {
		HtmlTagBuilder h2 = builder.tag().h2();
		currentType = parameter.getType();
		h2.attributes().id(currentType.name());
		h2.append().text(currentType.name());
		// The parameter calls variant, details or allowedValues here. The last variant stays open
		// until finishCurrentVariant below writes its closing tag.
		parameter.buildDocumentation(this);
		finishCurrentVariant();
	}

	/**
	 * Starts a sample of the current type's markup under an optional h3 heading, finishing any
	 * previous variant first. A null isWidgetParameter gives normal mode, true gives widget
	 * parameter mode and false gives page parameter mode. A blank name writes no heading.
	 */
	@NotNull
	public ParameterDocumentationBuilder variant(@Nullable String name, @Nullable Boolean isWidgetParameter) {
		finishCurrentVariant();

		if (!StringUtils.isEmptyTrimmed(name)) {
			HtmlTagBuilder h3 = builder.tag().h3();
			h3.append().text(name);
		}

		Mode mode = Mode.normal;
		if (isWidgetParameter != null) {
			mode = isWidgetParameter ? Mode.widgetParameter : Mode.pageParameter;
		}

		HtmlContentBuilder div = builder.tag().div().append();
		// The placeholder id and label appear as written in the sample markup.
		currentVariant = new ParameterDocumentationBuilder(div, "[parameter id]", "[Label]", currentType, mode);
		return currentVariant;
	}

	/**
	 * Closes the open variant, adds a line break and returns a fresh div for free-form details
	 * text.
	 */
	@NotNull
	public HtmlContentBuilder details() {
		finishCurrentVariant();
		builder.tag().br();

		return builder.tag().div().append();
	}

	/**
	 * Writes a line such as Allowed values for "key": A, B, listing enum names in the given order
	 * with a comma only between names. With no values, only the label is written.
	 */
	public void allowedValues(@NotNull String key, Enum... values) {
		finishCurrentVariant();
		builder.tag().br();
		builder.text("Allowed values for \"" + key + "\": ");

		boolean first = true;
		for (Enum value : values) {
			if (first) {
				first = false;
			} else {
				builder.text(", ");
			}
			builder.text(value.name());
		}
	}

	private void finishCurrentVariant() {
		if (currentVariant != null) {
			currentVariant.finished();
			currentVariant = null;
		}
	}
}
