/*
 * Base for read-only computed plan fields whose value is the string returned by get(). Reading,
 * emptiness, rendering and comparison all derive from that one string: is() tests it for
 * blankness, renderImpl() writes it out as text, and compareWith() compares it as a scalar against
 * another ProxyPlanWorkField.
 */
package com.cydevia.alm.server.api.model.plan;

import com.cydevia.alm.server.api.model.fields.IncompatibleFieldDifferences;
import com.cydevia.alm.server.api.model.fields.ProxyComputedField;
import com.cydevia.alm.server.api.model.fields.ScalarFieldDifferences;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.model.fields.ReadOnlyFieldStateAnalyzer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.plan.PlanWorkField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.model.IPlan;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ProxyPlanWorkField extends ProxyComputedField<IPlan> implements PlanWorkField {

	protected ProxyPlanWorkField(@NotNull String id, @NotNull IPlan object, @NotNull InternalReadOnlyTransaction transaction) {
		super(id, object, transaction);
	}

	@Override
	@Nullable
	public String getIfCan() {
		// Returns null instead of the value when read permission is lacking, so callers do not
		// need to check can() themselves.
		return can().read() ? get() : null;
	}
	
	
	@Override
	@NotNull
	public ReadOnlyFieldStateAnalyzer is() {
		// Checked before the analyzer is returned; the analyzer calls get() later without
		// repeating this check.
		transaction.checkNotFinished();
		return new ReadOnlyFieldStateAnalyzer() {
			
			@Override
			public boolean required() {
				return false;
			}
			
			@Override
			public boolean empty() {
				// Blank values count as empty, judged by StringUtils.isEmptyTrimmed on the string
				// from get().
				return StringUtils.isEmptyTrimmed(get());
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
				// The value goes through builder.text(), the builder's plain-text path, and not
				// through any HTML markup path.
				builder.text(get());
			}
		};
	}

	
	@Override
	@NotNull
	public FieldDifferences compareWith(@NotNull Field rightField) {
		// Only another ProxyPlanWorkField, of any subclass, gets a scalar comparison; every other
		// field type yields IncompatibleFieldDifferences.
		if(rightField instanceof ProxyPlanWorkField) {
			ProxyPlanWorkField concreteRightField = (ProxyPlanWorkField)rightField;
			return new ScalarFieldDifferences(this, concreteRightField);
		}
		return new IncompatibleFieldDifferences(this, rightField);
	}
	

}
