/*
 * Shows how many objects a configured data set holds, as an inline rich-page widget with optional
 * text before and after the number. getParametersDefinition registers three parameters under the
 * key constants, and the nested Renderer reads them back under those keys and casts them to
 * DataSetParameter and StringParameter. The keys and parameter types on both sides must therefore
 * stay in step. Each renderHtml call builds a fresh Renderer. It resolves the data set once in its
 * constructor and then writes the text, wrapped in a link that opens the set in a table when such
 * a link exists and the target is not the editor.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.parameter.DataSet;
import com.cydevia.alm.shared.api.model.rp.parameter.DataSetParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public final class CountOfObjectsWidget extends RichPageWidget {
	
	public static final String ID = "com.cydevia.countOfObjects";

	/**
	 * Parameter keys shared by getParametersDefinition and the Renderer. They are package-private,
	 * so other classes in this package can refer to them too.
	 */
	static final String PARAMETER_DATA_SET = "dataSet";
	static final String PARAMETER_BEFORE = "before";
	static final String PARAMETER_AFTER = "after";

	
	public CountOfObjectsWidget() {
	}
	
	@Override
	public boolean isInline() {
		return true;
	}
	
	@Override
	@NotNull
	public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
		return "/cydevia/ria/images/widgets/objectCount.png";
	}
	
	@Override
	@NotNull
	public String getLabel(@NotNull SharedContext context) {
		return context.localization().getString("richpages.widget.countOfObjects.label");
	}

	@Override
	@NotNull
	public String getDetailsHtml(@NotNull RichPageWidgetContext widgetContext) {
		return widgetContext.localization().getString("richpages.widget.countOfObjects.detailsHtml");
	}
	
	@Override
	@NotNull
	public String getDescriptionHtml(@NotNull RichPageWidgetContext widgetContext) {
		return widgetContext.localization().getString("richpages.widget.countOfObjects.descriptionHtml");
	}
	
	@Override
	@NotNull
	public Iterable<String> getTags(@NotNull SharedContext context) {
		return new ImmutableStrictList<String>(
														context.localization().getString("richpages.widget.tag.generic"),
														context.localization().getString("richpages.widget.tag.workitems"));
	}

	@Override
	@NotNull
	public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
		// Each label is localized through the factory's context. The map keys are the same
		// constants the Renderer looks up, so renaming one side alone would make the Renderer's
		// lookups and casts fail.
		StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<String, RichPageParameter>();
		SharedLocalization localization = factory.context().localization();
		parameters.put(PARAMETER_DATA_SET, factory.dataSet(localization.getString("richpages.widget.countOfObjects.dataSet")).build());
		parameters.put(PARAMETER_BEFORE, factory.string(localization.getString("richpages.widget.countOfObjects.before")).build());
		parameters.put(PARAMETER_AFTER, factory.string(localization.getString("richpages.widget.countOfObjects.after")).build());
		return parameters;
	}

	@Override
	@NotNull
	public String renderHtml(@NotNull RichPageWidgetRenderingContext context) {
		// A new Renderer per call, so the data set is resolved again for every rendering. The
		// Renderer's inherited render() returns the HTML string.
		return new Renderer(context).render();
	}
	
	private static class Renderer extends AbstractWidgetRenderer {
		
		@NotNull
		private final DataSet dataSet;
		
		public Renderer(@NotNull RichPageWidgetCommonContext context) {
			super(context);
			// The cast holds only because getParametersDefinition registers a data-set parameter
			// under this key. The resulting DataSet supplies both the table link and the count.
			DataSetParameter dataSetParameter = (DataSetParameter) context.parameter(PARAMETER_DATA_SET);
			this.dataSet = dataSetParameter.getFor().revision(null);
		}
		
		@Override
		protected void render(@NotNull HtmlFragmentBuilder builder) {
			// openInTableLink may be null. In that case the content is written without a link,
			// exactly as in the editor target.
			PortalLink link = this.dataSet.openInTableLink();
			// In the editor target the anchor is left out even when a link exists. Elsewhere the
			// anchor's target is _blank.
			if (this.context.target() != RichTextRenderTarget.EDITOR && link != null) {
				HtmlTagBuilder a = builder.tag().a();
				a.attributes().href(link).target("_blank");
				renderContent(a.append());
				
			} else {
				renderContent(builder);
			}
			
		}
		
		/**
		 * Writes the before-text, the count, then the after-text. For example, before "Total",
		 * after "items" and a data set of 12 objects give "Total 12 items".
		 */
		private void renderContent(@NotNull HtmlContentBuilder builder) {
			appendTextFromParameter(builder, false);
			// size() is turned into text by concatenating it with an empty string.
			builder.text(""+this.dataSet.size());
			appendTextFromParameter(builder, true);
		}
		
		/**
		 * Null, blank or whitespace-only values add nothing, not even a space, so with both texts
		 * blank only the number appears. A non-blank value is written untrimmed. The separating
		 * space always sits between the text and the number: after the before-text, and ahead of
		 * the after-text.
		 */
		private void appendTextFromParameter(@NotNull HtmlContentBuilder builder, boolean after) {
			StringParameter parameter = (StringParameter) this.context.parameter(after ? PARAMETER_AFTER : PARAMETER_BEFORE);
			String value = parameter.value();
			if (StringUtils.isEmptyTrimmed(value)) {
				return;
			}
			if (after) {
				builder.text(" ");
				builder.text(value);
			} else {
				builder.text(value);
				builder.text(" ");
			}
		}
		
	}

	
}
