// Stand-in for the host platform's job parameter holding a repository location.
package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

public class LocationJobParameter extends AbstractJobParameter {

    public LocationJobParameter(IJobDescriptor.IJobParameterGroup group, String name, String label) {
        super(group, name, label, new JobParameterPrimitiveType("Location", ILocation.class));
    }

    @Override
    public Object convertValue(Object value) {
        if (value instanceof String) {
            return Location.getLocation((String) value);
        }
        return value;
    }
}
