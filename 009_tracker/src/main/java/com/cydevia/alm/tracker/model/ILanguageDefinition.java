/*
 * Language definition with an id, an editable label and a map of LanguagesConfiguration type
 * definitions, which can also be given a default one; the title and description field names are
 * resolved per work item type.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.alm.tracker.internal.LanguagesConfiguration;

import java.util.Map;

public interface ILanguageDefinition {
    
    String getId();

    String getLabel();

    void setLabel(String label);

    String getWorkItemTitleField(ITypeOpt type);

    String getWorkItemDescriptionField(ITypeOpt type);

    Map<String, LanguagesConfiguration.Type> getTypeDefinitions();

    void setTypeDefinitions(Map<String, LanguagesConfiguration.Type> typeDefinitions);

    void setDefaultTypeDefinition(LanguagesConfiguration.Type typeDefinition);

}
