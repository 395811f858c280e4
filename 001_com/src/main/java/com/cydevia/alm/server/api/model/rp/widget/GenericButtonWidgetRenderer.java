/*
 * Turns the generic button's parameters into a rendered button. All validation and script
 * evaluation happen in the constructor, and render only writes HTML. The constructor stops at the
 * first problem it reports with reportWarning, and later script steps check hasWarning, so fields
 * set after that point stay null. render reuses OpenInTableButtonWidgetRenderer and overrides its
 * link attributes to choose between a plain href and an onClick script, depending on the render
 * target.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ScriptParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ScriptRenderResult;
import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.html.style.ColorProperty;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.core.util.graphics.Color;
import com.cydevia.core.util.xml.HTMLColorParser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericButtonWidgetRenderer extends AbstractWidgetRenderer {

	/**
	 * Set first, and falling back to a localized default, so a label exists even when the
	 * constructor returns early.
	 */
	@NotNull
	private String label;
	@Nullable
	private String sublabel;
	@Nullable
	private String url;
	@Nullable
	private String onClickHandler;
	@Nullable
	private String disabledReason;
	@Nullable
	private Color labelColor;
	
	public GenericButtonWidgetRenderer(@NotNull RichPageWidgetCommonContext context) {
		super(context);
		this.label = getLabel();
		
		// labelColor is read from the advanced composite. An unparsable color ends construction
		// here, leaving url, sublabel, disabledReason and onClickHandler null.
		String labelColorStr = stringParameterValue(GenericButtonWidget.labelColor, true);
		if (labelColorStr != null) {
			this.labelColor = HTMLColorParser.parse(ColorProperty.decodeColor(labelColorStr));
			if (this.labelColor == null) {
				reportWarning(this.localization.getString("richpages.widget.scripting.genericButton.invalidColorValue", parameterLabel(GenericButtonWidget.labelColor, true)));
				return;
			}
		}
		
		this.url = stringParameterValue(GenericButtonWidget.url, false);
		
		// At least one of url or action must be set. The action check looks at the raw script
		// text, not at its rendered result.
		if (this.url == null && scriptParameterValue(GenericButtonWidget.action, false) == null) {
			reportWarning(this.localization.getString("richpages.widget.scripting.genericButton.noUrlAndAction"));
			return;
		}
		
		// tryRenderScriptParameter does nothing once a warning exists. So a failing sublabel
		// script also skips the disabled script, and the check below then skips the action.
		this.sublabel = tryRenderScriptParameter(GenericButtonWidget.sublabel, false);
		this.disabledReason = tryRenderScriptParameter(GenericButtonWidget.disabled, true);
		if (hasWarning()) {
			return;
		}
		
		// The action script is evaluated only in targets other than editor and print, and only
		// when the disabled script produced no non-blank content. For example, a disabled script
		// yielding "Locked" leaves onClickHandler null.
		if (isActionEnabled() && this.disabledReason == null) {
			this.onClickHandler = tryRenderScriptParameter(GenericButtonWidget.action, false);
		}
	}

	@Override
	protected void render(@NotNull HtmlFragmentBuilder builder) {
		OpenInTableButtonWidgetRenderer button = new OpenInTableButtonWidgetRenderer(this.label, this.sublabel, null) {
			@Override
			protected void configureLinkAttributes(@NotNull HtmlTagBuilder a) {
				if (GenericButtonWidgetRenderer.this.isActionEnabled() && GenericButtonWidgetRenderer.this.disabledReason == null) {
					// The href is set when there is a URL and either no click handler or a PDF
					// target. PDF output never gets onClick, so there the URL is used even if an
					// action exists. With both url and action set in a normal target, only onClick
					// is written.
					if (GenericButtonWidgetRenderer.this.url != null && (GenericButtonWidgetRenderer.this.onClickHandler == null || GenericButtonWidgetRenderer.this.context.target().isPdf())) {
						a.attributes().target("_top").href(HtmlLinkFactory.fromEncodedUrl(GenericButtonWidgetRenderer.this.url));
					}
					if (GenericButtonWidgetRenderer.this.onClickHandler != null && !GenericButtonWidgetRenderer.this.context.target().isPdf()) {
						// The handler is script text placed in an attribute, so it goes through
						// the builder target's attribute escaping.
						a.attributes().onClick(builder.target().escapeForAttribute(GenericButtonWidgetRenderer.this.onClickHandler));
					}
				}
			}
		};
		// The disabled state takes precedence: the label color is applied only to a button that is
		// not disabled.
		if (this.disabledReason != null) {
			button.setDisabled(this.disabledReason);
		} else if (this.labelColor != null) {
			button.setLabelColor(this.labelColor.toHexString());
		}
		button.render(this.context, builder);
	}
	
	@NotNull
	private String getLabel() {
		String label = stringParameterValue(GenericButtonWidget.label, false);
		return label == null ? this.localization.getString("richpages.widget.scripting.genericButton.parameters.label.default") : label;
	}
	
	private boolean isActionEnabled() {
		RichTextRenderTarget target = this.context.target();
		return !target.isEditor() && !target.isPrint();
	}
	
	@NotNull
	private String parameterLabel(@NotNull String parameterName, boolean useAdvanced) {
		return parameter(parameterName, useAdvanced).label();
	}
	
	@Nullable
	private String stringParameterValue(@NotNull String parameterName, boolean useAdvanced) {
		StringParameter parameter = (StringParameter) parameter(parameterName, useAdvanced);
		// Blank values become null, so callers can test for absence with == null.
		return StringUtils.getNullOrNotEmptyTrimmed(parameter.value());
	}
	
	@Nullable
	private String scriptParameterValue(@NotNull String parameterName, boolean useAdvanced) {
		ScriptParameter parameter = (ScriptParameter) parameter(parameterName, useAdvanced);
		return StringUtils.getNullOrNotEmptyTrimmed(parameter.value());
	}
	
	/**
	 * Returns null when a warning already exists, when the script is blank, or when its output is
	 * blank. Returns null as well when rendering fails, after recording the failure's message as a
	 * warning.
	 */
	@Nullable
	private String tryRenderScriptParameter(@NotNull String parameterName, boolean useAdvanced) {
		if (!hasWarning()) {
			ScriptParameter parameter = (ScriptParameter) parameter(parameterName, useAdvanced);
			if (!StringUtils.isEmptyTrimmed(parameter.value())) {
				ScriptRenderResult result = parameter.render();
				if (result.isSuccessful()) {
					return StringUtils.getNullOrNotEmptyTrimmed(result.content());
				} else {
					reportWarning(ObjectUtils.notNull(result.errorMessage()));
				}
			}
		}
		return null;
	}
	
	@NotNull
	private RichPageParameter parameter(@NotNull String parameterName, boolean useAdvanced) {
		// useAdvanced looks the name up inside the "advanced" composite instead of among the
		// top-level context parameters.
		return useAdvanced ? advancedParameters().get(parameterName) : this.context.parameter(parameterName);
	}
	
	@NotNull
	private CompositeParameter advancedParameters() {
		return (CompositeParameter) this.context.parameter("advanced");
	}

}
