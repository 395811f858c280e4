/*
 * Builds the HTML heading for a plan form: an h2 wrapping a one-row table whose cells are an
 * optional bracketed template label, the rendered name widget, an optional due date in parentheses
 * and, in edit mode, an empty half-width cell. The constructor copies the edit mode, template flag
 * and due date from the form once, so build reflects the form as it was when the builder was
 * created.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.cydevia.portal.js.viewers.forms.AbstractFormLayouter;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanFormTitleBuilder {

	
	private static final String WIDTH_50 = "width:50%";
	/**
	 * These three values are read from the form in the constructor and drive every branch in build
	 * and getTableStyle.
	 */
	private final boolean isEditMode;
	private final boolean isTemplate;
	@NotNull
	private final AbstractFormLayouter.ScalarFieldWidget nameWidget;
	private final JSDate dueDate;
	
	PlanFormTitleBuilder(@NotNull PlanForm form, @NotNull AbstractFormLayouter.ScalarFieldWidget widget) {
		this.isEditMode = form.isEditMode();
		this.isTemplate = form.getData().isTemplate();
		this.nameWidget = widget;
		this.dueDate = form.getData().getDueDate();
	}

	@NotNull
	String build() {
		IHTMLBuilder builder = new HTMLBuilder();
		
		builder.appendElementStart("h2", null, "color: #0F4B8F;font-size: 32px;font-weight: bold;border-bottom: 4px solid #D8EBFF;margin-left: 10px;margin-right: 10px;", null);
		// The table style comes from getTableStyle, so only a non-template plan in edit mode gets
		// a fixed, full-width table.
		builder.appendTable(null, null, null, getTableStyle());
		builder.appendHTML("<tr>");
		
		if (isTemplate){
			appendTemplateConstant(builder);
		}
		appendName(builder);
		// Templates never show a due date, and a plan without one simply omits the cell.
		if (!isTemplate && dueDate != null){
			appendDueDate(builder);
		}
		if (isEditMode) {
			// In edit mode an empty 50% cell is always appended, whatever cells came before it.
			appendCellWidth50(builder);
		}
		
		builder.appendHTML("</tr></table>");
		builder.appendElementEnd("h2");
		return builder.toString();
	}

	@Nullable private String getTableStyle() {
		// Example: edit mode on a plan gives fixed layout at 100% width; any template, or a plan
		// in view mode, gets null and so no table style.
		return !isTemplate && isEditMode ?  " table-layout: fixed; width: 100%;" : null;
	}

	private static void appendTemplateConstant(@NotNull final IHTMLBuilder builder) {
		builder.appendHTML("<td>");
		builder.appendHTML("[" + Localization.getString("definition.template") + "]" + "&nbsp;");
		builder.appendHTML("</td>");
	}

	private void appendName(@NotNull final IHTMLBuilder builder) {
		builder.appendElementStart("td", null, isEditMode ? WIDTH_50 : null, null );
		nameWidget.render(builder);
		builder.appendElementEnd("td");
	}

	private void appendDueDate(@NotNull final IHTMLBuilder builder) {
		builder.appendElementStart("td", null, isEditMode ? WIDTH_50 : null, null );
		builder.appendHTML("&nbsp;");
		builder.appendText("(" + dueDate.formatDateOrDateAndTime() + ")");
		builder.appendElementEnd("td");
	}

	private static void appendCellWidth50(@NotNull final IHTMLBuilder builder) {
		builder.appendElementStart("td", null, WIDTH_50, null );
		builder.appendElementEnd("td");
	}

}
