// Stand-in for the host platform's job unit factory, registered under its name.
package com.cydevia.platform.jobs;

public interface IJobUnitFactory {

    IJobUnit createJobUnit(String name) throws GenericJobException;

    IJobDescriptor getJobDescriptor(IJobUnit jobUnit);

    String getName();
}
