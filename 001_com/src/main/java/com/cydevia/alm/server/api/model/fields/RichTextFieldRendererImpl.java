/*
 * Renders a rich text value to HTML for a chosen target by passing its HTML form to the portal
 * transformer adapted from the owning object. A persistent object is used directly as the owner.
 * For a test record, its test run is used instead, and any other owner type fails. An optional
 * current test record, set beforehand, is passed to the transformer on each render. Plain HTML
 * output uses the view target.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.fields.RichTextFieldRenderer;
import com.cydevia.alm.shared.api.model.fields.Text;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.platform.persistence.model.IAdaptable;
import com.cydevia.platform.persistence.model.IHasValues;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.reina.web.shared.JSText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextFieldRendererImpl extends EmptyRenderer<RichTextFieldRenderer> implements RichTextFieldRenderer {

    @NotNull
    private final IHasValues object;
    @NotNull
    private Text text;
    @Nullable
    private TestRecord currentTestRecord;

    public RichTextFieldRendererImpl(@NotNull UiContext context, @NotNull IHasValues object, @NotNull Text text) {
        super(context);
        this.object = object;
        this.text = text;
    }

    /**
     * Must be called before rendering for the record to affect the output; it stays in effect for
     * later renders until replaced.
     */
    public void setCurrentTestRecord(@Nullable TestRecord currentTestRecord) {
        this.currentTestRecord = currentTestRecord;
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        builder.html(htmlForTarget(RichTextRenderTarget.RP_VIEW));
    }

    @NotNull
    @Override
    public String htmlForTarget(@NotNull RichTextRenderTarget target) {
        // The PObject case is tested before the test record case, and an owner matching neither
        // ends in UnsupportedOperationException.
        if (object instanceof PObject) {
            PObject pObject = (PObject) object;
            return getRenderedValue(pObject, target);
        }
        if (object instanceof ITestRecord) {
            ITestRecord record = (ITestRecord) object;
            IPObject pObject = record.getTestRun();
            return getRenderedValue((IAdaptable) pObject, target);
        }
        throw new UnsupportedOperationException();
    }

    @NotNull
    private String getRenderedValue(@NotNull IAdaptable adaptable, @NotNull RichTextRenderTarget target) {
        // The adapted transformer is cast to AbstractTransformer, and the text is rebuilt as a
        // core HTML text from asHtml() before transforming.
        AbstractTransformer transformer = (AbstractTransformer) adaptable.adapt(IJSObjectTransformer.class);
        JSText jsText = transformer.transformRichTextValue(com.cydevia.core.util.types.Text.html(text.asHtml()), target, currentTestRecord);
        return jsText.getText();
    }

}
