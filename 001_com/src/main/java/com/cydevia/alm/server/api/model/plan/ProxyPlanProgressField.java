/*
 * Exposes a plan's progress as a read-only computed field whose only content is HTML produced by
 * StatisticsFieldsTransformer. No value is stored: the emptiness check and the comparison with
 * another field both render that HTML and work on its gwt() form, so each of those calls does a
 * full render. is() checks that the transaction is not finished, then answers required, defined
 * and custom with fixed values, and computes only empty().
 */
package com.cydevia.alm.server.api.model.plan;

import com.cydevia.alm.server.api.model.fields.IncompatibleFieldDifferences;
import com.cydevia.alm.server.api.model.fields.ProxyComputedField;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.model.fields.ReadOnlyFieldStateAnalyzer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.plan.PlanProgressField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.web.server.transformer.StatisticsFieldsTransformer;

import org.jetbrains.annotations.NotNull;

public class ProxyPlanProgressField extends ProxyComputedField<IPlan> implements PlanProgressField {

	protected ProxyPlanProgressField(@NotNull String id, @NotNull IPlan object, InternalReadOnlyTransaction transaction) {
		super(id, object, transaction);
	}
	
	
	@Override
	@NotNull
	public ReadOnlyFieldStateAnalyzer is() {
		// Done once, before the analyzer is handed out; the analyzer's own methods do not repeat
		// this check when called later.
		transaction.checkNotFinished();
		return new ReadOnlyFieldStateAnalyzer() {
			
			@Override
			public boolean required() {
				return false;
			}
			
			// Renders the progress HTML and casts its gwt() form to String, then tests it with
			// StringUtils.isEmptyTrimmed, so output made only of whitespace also counts as empty.
			@Override
			public boolean empty() {
				// empty => no Progress Bar, no text
				return StringUtils.isEmptyTrimmed((String) renderImpl().htmlFor().gwt());
			}
			
			@Override
			public boolean defined() {
				return true;
			}
			
			@Override
			public boolean custom() {
				return false;
			}
		};
	}
	
	
	@Override
	@NotNull
	protected Renderer renderImpl() {
		return new EmptyRenderer(getUiContext()) {
			
			@Override
			public void htmlTo(@NotNull HtmlContentBuilder builder) {
				// A new transformer is built on the wrapped plan for every render, and all output
				// goes into the builder that is passed in.
				new StatisticsFieldsTransformer(object).renderProgress(builder);  
			}
		};
	}
	
	
	@Override
	@NotNull
	public FieldDifferences compareWith(@NotNull Field rightField) {
		return new IncompatibleFieldDifferences(this, rightField) {
			
			@Override
			public boolean isEmpty() {
				// Two progress fields count as having no differences only when their rendered
				// gwt() HTML is equal by ObjectUtils.areEqual; any other kind of field falls back
				// to the incompatible-differences answer.
				if (rightField instanceof ProxyPlanProgressField) {
					ProxyPlanProgressField rightProgressField = (ProxyPlanProgressField) rightField;
					
					return ObjectUtils.areEqual(renderImpl().htmlFor().gwt(), rightProgressField.renderImpl().htmlFor().gwt());
				}
				return super.isEmpty();
			}
		};
	}
}
