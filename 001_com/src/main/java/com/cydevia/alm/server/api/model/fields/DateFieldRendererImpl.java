/*
 * Renders a date field as HTML, using the zero-time and time-difference options inherited from
 * EmptyDateFieldRenderer. htmlTo stops when getIfCan gives no date. It can prefix a difference
 * from the current time and put the date in localized brackets. renderDate writes the date inside
 * a non-wrapping inline block and may follow it with the time.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.server.wiki.util.DateTimeUtils;

import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class DateFieldRendererImpl extends EmptyDateFieldRenderer {

    @NotNull
    private final DateField field;

    public DateFieldRendererImpl(@NotNull UiContext context, @NotNull DateField field) {
        super(context);
        this.field = field;
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        // A null result ends rendering with no output, including no brackets or difference text.
        Date date = field.getIfCan();
        if (date == null) {
            return;
        }
        SharedLocalization localization = builder.context().localization();
        if (withTimeDifference) {
            // The difference is measured against the clock at render time, so the same date
            // renders differently later. The output takes the form: difference, then the bracketed
            // date.
            String timeDifference = DateTimeUtils.getDifferenceTime(date, Calendar.getInstance().getTime());
            builder.text(timeDifference + " " + localization.getString("definition.openBracket"));
            renderDate(builder, date, localization);
            builder.text(localization.getString("definition.closeBracket"));
        } else {
            renderDate(builder, date, localization);
        }
    }

    private void renderDate(@NotNull HtmlContentBuilder builder, @NotNull Date date, @NotNull SharedLocalization localization) {
        final String dateOnly = localization.formatDateOnly(date);
        String timeOnly = localization.formatTimeOnly(date);
        // Exact midnight is dropped only when withZeroTime is false. The test compares against the
        // literal "00:00", so a localized time format that writes midnight differently keeps the
        // time.
        if ("00:00".equals(timeOnly) && !withZeroTime) {
            timeOnly = "";
        }
        HtmlTagBuilder div = builder.tag().div();
        div.attributes().style("display: inline-block; white-space:nowrap;");
        div.append().text(dateOnly);
        if (!StringUtils.isEmptyTrimmed(timeOnly)) {
            // The time text goes to the outer builder after the div, not inside the non-wrapping
            // block.
            builder.text(" " + timeOnly);
        }
    }

}
