/*
 * Text decorator whose plain-text and HTML forms pass straight through to the wrapped text. Only
 * render() changes: it attaches the test record before returning the wrapped renderer.
 */
package com.cydevia.alm.server.api.model.ts;

import com.cydevia.alm.server.api.model.fields.RichTextFieldRendererImpl;
import com.cydevia.alm.shared.api.model.fields.RichTextFieldRenderer;
import com.cydevia.alm.shared.api.model.fields.Text;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class wraps a {@link Text} to set the current {@link TestRecord} on its {@link RichTextFieldRenderer}
 */
public class TestStepText implements Text
{
    @Nullable
    private final TestRecord testRecord;
    
    @NotNull
    private Text text;
    
    public TestStepText(@Nullable TestRecord testRecord, @NotNull Text text)
    {
        this.testRecord = testRecord;
        this.text = text;
    }
    
    @Override
    @NotNull
    public String asPlainText()
    {
        return text.asPlainText();
    }

    @Override
    @NotNull
    public String asHtml()
    {
        return text.asHtml();
    }

    @Override
    @NotNull
    public RichTextFieldRenderer render()
    {
        // The cast requires the wrapped text to render with a RichTextFieldRendererImpl. A null
        // record is passed on as it is, and the same renderer object is returned after the record
        // is set.
        RichTextFieldRendererImpl renderer = (RichTextFieldRendererImpl) text.render();
        renderer.setCurrentTestRecord(testRecord);
        return renderer;
    }
}
