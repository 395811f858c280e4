// Stand-in for the host's configuration of custom fields (the data of a custom-fields.xml file): the field definitions in file order.
package com.cydevia.platform.persistence.internal.customfields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomFieldsConfiguration {

    private final List<ICustomFieldDefinition> definitions;

    public CustomFieldsConfiguration(List<ICustomFieldDefinition> definitions) {
        this.definitions = new ArrayList<ICustomFieldDefinition>(definitions);
    }

    public List<ICustomFieldDefinition> getCustomFieldDefinitions() {
        return Collections.unmodifiableList(definitions);
    }
}
