/*
 * Base for fields backed by one key on a persisted value holder. It keeps the key id, the holder
 * and the transaction, and subclasses read and write through them. A label is resolved from the
 * prototype's defined keys first, then from the object's custom field definition, then from the
 * raw id; structures use their struct type id for the label. Permission checks go to
 * ProxyFieldPermissions. render() returns an empty renderer when reading is denied and otherwise
 * calls the subclass's renderImpl. Comparison reports fields as incompatible unless a subclass
 * overrides it.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.model.fields.FieldPermissions;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.platform.persistence.model.IHasValues;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.subterra.base.data.model.ICustomField;

import org.jetbrains.annotations.NotNull;

public abstract class ProxyField<T extends IHasValues> implements Field
{
    @NotNull protected final String id;
    @NotNull protected final T object;
    @NotNull protected final InternalReadOnlyTransaction transaction;

    protected ProxyField(@NotNull String id, @NotNull T object, @NotNull InternalReadOnlyTransaction transaction)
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
        // Each public accessor here first checks that the transaction is still open, so any use
        // after the transaction has finished fails at once.
        transaction.checkNotFinished();
        if (object instanceof IPObject)
        {
            IPObject pObject = (IPObject) object;
            IPrototype prototype = pObject.getPrototype();
            // Built-in keys come first: their label is localized from the prototype name and the
            // id.
            if (prototype.isKeyDefined(id))
            {
                return localization().getFieldLabel(prototype.getName(), id);
            }
            // The key is not built in, so this looks for a custom field definition on the object.
            // With no definition, the raw id is the label.
            ICustomField customField = pObject.getCustomFieldPrototype(id);
            if (customField == null)
            {
                return id;
            }
            String label = customField.getName();
            // A custom field that has no name falls back to the id.
            return label != null ? label : id;
        }

        if (object instanceof IStructure)
        {
            IStructure structure = (IStructure) object;
            // A structure with no struct type id falls through to the raw id.
            if (structure.getPrototype().getStructTypeId() != null)
            {
                return localization().getFieldLabel(structure.getPrototype().getStructTypeId(), id);
            }
        }

        return id;
    }

    @Override
    @NotNull
    public String description()
    {
        transaction.checkNotFinished();
        if (object instanceof IPObject)
        {
            IPObject pObject = (IPObject) object;
            IPrototype prototype = pObject.getPrototype();
            if (prototype.isKeyDefined(id))
            {
                return localization().getFieldTooltip(prototype.getName(), id);
            }
            ICustomField customField = pObject.getCustomFieldPrototype(id);
            if (customField == null)
            {
                return id;
            }
            String description = customField.getDescription();
            // A custom field with no description yields an empty string, not null.
            return description != null ? description : "";
        }
        // Holders that are not persistent objects, including structures, have no tooltip source
        // here.
        return "";
    }

    @Override
    @NotNull
    public FieldPermissions can()
    {
        transaction.checkNotFinished();
        // A new permissions object is made on each call, and it asks the object for key
        // permissions every time read or modify is called.
        return new ProxyFieldPermissions(this);
    }

    @Override
    @NotNull
    public Renderer render()
    {
        transaction.checkNotFinished();
        if (!can().read()) {
            // emptyRenderer is protected, so a subclass can supply its own empty renderer for
            // denied reads.
            return emptyRenderer();
        }
        return renderImpl();
    }

    @NotNull
    protected Renderer emptyRenderer()
    {
        return new EmptyRenderer(getUiContext());
    }

    @NotNull
    protected abstract Renderer renderImpl();

    @NotNull
    protected final UiContext getUiContext()
    {
        // The UI context is the transaction's context, so labels and formatting follow the
        // transaction.
        return transaction.context();
    }

    @NotNull
    protected final SharedLocalization localization()
    {
        return getUiContext().localization();
    }

    @NotNull
    @Override
    public FieldDifferences compareWith(@NotNull Field fieldOther)
    {
        // By default any two fields are reported as incompatible. Subclasses override this to
        // detect equal values.
        return new IncompatibleFieldDifferences(this, fieldOther);
    }

}
