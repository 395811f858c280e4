// Stand-in for the host's sorting of enumeration values: by the option's place in its enumeration (unknown options after all known ones, by id).
package com.cydevia.platform.persistence.spi.index;

import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.List;

public final class OptionSortingFunction {

    private OptionSortingFunction() {
    }

    public static String getSimpleIndexingData(String optionId, IEnumeration enumeration, IDataObject object) {
        List<?> options = enumeration.getAllOptions();
        for (int i = 0; i < options.size(); i++) {
            if (((IEnumOption) options.get(i)).getId().equals(optionId)) {
                return String.format("%06d", i);
            }
        }
        return "999999 " + optionId;
    }
}
