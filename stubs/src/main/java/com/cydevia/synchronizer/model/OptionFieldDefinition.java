// Stand-in for the host synchronizer's definition of a field whose values are chosen from options.
package com.cydevia.synchronizer.model;

import java.util.Collection;

public class OptionFieldDefinition extends FieldDefinition {

    private final Collection<Option> availableOptions;

    public OptionFieldDefinition(String key, String label, String type, boolean multiValued, boolean readOnly, Collection<Option> availableOptions) {
        super(key, label, type, multiValued, readOnly);
        this.availableOptions = availableOptions;
    }

    /** The values the field may hold. */
    public Collection<Option> getAvailableOptions() {
        return availableOptions;
    }
}
