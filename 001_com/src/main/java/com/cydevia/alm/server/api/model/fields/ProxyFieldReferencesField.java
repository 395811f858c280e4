/*
 * Exposes a stored list of field ids on a persistent object as a read-only field, with an
 * emptiness check and an HTML rendering built from that list. Rendering turns each id into a
 * label. An id that is a key of the referenced prototype's old-API prototype gets that prototype's
 * localized field label. Any other id is looked up among the work-item custom fields collected for
 * a module, falling back to the raw id. The class-wide data service supplies both the prototype
 * and the custom-fields service, and it is also used by the inner collector.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.FieldReferencesField;
import com.cydevia.alm.shared.api.model.fields.ReadOnlyFieldStateAnalyzer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.model.ICustomField;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyFieldReferencesField extends ProxyField<IPObject> implements FieldReferencesField {

    /**
     * Looked up once, when the class is initialized, from the platform context; every instance and
     * the inner collector share this one reference.
     */
    private static IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);

    /**
     * Prototype of the objects whose fields the stored ids name; its old-API prototype name
     * decides which ids get a standard localized label.
     */
    @NotNull
    private final PrototypeEnum referencedPrototype;

    public ProxyFieldReferencesField(@NotNull String id, @NotNull IPObject object,
            @NotNull PrototypeEnum referencedPrototype, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
        this.referencedPrototype = referencedPrototype;
    }

    @NotNull
    @Override
    public final ReadOnlyFieldStateAnalyzer is() {
        // Fails fast once the transaction has finished, before any analyzer is handed out.
        transaction.checkNotFinished();
        return new ProxyReadOnlyFieldStateAnalyzer(id, object) {
            @Override
            public boolean empty() {
                // The stored value is cast to an Iterable of id strings on every call, so empty()
                // follows the object's current value rather than a value captured when is() ran.
                StrictList<String> fieldIds = new StrictListImpl<>((Iterable<String>) ProxyFieldReferencesField.this.object.getValue(ProxyFieldReferencesField.this.id));
                return fieldIds.isEmpty();
            }
        };
    }

    @NotNull
    @Override
    protected Renderer renderImpl() {
        // The id list is read from the object when the renderer is built, not later when htmlTo
        // runs.
        StrictList<String> fieldIds = new StrictListImpl<>((Iterable<String>) this.object.getValue(this.id));
        return new EmptyRenderer(this.getUiContext()) {
            @Override
            public void htmlTo(@NotNull HtmlContentBuilder builder) {
                int length = fieldIds.size();

                // Ids are joined with ", " and no trailing separator, because the separator is
                // written before every id except the first: for ids a, b, c the output is
                // label(a), label(b), label(c).
                for (int i = 0; i < length; ++i) {
                    if (i != 0) {
                        builder.text(", ");
                    }

                    // fieldLabel maps a blank id to "", so ids "x", " ", "y" render as "label(x),
                    // , label(y)".
                    builder.text(fieldLabel(fieldIds.get(i)));
                }

            }
        };
    }


    /**
     * Blank or whitespace-only ids give "". Ids defined as keys on the old-API prototype give the
     * localized label for that prototype. Everything else falls through to the custom-field
     * lookup, and so does every id when the enum has no old-API prototype name.
     */
    @NotNull
    private String fieldLabel(@NotNull String fieldId) {
        if (StringUtils.isEmptyTrimmed(fieldId)) {
            return "";
        } else {
            String oldApiPrototype = referencedPrototype.oldApiPrototype();
            if (oldApiPrototype != null) {
                // The prototype is fetched from the data service by name on every call, once per
                // rendered id.
                IPrototype prototype = dataService.getPrototype(oldApiPrototype);
                if (prototype.isKeyDefined(fieldId)) {
                    return this.getUiContext().localization().getFieldLabel(oldApiPrototype, fieldId);
                }
            }
            return getCustomFieldLabel(fieldId);
        }
    }

    /**
     * Only module objects get custom-field names; for any other object the id itself is the label.
     * A custom field that is not found, or that has a blank name, also falls back to the id. A new
     * collector is built on each call, so every label reloads the module's custom-field
     * definitions.
     */
    @NotNull
    protected String getCustomFieldLabel(@NotNull String fieldId) {
        if (object instanceof IModule) {
            ModuleWorkItemCustomFieldsCollector collector = new ModuleWorkItemCustomFieldsCollector((IModule)object);

            ICustomField customField = collector.getCustomField(fieldId);
            if (customField == null) {
                return fieldId;
            }
            String name = customField.getName();
            return StringUtils.isEmptyTrimmed(name) ? fieldId : name;
        } else {
            return fieldId;
        }

    }

    /**
     * Gathers the work-item custom field definitions visible for one module, keyed by field id.
     */
    private class ModuleWorkItemCustomFieldsCollector {

        /**
         * Later puts replace earlier ones with the same id, so the last definition loaded for an
         * id is the one returned.
         */
        @NotNull
        protected final StrictMap<String, ICustomField> customFields = new StrictMapImpl<>();

        public ModuleWorkItemCustomFieldsCollector(@NotNull IModule module) {
            ITrackerProject project = module.getProject();
            List<ITypeOpt> allowedTypes = module.getAllowedWITypes();
            ICustomFieldsService service = dataService.getCustomFieldsService();

            {
                // Fields defined for the project with a null type are loaded first, then those for
                // each allowed type in list order. A type-specific definition therefore overwrites
                // a general one with the same id, and among the types the last allowed type in the
                // list wins.
                List<ICustomField> fields = service.getDefinedCustomFields("WorkItem", project.getContextId(), null);
                initializeCustomFields(fields);
            }

            for (ITypeOpt type : allowedTypes) {
                List<ICustomField> fields = service.getDefinedCustomFields("WorkItem", project.getContextId(), type);
                initializeCustomFields(fields);
            }
        }

        private void initializeCustomFields(@NotNull List<ICustomField> fields) {
            for (com.cydevia.subterra.base.data.model.ICustomField field : fields) {
                customFields.put(field.getId(), field);
            }
        }

        /**
         * Returns null for a null id or for an id that was not collected.
         */
        @Nullable
        public ICustomField getCustomField(@Nullable String id) {
            return id != null ? customFields.get(id) : null;
        }
    }


}
