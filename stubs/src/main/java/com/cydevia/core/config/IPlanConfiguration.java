// Stand-in for the host's settings of plans.
package com.cydevia.core.config;

public interface IPlanConfiguration {

    /** Whether the remaining estimate of resolved work items counts in the plans' statistics. */
    boolean calculateResolvedRemainingEstimate();
}
