// Stand-in for the host platform's plain job descriptor.
package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BasicJobDescriptor implements IJobDescriptor {

    private final String label;
    private final IJobUnit jobUnit;
    private final List<IJobParameter> parameters = new ArrayList<>();
    private final IJobParameterGroup rootGroup = () -> "root";

    public BasicJobDescriptor(String label, IJobUnit jobUnit) {
        this.label = label;
        this.jobUnit = jobUnit;
    }

    public void addParameter(IJobParameter parameter) {
        parameters.add(parameter);
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public IJobUnit getJobUnit() {
        return jobUnit;
    }

    @Override
    public IJobParameterGroup getRootParameterGroup() {
        return rootGroup;
    }

    @Override
    public List<IJobParameter> getParameters() {
        return Collections.unmodifiableList(parameters);
    }
}
