/*
 * Renders a work record as one line of HTML. If the record cannot be read, only its id is shown,
 * in italics. Otherwise the output is user, time spent and date joined by localized separators,
 * followed by type and comment when they have values. Each part is written into the same builder
 * by that field's own renderer.
 */
package com.cydevia.alm.server.api.model.wr;

import com.cydevia.alm.server.api.model.ModelObjectRenderer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.wr.WorkRecord;
import com.cydevia.alm.shared.api.model.wr.WorkRecordRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class WorkRecordRendererImpl extends ModelObjectRenderer<WorkRecordRenderer> implements WorkRecordRenderer {

    @NotNull
    private final WorkRecord workRecord;

    public WorkRecordRendererImpl(@NotNull UiContext context, @NotNull WorkRecord workRecord) {
        super(context, null);
        this.workRecord = workRecord;
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        // The early return means no other field value of an unreadable record is read or shown.
        if (!workRecord.can().read()) {
            HtmlTagBuilder b = builder.tag().span();
            b.attributes().style("font-style:italic");
            b.append().text(workRecord.fields().id().get());
            return;
        }

        workRecord.fields().user().render().htmlTo(builder);
        // The sequence is: user, the definition.colon text and a space, time spent, then the
        // form.workitem.label.on text with spaces on both sides, then the date.
        builder.text(context.localization().getString("definition.colon") + " ");
        workRecord.fields().timeSpent().render().htmlTo(builder);
        builder.text(" " + context.localization().getString("form.workitem.label.on") + " ");
        workRecord.fields().date().render().htmlTo(builder);

        EnumOptionField type = workRecord.fields().type();
        // The type is appended, after a comma, only when getIfCan() returns a non-null value.
        if (type.getIfCan() != null) {
            builder.text(", ");
            type.render().htmlTo(builder);
        }

        StringField comment = workRecord.fields().comment();
        // A comment that is empty after trimming, such as "   ", is left out together with its
        // leading comma.
        if (!StringUtils.isEmptyTrimmed(comment.getIfCan())) {
            builder.text(", ");
            comment.render().htmlTo(builder);
        }
    }

}
