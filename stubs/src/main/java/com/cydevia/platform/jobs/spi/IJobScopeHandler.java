// Stand-in for the host platform's handler that turns a job scope string into a context id.
package com.cydevia.platform.jobs.spi;

import com.cydevia.subterra.base.data.identification.IContextId;

public interface IJobScopeHandler {

    /** Returns null where the scope's scheme is not this handler's. */
    IContextId parseJobScope(String jobScope);
}
