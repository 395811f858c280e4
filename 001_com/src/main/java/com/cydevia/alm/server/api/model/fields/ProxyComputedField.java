/*
 * Base for fields whose value is computed rather than stored, so they can be read and rendered but
 * never modified. When the object is a persistent object, label and tooltip come from localization
 * keyed by the object's prototype name; otherwise the raw id, or an empty description, is used.
 * Rendering checks read permission first, returns an empty renderer when it is denied, and only
 * then hands off to the subclass's renderImpl. The UI context comes from the server-wide
 * singleton, not from the transaction.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldPermissions;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.platform.persistence.model.IHasValues;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;

import org.jetbrains.annotations.NotNull;

public abstract class ProxyComputedField<T extends IHasValues> implements Field
{
    @NotNull protected final String id;
    @NotNull protected final T object;
    @NotNull protected final InternalReadOnlyTransaction transaction;

    protected ProxyComputedField(@NotNull String id, @NotNull T object, @NotNull InternalReadOnlyTransaction transaction)
    {
        this.id = id;
        this.object = object;
        this.transaction = transaction;
    }

    @Override
    @NotNull
    public final String id()
    {
        return id;
    }

    @Override
    @NotNull
    public String label()
    {
        transaction.checkNotFinished();
        if (object instanceof IPObject) {
            IPObject pObject = (IPObject) object;
            IPrototype prototype = pObject.getPrototype();
            // No isKeyDefined check is made here, unlike in description(), so a label is requested
            // even for ids the prototype does not define.
            return transaction.context().localization().getFieldLabel(prototype.getName(), id);
        }
        return id;
    }

    @Override
    @NotNull
    public String description()
    {
        transaction.checkNotFinished();
        if (object instanceof IPObject) {
            IPObject pObject = (IPObject) object;
            IPrototype prototype = pObject.getPrototype();
            // A tooltip is looked up only for keys the prototype defines. Other ids get an empty
            // description.
            if (prototype.isKeyDefined(id)) {
                return transaction.context().localization().getFieldTooltip(prototype.getName(), id);
            }
        }
        return "";
    }

    @Override
    @NotNull
    public FieldPermissions can()
    {
        return new FieldPermissions()
        {
            @Override
            public boolean read()
            {
                transaction.checkNotFinished();
                // Read access follows the whole object's read permission, not a check on this key.
                // Holders that are not persistent objects are always readable.
                if (object instanceof IPObject) {
                    IPObject pObject = (IPObject) object;
                    return pObject.can().read();
                }
                return true;
            }

            @Override
            public boolean modify()
            {
                // Computed values cannot be written, so modify is always denied.
                return false;
            }
        };
    }

    @Override
    @NotNull
    public Renderer render()
    {
        transaction.checkNotFinished();
        // A field that cannot be read renders as empty, so renderImpl in a subclass only runs
        // after read permission is granted.
        if (!can().read()) {
            return new EmptyRenderer(getUiContext());
        }
        return renderImpl();
    }

    @NotNull
    protected abstract Renderer renderImpl();

    @NotNull
    protected UiContext getUiContext()
    {
        // This can be overridden. The default uses the server singleton rather than the
        // transaction's context.
        return ServerUiContext.getInstance();
    }
}
