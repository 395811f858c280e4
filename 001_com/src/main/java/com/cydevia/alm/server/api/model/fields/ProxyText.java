/*
 * Adapts a core rich text value held by an object to the API text type, giving plain-text and HTML
 * forms and a renderer. A missing value yields empty strings in both forms. Rendering needs an
 * unfinished transaction and passes along the container object, which the renderer uses to find
 * the transformer that produces the final HTML.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.fields.RichTextFieldRenderer;
import com.cydevia.alm.shared.api.model.fields.Text;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyText implements Text {

    @Nullable
    private final com.cydevia.core.util.types.Text oldText;

    @NotNull
    private final IHasValues containerObject;

    @NotNull
    private InternalReadOnlyTransaction transaction;

    public ProxyText(
            @Nullable com.cydevia.core.util.types.Text oldText, @NotNull IHasValues containerObject, @NotNull
                    InternalReadOnlyTransaction transaction) {
        this.oldText = oldText;
        this.containerObject = containerObject;
        this.transaction = transaction;
    }

    @NotNull
    @Override
    public String asPlainText() {
        // Only the plain-text form is trimmed; the HTML form is returned as converted.
        return oldText != null ? oldText.convertToPlainText().getContent().trim() : "";
    }

    @NotNull
    @Override
    public String asHtml() {
        return oldText != null ? oldText.convertToHTML().getContent() : "";
    }

    @NotNull
    @Override
    public RichTextFieldRenderer render() {
        transaction.checkNotFinished();
        return new RichTextFieldRendererImpl(transaction.context(), containerObject, this);
    }

}
