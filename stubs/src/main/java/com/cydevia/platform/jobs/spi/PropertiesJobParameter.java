// Stand-in for the host platform's job parameter holding name/value properties.
package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.jobs.IJobDescriptor;

import java.util.Properties;

public class PropertiesJobParameter extends AbstractJobParameter {

    public PropertiesJobParameter(IJobDescriptor.IJobParameterGroup group, String name, String label) {
        super(group, name, label, new JobParameterPrimitiveType("Properties", Properties.class));
    }
}
