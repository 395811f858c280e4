// Stand-in for the host platform's job resource (something two jobs must not use at once).
package com.cydevia.platform.jobs;

public interface IJobResource {

    boolean isConflicting(IJobResource resource);
}
