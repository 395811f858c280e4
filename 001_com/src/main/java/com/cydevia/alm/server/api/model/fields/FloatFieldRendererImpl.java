/*
 * Renders a float field as a formatted number inside a non-wrapping inline block. It uses the
 * pattern set through withFormat, or "0.##" when none was set.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.fields.FloatField;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;

import org.jetbrains.annotations.NotNull;

public class FloatFieldRendererImpl extends EmptyFloatFieldRenderer {

    @NotNull
    private FloatField field;

    public FloatFieldRendererImpl(@NotNull SharedContext context, @NotNull FloatField field) {
        super(context);
        this.field = field;
    }

    protected String getStringValue(String format) {
        // getIfCan may give no value; the text then depends on formatNumber.
        return context.localization().formatNumber(field.getIfCan(), format);
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        String format = numberFormat != null ? numberFormat : "0.##";
        // Unlike the date renderer, there is no early return, so the div is always written even
        // when no value is available.
        HtmlTagBuilder div = builder.tag().div();
        div.attributes().style("display: inline-block; white-space:nowrap;");
        div.append().text(getStringValue(format));
    }

}
