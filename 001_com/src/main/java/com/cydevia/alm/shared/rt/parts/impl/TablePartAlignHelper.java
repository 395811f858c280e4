/*
 * Answers left, centered and right alignment queries for a table element and copies that alignment
 * to a paragraph part, passing each call to one ElementAlignByStyleHelper created for the element,
 * so answers follow its current style.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;

import org.jetbrains.annotations.NotNull;

public class TablePartAlignHelper {

	@NotNull
	ElementAlignByStyleHelper helper;

	public TablePartAlignHelper(@NotNull HtmlElement element) {
		helper = new ElementAlignByStyleHelper(element);
	}

	public boolean isCentered() {
		return this.helper.isCentered();
	}

	public boolean isLeft() {
		return this.helper.isLeft();
	}

	public boolean isRight() {
		return this.helper.isRight();
	}

	public void copyAlignToParagraphPart(@NotNull ParagraphPart paragraph, @NotNull CommonEventContextWithParts context) {
		this.helper.copyAlignToParagraphPart(paragraph, context);
	}

}
