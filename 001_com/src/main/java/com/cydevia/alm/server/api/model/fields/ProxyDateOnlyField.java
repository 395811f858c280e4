/*
 * Maps a calendar date with no time, stored as a DateOnly on a persistent object, to a
 * java.util.Date field and back. A read unwraps the DateOnly, a write wraps the given date, and
 * null clears the value. Text comes from the localization's date-only format. The HTML output
 * wraps that text in a non-wrapping element, and the kind of element depends on whether the output
 * is for PDF.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.UpdatableDateOnlyField;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyDateOnlyField extends ProxyScalarField<Date> implements UpdatableDateOnlyField
{
    public ProxyDateOnlyField(@NotNull String id, @NotNull IPObject object, @NotNull InternalReadOnlyTransaction transaction)
    {
        super(id, object, transaction);
    }

    @Nullable
    @Override
    public Date get()
    {
        transaction.checkNotFinished();
        // The cast assumes the key holds a DateOnly or null.
        DateOnly value = (DateOnly) object.getValue(id);
        return value != null ? value.getDate() : null;
    }

    @Override public void set(@Nullable Date value)
    {
        transaction.checkNotFinished();
        // The given Date is wrapped in a DateOnly before it is stored; null clears the key.
        object.setValue(id, value != null ? new DateOnly(value) : null);
    }

    @NotNull @Override protected Renderer renderImpl()
    {
        return new EmptyRenderer<Renderer>(getUiContext())
        {
            @Override public void htmlTo(@NotNull HtmlContentBuilder builder)
            {
                //PDF output gets an inline-block div, other targets a span
                RichTextRenderTarget richTextRenderTarget = builder.target().richTextRenderTarget();
                // A missing render target counts as not PDF, so the span branch is used.
                boolean isForPdf = richTextRenderTarget != null && richTextRenderTarget.isPdf();
                String style = "white-space:nowrap;"; //avoid line-breaks near spaces
                HtmlTagBuilder tag;
                if (isForPdf) {
                    tag = builder.tag().div();
                    // The PDF div gets inline-block so it stays in the line like the span would.
                    // The final style is "display: inline-block; white-space:nowrap;".
                    style = "display: inline-block; " + style;
                } else {
                    tag = builder.tag().span();
                }
                tag.attributes().style(style);
                // The formatted date is appended inside the styled tag, so the nowrap style
                // applies to it.
                tag.append().text(asString());
            }
        };
    }

    @NotNull
    @Override
    public String asString()
    {
        // This uses getIfCan, so an unreadable field passes null to formatDateOnly.
        return getUiContext().localization().formatDateOnly(getIfCan());
    }
}
