/*
 * Builds the list of field descriptors a bubble panel offers for one prototype: predefined keys
 * first, then custom fields gathered from the query scope. Subclasses choose which fields to
 * accept through the two collect filters and build the concrete descriptors through the two
 * createDescriptor factories; this class then sets id, label and custom flag. An inner collector
 * fetches custom fields per context and per control key into one shared list. The list is grouped
 * by field id, so each id yields one descriptor, and a group with several entries gets a tooltip
 * naming the projects or keys it came from.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.server.ServerLocalization;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FieldCollector {
    private static final Logger logger = Logger.getLogger(FieldCollector.class);
    /**
     * Looked up from the platform on the first getDataService call and cached; read it through
     * that method, not directly.
     */
    private IDataService dataService;
    /**
     * One custom field definition as seen from one scope and one control key; the same definition
     * appears in several instances, one per key and per project it was fetched for.
     */
    protected static class CustomField {
        /**
         * Project id and name of the entry's source, both null for entries from the query's own
         * scope; scopeName is the key for grouping the tooltip text, and null is a valid group.
         */
        protected String scopeId; 
        protected String scopeName;
        /**
         * The key the entry was fetched for: the query's fixed control key, an option id from
         * getControlKeys, or null when no key applied.
         */
        protected String controlKey;
        protected ICustomField field;
        /**
         * Copied from the collector when the entry is created: number of control keys found for
         * its context, 0 if there were none, or -1 when the query fixed a control key; compared
         * with the group size to decide whether the tooltip lists keys.
         */
        private int numberOfSiblingsFromSameProject; 

        /**
         * Hash and equality use only the wrapped field's id, so entries for the same id from
         * different keys or projects compare equal.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.field.getId() == null) ? 0 : this.field.getId().hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            CustomField other = (CustomField) obj;
            if (field.getId() == null) {
                if (other.field.getId() != null)
                    return false;
            } else if (!field.getId().equals(other.field.getId()))
                return false;
            return true;
        }
    }
    
    /**
     * Supplies the scope, the fixed control key if any, and whether the query targets work items.
     */
    private final BubbleQueryContext context;
    protected final IPrototype prototype;
    
    public FieldCollector(@NotNull BubbleQueryContext context, @NotNull IPrototype prototype) {
        this.context = context;
        this.prototype = prototype;
    }
    
    public IDataService getDataService() {
        if (dataService == null) {
            dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        }
        return dataService;
    }
    
    /**
     * Predefined fields come first, then custom ones; a new list is built on every call.
     */
    @NotNull
    public List<FieldDescriptor> collect() {
        List<FieldDescriptor> result = new ArrayList<FieldDescriptor>();
        collectAllPredefinedFields(result);
        collectAllCustomFields(result);
        return result;
    }

    protected void collectAllCustomFields(List<FieldDescriptor> result) {
        // The scope's own context is always searched, with no project id or name attached to its
        // entries.
        IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
        String controlKey = context.getControlKey();
        List<CustomField> allCustomFields = new ArrayList<CustomField>();
        new CustomFieldCollector(contextId, controlKey, null, null).collectCustomFieldsForContext(allCustomFields);
        
        // Without a project id, each project returned for the scope is searched too, and its
        // entries are tagged with that project's id and name so the tooltip can tell them apart.
        if (context.getScope().getProjectId() == null) {
            Set<IProject> listOfProjects = AbstractListBubbleFactory.getProjectsForScope(context.getScope());
            for (IProject project : listOfProjects) {
                IContextId currentContextId = project.getContextId();
                String projectName = project.getName();
                new CustomFieldCollector(currentContextId, controlKey, project.getId(), projectName).collectCustomFieldsForContext(allCustomFields);
            }
        }
        
        // Entries are grouped by field id in a HashMap, so custom descriptors come out in no fixed
        // order; within a group only entries the subclass accepts are kept.
        for (Map.Entry<String, List<CustomField>> entry : fieldId2Fields(allCustomFields).entrySet()) {
            List<CustomField> acceptedFields = new ArrayList<CustomField>();
            for (CustomField customField : entry.getValue()) {
                if (collect(customField.field)) {
                    acceptedFields.add(customField);
                }
            }
            
            // A group whose entries are all rejected yields no descriptor.
            if (!acceptedFields.isEmpty()) {
                FieldDescriptor descriptor = createAndInitDescriptor(acceptedFields);
                descriptor.setCustom(true);
                // The tooltip is set only when several entries share the id. Example: a field
                // found in two projects gives the quoted label plus the fromProjects text with
                // count 2; one found in a single project for 2 of its 3 keys gives the quoted
                // label, the fromProject text, then the for text and both keys.
                if (acceptedFields.size() > 1) {
                    Map<String, List<CustomField>> scope2Fields = scope2Fields(acceptedFields);             
                    StringBuilder builder = new StringBuilder();
                    builder.append("'");
                    builder.append(descriptor.getFieldLabel());
                    builder.append("'");
                    if (scope2Fields.keySet().size() > 1) {
                        builder.append(" ").append(
                                localization().getString("bubblePanel.FieldCollector.fromProjects", new String[] { ""+scope2Fields.keySet().size() }));
                    } else {
                        // Exactly one scope is present; its name is null for entries of the
                        // query's own scope, and then the project part is left out.
                        String scopeName = scope2Fields.keySet().iterator().next();
                        getLabelForCustomFieldsFromOneProject(builder, acceptedFields, scopeName);
                    }
                    descriptor.setFieldTooltip(builder.toString());
                }

                result.add(descriptor);
            }
        }       
    }

    /**
     * Walks every key of the prototype, skipping keys HiddenBubbles reports as hidden and keys the
     * subclass rejects; adds nothing when prototype is null.
     */
    protected void collectAllPredefinedFields(List<FieldDescriptor> result) {
        if (prototype != null) {
            for (Iterator iter = prototype.getKeyNames().iterator(); iter.hasNext(); ) {
                String id = (String) iter.next();
                
                if (!HiddenBubbles.isHidden(prototype, id) && collect(id)) {
                    result.add(createAndInitDescriptor(id));
                }
            }
        }
    }
    
    /**
     * Filter for predefined keys; true means a descriptor is created for the key.
     */
    protected abstract boolean collect(@NotNull String fieldId);

    /**
     * Filter applied to each custom entry separately, so the same id can be accepted from some
     * scopes and rejected from others.
     */
    protected abstract boolean collect(@NotNull ICustomField customField);

    /**
     * Must return a new descriptor; the caller then sets its id, custom flag and label,
     * overwriting whatever the factory set for them.
     */
    @NotNull
    protected abstract FieldDescriptor createDescriptor(@NotNull String id);
    
    /**
     * Called once per accepted entry of a group; mergeDescriptors keeps one of the results and the
     * rest are dropped.
     */
    @NotNull
    protected abstract FieldDescriptor createDescriptor(@NotNull CustomField customField);

    /**
     * Returns a fresh ServerLocalization on each call; subclasses can override it to supply other
     * localized texts.
     */
    protected SharedLocalization localization() {
        return new ServerLocalization();
    }

    /**
     * Appends the fromProject text when scopeName is set, then lists control keys when the group
     * covers fewer keys than the context has. Example: 2 entries with 3 siblings append the for
     * text and the two keys joined by a comma; with siblings -1 (fixed key) or 0 (no keys) the
     * size check fails and nothing is listed. The caller reads the builder, not the returned
     * string.
     */
    private String getLabelForCustomFieldsFromOneProject(StringBuilder builder,
            List<CustomField> acceptedFields, String scopeName) {
        if (scopeName != null) {
            builder.append(" ").append(
                    localization().getString("bubblePanel.FieldCollector.fromProject", new String[] { scopeName }));
        }
        
        // Every entry here shares one scope name, so the first entry's sibling count stands for
        // the whole group; acceptedFields must be non-empty.
        if (acceptedFields.size() < acceptedFields.get(0).numberOfSiblingsFromSameProject) {
            builder.append(" ").append(localization().getString("bubblePanel.FieldCollector.for")).append(" ");
            boolean isFirst = true;
            for (CustomField customField : acceptedFields) {
                if (!isFirst) {
                    builder.append(", ");
                }
                String controlKeyLabel = customField.controlKey;
                // A null key adds no text, but the comma separator before it is still written.
                if (controlKeyLabel != null) {
                    builder.append(controlKeyLabel);
                }
                isFirst = false;
            }
        }
        return builder.toString();
    }

    /**
     * Groups entries by field id, keeping each id's entries in the order they were collected.
     */
    private static Map<String, List<CustomField>> fieldId2Fields(List<CustomField> allCustomFields) {
        Map<String, List<CustomField>> descriptors = new HashMap<String, List<CustomField>>();
        for (CustomField customField : allCustomFields) {
            String id = customField.field.getId();
            List<CustomField> fields = descriptors.get(id);
            if (fields == null) {
                fields = new ArrayList<CustomField>();
                descriptors.put(id, fields);
            }
            fields.add(customField);
        }
        return descriptors;
    }
    

    /**
     * Groups by scope name in first-seen order; entries from the query's own scope form a group
     * under the null key.
     */
    private static Map<String, List<CustomField>> scope2Fields(List<CustomField> allCustomFields) {     
        Map<String, List<CustomField>> descriptors = new LinkedHashMap<String, List<CustomField>>();
        for (CustomField customField : allCustomFields) {
            String scopeName = customField.scopeName;
            List<CustomField> fields = descriptors.get(scopeName);
            if (fields == null) {
                fields = new ArrayList<CustomField>();
                descriptors.put(scopeName, fields);
            }
            fields.add(customField);
        }
        return descriptors;
    }

    /**
     * Collects custom fields for one context into the shared list; the common fields, fetched with
     * a null key, are merged into every control key's fields, so each common field yields one
     * entry per key.
     */
    private class CustomFieldCollector {
        private final IContextId contextId;
        private final String controlKey;
        private final String scopeId; 
        private final String scopeName;

        /**
         * Fields fetched with a null key; collectCommonFields fills this before collect() runs.
         */
        private Set<ICustomField> commonCustomFields;  
        private Collection<CustomField> allCustomFields;
        private int numberOfSiblingsFromSameProject = -1; //-1 means "It is not initialized yet"
        
        public CustomFieldCollector(IContextId contextId, String controlKey, String scopeId, String scopeName) {
            this.contextId = contextId;
            this.controlKey = controlKey;
            this.scopeId = scopeId; 
            this.scopeName = scopeName; 
        }
        
        /**
         * Order matters: the target list and the common fields must be set before collect() reads
         * them; each call fetches both again.
         */
        public void collectCustomFieldsForContext(Collection<CustomField> allCustomFields) {
            this.allCustomFields = allCustomFields;
            commonCustomFields = collectCommonFields();
            collect();
        }

        private void collect() {
            // With no fixed control key, every option from getControlKeys is collected; if there
            // are none, one pass with a null key adds the common fields alone.
            if (controlKey == null) {                  
                List<IEnumOption> controlKeys = getControlKeys(contextId);
                // Set before any entry is built, so every entry of this collector carries the
                // count.
                numberOfSiblingsFromSameProject = controlKeys.size();
                if (!controlKeys.isEmpty()) {
                    for (IEnumOption iEnumOption : controlKeys) {
                        collectForKey(iEnumOption.getId());
                    }
                } else {
                    collectForKey(null);
                }
            } else {
                collectForKey(controlKey);
            }
        }

        private void collectForKey(@Nullable String key) {
            long startTime = System.currentTimeMillis();
            Collection<ICustomField> customFieldsFromServer = Collections.emptySet();
            // A null key fetches nothing here, so only the common fields follow.
            if (key != null) {
                customFieldsFromServer = removeConflicting(getDataService().getCustomFieldsService().getCustomFields(prototype.getName(), contextId, key));
            }
            long endTime = System.currentTimeMillis();
            // Timing is logged only when the system property debug is true.
            if (Boolean.getBoolean("debug")) {
                logger.info("Collect common custom fields for WI type: " + key + (endTime-startTime));
            }
            // Key-specific fields come first, then common ones; the set skips a common field that
            // equals one already added.
            Collection<ICustomField> customFields = new LinkedHashSet<ICustomField>(customFieldsFromServer);
            customFields.addAll(commonCustomFields);
            for (ICustomField iCustomField : customFields) {
                allCustomFields.add(transformCustomField(iCustomField, key));
            }
        }
        
        private Set<ICustomField> collectCommonFields() {
            long startTime = System.currentTimeMillis();
            Collection<ICustomField> customFields = removeConflicting(getDataService().getCustomFieldsService().getCustomFields(prototype.getName(), contextId, null));
            long endTime = System.currentTimeMillis();
            if (Boolean.getBoolean("debug")) {
                logger.info("Collect common custom fields: " +(endTime-startTime));
            }
            return new LinkedHashSet<ICustomField>(customFields);
        }
        
        /**
         * Drops fields whose id starts with the *Conflicting* prefix; every id must be non-null
         * here.
         */
        private Collection<ICustomField> removeConflicting(Collection<ICustomField> fields) {
            List<ICustomField> result = new ArrayList<ICustomField>();
            for (ICustomField iCustomField : fields) {
                String fieldId = iCustomField.getId();
                if (!fieldId.startsWith("*Conflicting*")) {
                    result.add(iCustomField);
                }
            }
            return result;
        }
        
        private CustomField transformCustomField(ICustomField iCustomField, String controlKey) {
            CustomField field = new CustomField();
            field.controlKey = controlKey;
            field.scopeId = scopeId;
            field.field = iCustomField;
            field.scopeName = scopeName;
            field.numberOfSiblingsFromSameProject = numberOfSiblingsFromSameProject; 
            return field;
        }
    }

    /**
     * Returns no keys unless the query context targets work items; otherwise every option of the
     * WorkItem type enumeration in the given context. This asks the query context, whereas
     * isWorkItemPrototype checks the prototype name.
     */
    private List<IEnumOption> getControlKeys(IContextId contextId) {
        if (!context.isWorkItemPrototype()) {
            return Collections.emptyList();
        }
        return getDataService().getEnumerationForKey("WorkItem", "type", contextId).getAllOptions();
    }
    
    /**
     * The label is the localized SQL bubble label for the SQL key, and the shared field label for
     * the prototype and id otherwise.
     */
    protected FieldDescriptor createAndInitDescriptor(String id) {
        FieldDescriptor fieldDescriptor = createDescriptor(id);
        fieldDescriptor.setFieldId(id);
        fieldDescriptor.setCustom(false);
        
        if ("SQL".equals(id)) {
            fieldDescriptor.setFieldLabel(Localization.getString("bubblePanel.SQLBubble.Label"));
        } else {
            fieldDescriptor.setFieldLabel(JSSharedUtil.getFieldLabel(prototype.getName(), id));
        }
        return fieldDescriptor;
    }
    
    /**
     * Builds one descriptor per entry, labeled with the custom field's name, and lets
     * mergeDescriptors reduce them to one; fields must be non-empty.
     */
    protected FieldDescriptor createAndInitDescriptor(List<CustomField> fields) {
        List<FieldDescriptor> descriptors = new ArrayList<FieldDescriptor>();
        for (CustomField customField : fields) {
            FieldDescriptor fieldDescriptor = createDescriptor(customField);
            String id = customField.field.getId();
            fieldDescriptor.setFieldId(id);
            fieldDescriptor.setCustom(true);
            fieldDescriptor.setFieldLabel(customField.field.getName());

            descriptors.add(fieldDescriptor);
        }
        return mergeDescriptors(descriptors);
    }
    
    /**
     * By default keeps the first descriptor, from the first scope and key collected; subclasses
     * can override this to combine them.
     */
    protected FieldDescriptor mergeDescriptors(List<FieldDescriptor> descriptors) {
        return descriptors.get(0);
    }

    /**
     * Collector for predefined keys only: collect() skips the custom-field pass, and the
     * custom-field hooks are final.
     */
    public static abstract class PredefinedFieldCollector extends FieldCollector {

        public PredefinedFieldCollector(BubbleQueryContext context, IPrototype prototype) {
            super(context, prototype);
        }
        
        @Override
        @NotNull
        public List<FieldDescriptor> collect() {
            List<FieldDescriptor> result = new ArrayList<FieldDescriptor>();
            collectAllPredefinedFields(result);
            return result;
        }

        @Override
        protected final boolean collect(@NotNull ICustomField customField) {
            return false;
        }

        @Override
        @NotNull
        protected final FieldDescriptor createDescriptor(@NotNull CustomField customField) {
            // Not reached through collect(), which never enters the custom-field pass.
            throw new IllegalStateException("We do not expect creation of bubbles for custom fields from ".getClass().getCanonicalName());
        }   
    }
    
    /**
     * Replaces the label set by createAndInitDescriptor with one looked up by id; for project.id
     * the key is bubblePanel.GenericBubble.Field.project.id.label.
     */
    protected final FieldDescriptor createDescriptorForHardcodedFieldId(String id) {
        FieldDescriptor descriptor = createAndInitDescriptor(id);
        descriptor.setFieldLabel(localization().getString("bubblePanel.GenericBubble.Field." + id + ".label"));
        return descriptor;
    }

    /**
     * Decided by the prototype's name, unlike getControlKeys, which asks the query context.
     */
    protected boolean isWorkItemPrototype() {
        return "WorkItem".equals(prototype.getName());
    }

    protected boolean isTestRunPrototype() {
        return "TestRun".equals(prototype.getName());
    }
}
