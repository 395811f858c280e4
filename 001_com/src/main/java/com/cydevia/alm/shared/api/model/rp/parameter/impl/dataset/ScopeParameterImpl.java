/*
 * Holds a rich page parameter whose value is a scope, stored as an optional selected scope that
 * falls back to the current scope supplied at initialization. initialize records the current scope
 * and then resolves the value. A widget parameter takes it from an inherited parameter or the
 * stored string. A page parameter takes it from a URL parameter, or else from the stored default.
 * The value is persisted and put into URLs as the scope path. toString switches between a Lucene
 * form, an SQL form and a debug form, depending on VelocityQueryRenderer's rendering state. The
 * editor is created once and reused, and setScope and validate keep it in step with the field.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.ScopeSelector;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.model.internal.ScopeSelectorImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.ScopeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterImplBase;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParameterInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.ParameterDocumentationMainBuilder;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterPersistor;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScopeParameterImpl extends ParameterImplBase<ScopeParameterImpl, ScopeParameterEditor> implements ScopeParameter {
	public static final class Builder
			extends
			ParameterImplBase.Builder<ScopeParameterImpl, ScopeParameter, ScopeParameter.Builder>
			implements ScopeParameter.Builder {
		public Builder(String label) {
			super(new ScopeParameterImpl(label));
		}
		public Builder(ScopeParameterImpl parameter) {
			super(parameter);
		}
		@Override
		@NotNull
		public ScopeSelector<ScopeParameter.Builder> scope() {
			return new ScopeSelectorImpl<ScopeParameter.Builder>() {
				@Override
				@NotNull
				protected ScopeParameter.Builder selected(@NotNull ScopeImpl scope) {
					// The anonymous selector writes into the parameter held by this builder, so
					// choosing a scope changes that instance in place and returns the same builder
					// for chaining.
					result.scope = scope;
					return Builder.this;
				}
			};
		}
	}

	public ScopeParameterImpl(@NotNull final String label) {
		super(label);
	}
	public ScopeParameterImpl() {
	}

	@Override
	@NotNull
	public RichPageParameterEnum getType() {
		return RichPageParameterEnum.Scope;
	}

	@Override
	@NotNull
	public SharedWidget getEditorWidget(@NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
		return getEditor(context, callback).getUiProxy();
	}

	@NotNull
	public ScopeParameterEditor getEditor(@NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
		// The first editor is cached, so later calls return it even when a different context or
		// callback is passed.
		if (editor == null) {
			editor = new ScopeParameterEditor(this, context, callback);
		}
		return editor;
	}

	@Override
	public void validate() {
		// When the value is inherited, pending editor input is not applied. Otherwise an open
		// editor pushes its UI state into this parameter.
		if (!inheritedParameterProvider.inheritanceExists()) {
			if (editor != null) {
				editor.applyChanges();
			}
		}
	}

	@Override
	public void initialize(@NotNull RichPageParameterInitializer initializer) {
		super.initialize(initializer);
		// The current scope is set before either branch runs, so scope() has a fallback whenever
		// the branch leaves scope null.
		currentScope = initializer.getScope();
		if (isWidgetParameter) {
			initializeAsWidgetParameter(initializer);

		} else {
			initializeAsPageParameter(initializer);
		}
	}

	private void initializeAsWidgetParameter(@NotNull RichPageParameterInitializer initializer) {
		inheritedParameterProvider.initialize(initializer);
		ScopeParameterImpl inheritedParameter = inheritedParameterProvider.inheritedParameter();
		// An inherited parameter wins, and its effective scope() is copied, which may be its own
		// current scope. The stored string is used only when nothing is inherited.
		scope = inheritedParameter != null ? inheritedParameter.scope() : getValueFromInitializer(initializer);
	}

	private void initializeAsPageParameter(@NotNull RichPageParameterInitializer initializer) {
		// The stored value is kept separately so getUrlParameters can leave out a value equal to
		// it.
		pageParameterDefaultValue = getValueFromInitializer(initializer);
		String urlParameter = initializer.getUrlParameter();
		// A URL parameter overrides the default. A blank one gives null, which makes scope()
		// return the current scope.
		scope = urlParameter != null ? scopeFromPath(urlParameter) : pageParameterDefaultValue;
	}

	@Nullable
	private Scope getValueFromInitializer(@NotNull RichPageParameterInitializer initializer) {
		// This also sets up the inheritance provider for page parameters before the stored string
		// is read.
		inheritedParameterProvider.initialize(initializer);
		String scopePath = initializer.getString();
		return scopeFromPath(scopePath);
	}

	@Nullable
	private Scope scopeFromPath(@Nullable String path) {
		// Null, empty or whitespace-only paths give null without calling the factory.
		if (!StringUtils.isEmptyTrimmed(path)) {
			ScopeFactoryImpl factory = new ScopeFactoryImpl();
			return factory.fromPath(path);
		}
		return null;
	}

	@Override
	protected void copyValuesFrom(@NotNull ScopeParameterImpl other) {
		super.copyValuesFrom(other);
		currentScope = other.currentScope;
		scope = other.scope;
	}

	@Override
	public void persist(@NotNull RichPageParameterPersistor persistor) {
		// When the provider persists the inheritance (returns true), this parameter's own scope is
		// not written. A null scope writes no string.
		if (inheritedParameterProvider.persist(persistor)) {
			return;
		}
		if (scope != null) {
			persistor.string(scope.path());
		}
	}

	@Override
	public void renderValue(@NotNull RichPageWidgetRenderingContext context, @NotNull HtmlContentBuilder parentBuilder) {
		new ScopeParameterRenderer(context, parentBuilder, scope()) //
				.renderValue();
	}

	@Override
	public void buildDocumentation(@NotNull ParameterDocumentationMainBuilder builder) {
		// The default variant is written from the scope as it stands. Afterwards scope is replaced
		// by a placeholder project, so this call changes the parameter's value.
		persist(builder.variant("Default (current scope)", null));
		scope = new ScopeFactoryImpl().project("[project id]");
	}

	@Override
	@NotNull
	public StrictMap<String, String> getUrlParameters() {
		StrictMap<String, String> result = new StrictMapImpl<String, String>();
		// Only a value that differs from the page default is emitted, under the empty key.
		// Example: default is a project and scope is null, which gives {"": ""}. If scope equals
		// the default, the map is empty.
		if (!ObjectUtils.areEqual(scope, pageParameterDefaultValue)) {
			result.put("", scope == null ? "" : scope.path());
		}
		return result;
	}

	Scope scope;
	private Scope pageParameterDefaultValue;
	private Scope currentScope;

	@Override
	@NotNull
	public Scope scope() {
		// Returns the selected scope if there is one, else the current scope from the last
		// initialize or copy.
		return scope == null ? currentScope : scope;
	}

	@Nullable
	public Scope getSelectedScope() {
		// Returns the raw selection, where null means the current scope is in effect.
		return scope;
	}

	@NotNull
	public Scope getCurrentScope() {
		return currentScope;
	}

	public void setScope(@Nullable Scope scope) {
		this.scope = scope;
		// Refreshes an existing editor so the UI reflects values set from code.
		if (editor != null) {
			editor.updateUi();
		}
	}

	@Override
	@NotNull
	public ScopeParameter.Setter set() {
		// Only widget parameters may be set. The returned builder wraps this instance, so its
		// scope() selector modifies this parameter directly.
		checkIsWidgetParameter();
		return new Builder(this);
	}

	@Override
	@NotNull
	protected ScopeParameterImpl createNewInstance() {
		return new ScopeParameterImpl(label);
	}

	@NotNull
	public String toLucene() {
		// Uses scope(), so the current scope is queried when nothing is selected. A blank path
		// becomes LUCENE_ANY instead of an escaped term.
		return StringUtils.isEmptyTrimmed(scope().path()) ? LUCENE_ANY : LuceneQueryPart.escape(scope().path());
	}

	@NotNull
	public String toSql() {
		return escapeForSql(scope().path());
	}

	@Override
	public String toString() {
		// Lucene rendering is checked first, so it wins if both flags are set. Outside query
		// rendering, a debug string is returned.
		if (VelocityQueryRenderer.isInLuceneQueryRendering()) {
			return toLucene();
		}

		if (VelocityQueryRenderer.isInSqlQueryRendering()) {
			return toSql();
		}

		return new StringBuilder("ScopeParameterImpl: ").append(label()).append(", ").append(scope().path()).toString();
	}

}
