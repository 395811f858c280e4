// Stand-in for the host platform's job parameter type of a plain Java class.
package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.jobs.IJobDescriptor;

public class JobParameterPrimitiveType implements IJobDescriptor.IJobParameterType {

    private final String label;
    private final Class<?> type;

    public JobParameterPrimitiveType(String label, Class<?> type) {
        this.label = label;
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public Class<?> getTypeClass() {
        return type;
    }
}
