// Stand-in for the host platform's base job parameter.
package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.jobs.IJobDescriptor;

public abstract class AbstractJobParameter implements IJobDescriptor.IJobParameter {

    private final IJobDescriptor.IJobParameterGroup group;
    private final String name;
    private final String label;
    private final IJobDescriptor.IJobParameterType type;
    private boolean required;
    private Object defaultValue;

    protected AbstractJobParameter(IJobDescriptor.IJobParameterGroup group, String name, String label, IJobDescriptor.IJobParameterType type) {
        this.group = group;
        this.name = name;
        this.label = label;
        this.type = type;
    }

    public IJobDescriptor.IJobParameterGroup getGroup() {
        return group;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public IJobDescriptor.IJobParameterType getType() {
        return type;
    }

    @Override
    public Object convertValue(Object value) {
        return value;
    }

    public AbstractJobParameter setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public boolean isRequired() {
        return required;
    }

    public AbstractJobParameter setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
