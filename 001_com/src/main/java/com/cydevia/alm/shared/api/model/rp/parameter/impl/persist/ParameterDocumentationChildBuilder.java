/*
 * Documents a group of child parameters or list entries. Each add opens a nested div holding a new
 * documentation builder in the parent's mode, after finishing the previously opened one, so only
 * the latest builder stays open.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.persist;

import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.ParameterDocumentationBuilder.Mode;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParameterDocumentationChildBuilder implements RichPageParametersPersistor, RichPageParameterListPersistor {

	@NotNull
	private final HtmlContentBuilder builder;
	@NotNull
	private final Mode mode;

	private ParameterDocumentationBuilder currentChild;

	public ParameterDocumentationChildBuilder(@NotNull HtmlContentBuilder builder, @NotNull Mode mode) {
		this.builder = builder;
		this.mode = mode;
	}

	@Override
	@NotNull
	public RichPageParameterPersistor add() {
		// List entries have no id, so the child writes no id attribute, and with a null type it
		// writes no type or inherit attribute either.
		return add(null, null, null);
	}

	@Override
	public RichPageParameterPersistor add(@NotNull String id) {
		// With a null label and type, only the id attribute is written.
		return add(id, null, null);
	}

	@Override
	@NotNull
	public RichPageParameterPersistor add(@NotNull String id, @Nullable String label, @NotNull RichPageParameterEnum type) {
		finishCurrentChild();

		HtmlContentBuilder childBuilder = builder.tag().div().append();
		currentChild = new ParameterDocumentationBuilder(childBuilder, id, label, type, mode);
		return currentChild;
	}

	void finished() {
		finishCurrentChild();
	}

	private void finishCurrentChild() {
		if (currentChild != null) {
			currentChild.finished();
			currentChild = null;
		}
	}
}
