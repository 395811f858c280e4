/*
 * Serializable holder for both GWT RPC and Java serialization, wrapping a list of specification
 * configurations that is sent to the ReqIF service. The list is mutable, and callers clear and
 * refill it in place.
 */
package com.cydevia.alm.shared.reqif;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class SpecificationConfigurationsData implements IsSerializable, Serializable {

    private static final long serialVersionUID = 1L;

    private StrictList<SpecificationConfigurationData> configurations;

    /**
     * Leaves configurations null; within this class only createEmpty uses it, and it assigns a
     * list right away.
     */
    private SpecificationConfigurationsData() {
    }

    public SpecificationConfigurationsData(@NotNull StrictList<SpecificationConfigurationData> configurations) {
        this.configurations = configurations;
    }

    /**
     * Use this instead of the private constructor so the list starts empty rather than null.
     */
    public static SpecificationConfigurationsData createEmpty() {
        final SpecificationConfigurationsData result = new SpecificationConfigurationsData();
        result.configurations = new StrictListImpl<SpecificationConfigurationData>();
        return result;
    }

    @NotNull
    public StrictList<SpecificationConfigurationData> getConfigurations() {
        // Returns the live list, so clear and add calls by callers change this object directly.
        return configurations;
    }
}
