/*
 * A string field whose value is the id of another field on a given prototype; it is shown by that
 * field's label rather than by the raw id. The label is looked up through the prototype's legacy
 * name. Built-in keys get their localized label, and anything else goes to getCustomFieldLabel,
 * which returns the id unchanged unless a subclass overrides it. Rendering prints that label as
 * text.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.UpdatableFieldReferenceField;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IHasValues;
import com.cydevia.platform.persistence.model.IPrototype;

import org.jetbrains.annotations.NotNull;

public class ProxyFieldReferenceField extends ProxyStringField implements UpdatableFieldReferenceField
{
    /**
     * This is looked up once, when the class initialises, and every instance shares it.
     */
    private static IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
    @NotNull private final PrototypeEnum referencedPrototype;

    public ProxyFieldReferenceField(@NotNull String id, @NotNull IHasValues object, @NotNull PrototypeEnum referencedPrototype, @NotNull InternalReadOnlyTransaction transaction)
    {
        super(id, object, transaction);
        this.referencedPrototype = referencedPrototype;
    }

    @Override
    @NotNull
    public String referencedFieldLabel()
    {
        String fieldId = get();
        // An id that is blank or only whitespace gives an empty label before any prototype lookup.
        if (StringUtils.isEmptyTrimmed(fieldId))
        {
            return "";
        }
        // A null legacy prototype name skips the built-in lookup, so only the custom-field path
        // applies.
        String oldApiPrototype = referencedPrototype.oldApiPrototype();
        if (oldApiPrototype != null)
        {
            IPrototype prototype = dataService.getPrototype(oldApiPrototype);
            if (prototype.isKeyDefined(fieldId))
            {
                return getUiContext().localization().getFieldLabel(oldApiPrototype, fieldId);
            }
        }
        // This line is reached for keys the prototype does not define, or when there is no legacy
        // prototype name.
        return getCustomFieldLabel(fieldId);
    }

    @NotNull
    protected String getCustomFieldLabel(@NotNull String fieldId)
    {
        // This is a hook for subclasses. The default shows the referenced id itself.
        return fieldId;
    }

    @NotNull @Override protected Renderer renderImpl()
    {
        return new EmptyRenderer(getUiContext())
        {
            @Override public void htmlTo(@NotNull HtmlContentBuilder builder)
            {
                builder.text(referencedFieldLabel());
            }
        };
    }
}
