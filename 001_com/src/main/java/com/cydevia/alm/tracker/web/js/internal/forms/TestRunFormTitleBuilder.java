/*
 * Builds the HTML for the test run header: an h2 holding a one-row table with an id cell, a
 * delimiter cell and a title cell carrying id FIELD_title. The id, title and edit mode are read
 * from the form at construction, so build reflects the form as it was then. With no title outside
 * edit mode, the title cell shows a grey localized placeholder and the delimiter is greyed to
 * match.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.cydevia.portal.js.viewers.forms.AbstractFormLayouter;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;

public class TestRunFormTitleBuilder {

    private final boolean isEditMode;
    private final String id;
    private final String title;

    @NotNull
    private final AbstractFormLayouter.ScalarFieldWidget titleWidget;

    public TestRunFormTitleBuilder(@NotNull final TestRunForm form, final AbstractFormLayouter.ScalarFieldWidget titleWidget) {
        this.isEditMode = form.isEditMode();
        this.id = form.getData().getId();
        this.title = form.getData().getTitle();
        this.titleWidget = titleWidget;
    }

    @NotNull
    String build() {
        final IHTMLBuilder builder = new HTMLBuilder();
        builder.appendElementStart("h2", null, TestRunFormLayouter.TITLE_STYLE, null);

        builder.appendTable(null, null, null, null);
        builder.appendHTML("<tr>");

        builder.appendElementStart("td", null, "white-space:nowrap;vertical-align:top;", null);
        appendId(builder);
        builder.appendHTML("</td>");

        builder.appendElementStart("td", null, "white-space:nowrap;vertical-align:top;", null);
        appendDelimiter(builder);
        builder.appendHTML("</td>");

        // The FIELD_title id lets the layouter's getFieldContainer find the title cell in the
        // document.
        builder.appendElementStart("td", null, "width:100%;", "id=\"FIELD_title\"");
        appendTitle(builder);
        builder.appendElementEnd("td");

        builder.appendHTML("</tr></table>");

        builder.appendElementEnd("h2");
        return builder.toString();
    }

    private void appendDelimiter(final IHTMLBuilder builder) {
        // Plain delimiter when a title exists or the form is editing; otherwise it is wrapped in
        // the same grey as the placeholder.
        if (title != null || isEditMode) {
            builder.appendText(" - ");
        } else {
            builder.appendElementStart("span", null, "color:rgb(222, 222, 222);padding-top:3px;padding-bottom:3px;", null);
            builder.appendText(" - ");
            builder.appendElementEnd("span");
        }
    }

    private void appendId(@NotNull final IHTMLBuilder builder) {
        builder.appendText(id);
    }

    private void appendTitle(@NotNull final IHTMLBuilder builder) {
        // In edit mode the widget renders even with a null title, so the field stays editable;
        // only view mode with no title gets the placeholder.
        if (title == null && !isEditMode) {
            builder.appendElementStart("span", null, "color:rgb(222, 222, 222)", null);
            builder.appendText(Localization.getString("definition.title"));
            builder.appendElementEnd("span");
        } else {
            titleWidget.render(builder);
        }
    }
}
