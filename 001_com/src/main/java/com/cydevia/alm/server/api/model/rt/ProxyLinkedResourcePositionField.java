/*
 * A string field over one position attribute of an RT link record, which also carries a display
 * label and a line number. The line number is fixed at construction from the field's own value.
 * Rendering produces a ProxyLinkedResourcePositionRenderer that shows either the raw value or the
 * label.
 */
package com.cydevia.alm.server.api.model.rt;

import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.shared.api.model.rt.LinkedResourceFields;
import com.cydevia.alm.shared.api.model.rt.LinkedResourcePositionField;
import com.cydevia.alm.shared.api.model.rt.LinkedResourcePositionRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.rt.communication.connection.links.RtLinkData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyLinkedResourcePositionField extends ProxyStringField implements LinkedResourcePositionField {
    @Nullable
    private final String message;
    @Nullable
    private final String lineNumber;
    @NotNull
    private final LinkedResourceFields fields;
    @NotNull
    private final String projectId;
    
    public ProxyLinkedResourcePositionField(@NotNull String id, @NotNull RtLinkData rtLinkData, @Nullable String message, @NotNull LinkedResourceFields fields, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, rtLinkData, transaction);
        this.message = message;
        // get() works here because the superclass is already built. The line number is kept only
        // when the record allows its position as a URL parameter, and it is what
        // getExtendedLocation reads.
        this.lineNumber = initLineNumber(get(), rtLinkData.usePositionAsUrlParameter);
        this.fields = fields;
        this.projectId = rtLinkData.projectId;
    }
    
    @Nullable
    private String initLineNumber(@Nullable String position, boolean usePositionAsUrlParameter) {
        // For example, value "42" with the flag set gives "42"; the same value with the flag
        // clear, or a null value, gives null.
        return position != null && usePositionAsUrlParameter ? position : null;
    }
    
    @NotNull
    @Override
    public LinkedResourcePositionRenderer render() {
        // An explicit label from the record wins; only a null label triggers the localized
        // default.
        return new ProxyLinkedResourcePositionRenderer(transaction.context(), fields, projectId, get(), 
                        message != null ? message : getDefaultLabel());
    }
    
    @NotNull
    private String getDefaultLabel() {
        // The default label is the localized "rt.form.extension.line" text, filled with the
        // record's raw value for this field's id.
        return transaction.context().localization().getString("rt.form.extension.line",  object.getValue(id));
    }
    
    @Nullable
    @Override
    public String getLineNumber() {
        return lineNumber;
    }
    
}
