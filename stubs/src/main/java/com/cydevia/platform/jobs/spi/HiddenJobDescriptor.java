// Stand-in for the host platform's descriptor of a job that is not offered to users.
package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.jobs.IJobUnit;

public class HiddenJobDescriptor extends BasicJobDescriptor {

    public HiddenJobDescriptor(String label, IJobUnit jobUnit) {
        super(label, jobUnit);
    }
}
