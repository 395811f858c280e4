// Stand-in for the host platform's job descriptor (label and parameters of a job unit).
package com.cydevia.platform.jobs;

import java.util.List;

public interface IJobDescriptor {

    String getLabel();

    IJobUnit getJobUnit();

    IJobParameterGroup getRootParameterGroup();

    List<IJobParameter> getParameters();

    interface IJobParameterType {

        String getLabel();

        Class<?> getTypeClass();

        /** Null where the type has no description. */
        default String getDescription() {
            return null;
        }
    }

    interface IJobParameterListType extends IJobParameterType {

        Object createList(List items);

        IJobParameterType getItemType();
    }

    interface IJobParameter {

        String getName();

        String getLabel();

        IJobParameterType getType();

        Object convertValue(Object value);
    }

    interface IJobParameterGroup {

        String getName();
    }

    /** The job's description; the stand-in's descriptors carry none (null). */
    default String getDescription() {
        return null;
    }
}
