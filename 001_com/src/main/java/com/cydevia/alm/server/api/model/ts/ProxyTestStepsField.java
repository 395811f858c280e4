/*
 * Exposes a work item's test steps field through the API, for reading it as a TestSteps view,
 * testing whether it is empty, rendering it and comparing it with another test steps field. Every
 * access reads the raw value stored on the work item under the field id. Reading and rendering
 * check read permission first. Comparison reuses the rich-text difference logic by treating the
 * steps as the HTML text that value() supplies.
 */
package com.cydevia.alm.server.api.model.ts;

import com.cydevia.alm.server.api.model.attachment.ProxyAttachmentBasesField;
import com.cydevia.alm.server.api.model.fields.ProxyField;
import com.cydevia.alm.server.api.model.fields.ProxyReadOnlyFieldStateAnalyzer;
import com.cydevia.alm.server.api.model.fields.ProxyRichTextFieldDifferences;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.model.fields.ReadOnlyFieldStateAnalyzer;
import com.cydevia.alm.shared.api.model.ts.TestSteps;
import com.cydevia.alm.shared.api.model.ts.TestStepsField;
import com.cydevia.alm.shared.api.model.ts.TestStepsRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.tracker.internal.TestStepsUtils;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSFieldDiff;
import com.cydevia.alm.tracker.web.server.transformer.WorkitemTransformer;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IHasValues;
import com.cydevia.portal.server.IJSObjectTransformer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyTestStepsField extends ProxyField<IWorkItem>
    implements TestStepsField, ProxyRichTextFieldDifferences.FieldForCompare
{
    @Nullable
    private final ProxyAttachmentBasesField attachmentsField;

    public ProxyTestStepsField(@NotNull String id, @NotNull IWorkItem object, @NotNull InternalReadOnlyTransaction transaction,
        @Nullable ProxyAttachmentBasesField attachmentsField)
    {
        super(id, object, transaction);
        this.attachmentsField = attachmentsField;
    }
    
    @Override
    @Nullable
    public TestSteps get()
    {
        // When the work item holds no value under this id, null is returned instead of an empty
        // view.
        ITestSteps oldTestSteps = getOldTestSteps();
        
        if (oldTestSteps == null)
        {
            return null;
        }
        
        return new ProxyTestSteps(oldTestSteps, this.object, this.transaction);
    }
    
    @Override
    @Nullable
    public TestSteps getIfCan()
    {
        return can().read() ? get() : null;
    }
    
    @Nullable
    protected ITestSteps getOldTestSteps()
    {
        // Unchecked cast: a non-null value of another type would throw ClassCastException here,
        // whereas value() tests the type first.
        return (ITestSteps) this.object.getValue(this.id);
    }
    
    @Override
    @NotNull
    public ReadOnlyFieldStateAnalyzer is()
    {
        // Fails fast on a finished transaction before an analyzer is handed out.
        this.transaction.checkNotFinished();
        return new ProxyReadOnlyFieldStateAnalyzer(this.id, this.object)
        {
            @Override
            public boolean empty()
            {
                ITestSteps value = ProxyTestStepsField.this.getOldTestSteps();
                
                // Empty covers three cases: no value, a value whose step list is null, and a list
                // with zero steps. Only one or more steps makes the field non-empty.
                if (value != null && value.getSteps() != null && !value.getSteps().isEmpty())
                {
                    return false;
                }
                
                return true;
            }
        };
    }
    
    @Override
    @NotNull
    public TestStepsRenderer render()
    {
        this.transaction.checkNotFinished();
        // An unreadable field still gets a renderer, the empty one, so callers never receive null.
        if (!can().read())
        {
            return new EmptyTestStepsRendererImpl(getUiContext());
        }
        
        return renderImpl();
    }
    
    @Override
    @NotNull
    protected TestStepsRenderer renderImpl()
    {
        // The steps may be null here, and TestStepsRendererImpl then renders the project's step
        // keys instead.
        return new TestStepsRendererImpl(getUiContext(), getOldTestSteps(), this.object);
    }
    
    @Override
    @NotNull
    public FieldDifferences compareWith(@NotNull Field rightField)
    {
        if (rightField instanceof ProxyTestStepsField)
        {
            // Both sides are test steps fields, so the HTML from their value() is diffed as rich
            // text. Any other right-hand field falls back to the generic comparison.
            return new ProxyRichTextFieldDifferences(this, (ProxyTestStepsField) rightField, getUiContext())
            {
                @Override
                @NotNull
                protected JSFieldDiff transformDifference(@NotNull IJSObjectTransformer transformerBefore,
                        @NotNull IJSObjectTransformer transformerAfter, @NotNull IFieldDiff differences)
                {
                    com.cydevia.core.util.types.Text beforeText = (com.cydevia.core.util.types.Text) differences.getBefore();
                    // A side missing from the diff is taken as empty HTML. For example, null
                    // before and steps after compares "" with the new HTML.
                    if (beforeText == null)
                    {
                        beforeText = com.cydevia.core.util.types.Text.html("");
                    }
                    com.cydevia.core.util.types.Text afterText = (com.cydevia.core.util.types.Text) differences.getAfter();
                    if (afterText == null)
                    {
                        afterText = com.cydevia.core.util.types.Text.html("");
                    }
                    // The casts assume both transformers are WorkitemTransformer, and both sides
                    // are rendered for the COMPARE target.
                    return new JSFieldDiff(ProxyTestStepsField.this.id(),
                        "",
                        ((WorkitemTransformer) transformerBefore).transformRichTextValue(beforeText,
                            RichTextRenderTarget.COMPARE),
                        ((WorkitemTransformer) transformerAfter).transformRichTextValue(afterText, RichTextRenderTarget.COMPARE));
                }
            };
        }
        return super.compareWith(rightField);
    }
    
    @Override
    @NotNull
    public IHasValues containerObject()
    {
        return object;
    }

    @Override
    @Nullable
    public Object value()
    {
        Object value = object.getValue(id());
        // Also covers null, since instanceof is false for it.
        if (!(value instanceof ITestSteps))
        {
            return null;
        }
        // Converts the steps to HTML with TestStepsUtils and wraps the result as HTML Text, the
        // form the rich-text comparison reads.
        return com.cydevia.core.util.types.Text.html(TestStepsUtils.toHtml((ITestSteps) value, true));
    }
    
    @Override
    @Nullable
    public ProxyAttachmentBasesField attachmentsField()
    {
        return this.attachmentsField;
    }

}
