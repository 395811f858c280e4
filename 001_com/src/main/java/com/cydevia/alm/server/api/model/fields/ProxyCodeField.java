/*
 * Marks a plain-text field as a code field. It adds no behaviour of its own, so reading, writing
 * and rendering come from the plain-text proxy it extends.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.fields.CodeField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;

public class ProxyCodeField extends ProxyPlainTextField implements CodeField
{
    public ProxyCodeField(@NotNull String id, @NotNull IHasValues object, @NotNull InternalReadOnlyTransaction transaction)
    {
        super(id, object, transaction);
    }
}
