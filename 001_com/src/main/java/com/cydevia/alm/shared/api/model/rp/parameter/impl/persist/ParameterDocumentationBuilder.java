/*
 * Emits documentation markup as HTML source text that shows how one parameter is persisted. The
 * constructor writes an opening sub tag with its attributes, value methods close that tag and
 * write sample content, and finished writes the closing tag. The start tag stays open until the
 * first value or child, which lets formattedString still add its style attribute. Nested
 * parameters and lists go through at most one open child builder at a time, and it is finished
 * before the next one starts or before the closing tag.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.persist;

import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterEnum;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParameterDocumentationBuilder implements RichPageParameterPersistor {

	@NotNull
	private final HtmlContentBuilder builder;
	private final Mode mode;
	private boolean tagStartFinished;

	private ParameterDocumentationChildBuilder currentChild;

	public enum Mode {
		normal,
		pageParameter,
		widgetParameter,
		widgetDefinitionParameter;
	}


	public ParameterDocumentationBuilder(@NotNull HtmlContentBuilder builder, @Nullable String id, @Nullable String label, @Nullable RichPageParameterEnum type, @NotNull Mode mode) {
		this.builder = builder;
		this.mode = mode;

		// <sub id="table3" data-label="[Label]" data-type="Table" data-inherit="[inherited page parameter id]">
		builder.text("<sub");
		addAttribute("id", id, false);

		// Normal mode shows label and type in italics as optional, and page parameter mode shows
		// them as mandatory. Widget definition mode shows only an italic type, and widget
		// parameter mode shows neither.
		if (mode == Mode.normal || mode == Mode.pageParameter) {
			boolean optional = mode == Mode.normal;
			addAttribute(HtmlRichPageParametersPersistor.ATTR_LABEL, label, optional);
			addTypeWithLink(type, optional);
		} else if (mode == Mode.widgetDefinitionParameter) {
			addTypeWithLink(type, true);
		}

		if ((mode == Mode.normal && type != null) ||
				(mode == Mode.widgetParameter && type != null && type != RichPageParameterEnum.PageParametersList)) {
			addAttribute(HtmlRichPageParameterPersistor.INHERIT, "[inherited page parameter id]", true);
		}
	}

	/**
	 * Adds single attribute. Will add leading space.
	 */
	private void addAttribute(@NotNull String name, @Nullable Object value, boolean optional) {
		// A null value writes nothing. For example, name id and value table3 write ' id="table3"',
		// wrapped in an i element when the attribute is optional.
		if (value != null) {
			String valueText = " " + name + "=\"" + value + "\"";
			if (optional) {
				// just show that it is optional
				builder.tag().i().append().text(valueText);
			} else {
				// it is mandatory
				builder.text(valueText);
			}
		}
	}

	private void addTypeWithLink(RichPageParameterEnum type, boolean optional) {
		if (type == null) {
			return;
		}
		HtmlContentBuilder contentBuilder = builder;
		if (optional) {
			contentBuilder = contentBuilder.tag().i().append();
		}
		contentBuilder.text(" " + HtmlRichPageParametersPersistor.ATTR_TYPE + "=\"");
		// The link target matches the h2 id that the main builder gives each type, so Table yields
		// data-type="Table" with the word Table linking to #Table.
		HtmlTagBuilder a = contentBuilder.tag().a();
		a.attributes().byName("href", "#" + type.name());
		a.append().text(type.name());
		contentBuilder.text("\"");
	}

	/**
	 * Called by the owning builder. It closes the start tag even when no value was written, then
	 * finishes any open child, then writes the closing tag.
	 */
	void finished() {
		finishStartTag();

		finishCurrentChild();

		builder.text("</sub>");
	}

	private void finishStartTag() {
		if (tagStartFinished) {
			return;
		}
		builder.text(">");
		tagStartFinished = true;
	}

	@Override
	public void inherited(@NotNull String inheritedPageParameterKey) {
		throw new IllegalStateException("Should not be called.");
	}

	@Override
	public void string(@Nullable String value) {
		finishStartTag();
		builder.text(value);
	}

	@Override
	public void formattedString(@Nullable String value) {
		// The style attribute must be written while the start tag is still open, so it comes
		// before finishStartTag.
		builder.text(" style=\"" + HtmlRichPageParameterPersistor.WHITE_SPACE_PRE + "\"");
		finishStartTag();
		builder.text(value);
	}

	@Override
	public void bool(@Nullable Boolean value) {
		finishStartTag();
		// String concatenation turns a null value into the text null.
		builder.text(value + "");
	}

	@Override
	public void integer(@Nullable Integer value) {
		finishStartTag();
		builder.text(value + "");
	}

	@Override
	public void dateOnly(@Nullable Date value) {
		finishStartTag();
		builder.text(JSSharedUtil.formatDateOnly(value));
	}

	@Override
	@NotNull
	public RichPageParametersPersistor childParameters() {
		return addChild();
	}

	@Override
	@NotNull
	public RichPageParameterListPersistor list() {
		return addChild();
	}

	@NotNull
	private ParameterDocumentationChildBuilder addChild() {
		finishStartTag();
		// Finishing the previous child first writes its closing markup before the new div starts.
		finishCurrentChild();
		HtmlContentBuilder childBuilder = builder.tag().div().append();

		currentChild = new ParameterDocumentationChildBuilder(childBuilder, mode);
		return currentChild;

	}

	private void finishCurrentChild() {
		if (currentChild != null) {
			currentChild.finished();
			currentChild = null;
		}
	}
}
