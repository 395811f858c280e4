// Stand-in for the host platform's job parameter of a primitive type.
package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.jobs.IJobDescriptor;

public class SimpleJobParameter extends AbstractJobParameter {

    public SimpleJobParameter(IJobDescriptor.IJobParameterGroup group, String name, String label, IJobDescriptor.IJobParameterType type) {
        super(group, name, label, type);
    }
}
