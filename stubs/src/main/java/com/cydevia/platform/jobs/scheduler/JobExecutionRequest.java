// Stand-in for the host job scheduler's request to run a job: the job unit factory's name, the job's label, its parameters by name and the node(s) to run on.
package com.cydevia.platform.jobs.scheduler;

import java.util.Map;

public class JobExecutionRequest {

    private final String jobName;
    private final String label;
    private final Map<String, Object> parameters;
    private final NodeSelector nodeSelector;

    public JobExecutionRequest(String jobName, String label, Map<String, Object> parameters, NodeSelector nodeSelector) {
        this.jobName = jobName;
        this.label = label;
        this.parameters = parameters;
        this.nodeSelector = nodeSelector;
    }

    public String getJobName() {
        return jobName;
    }

    public String getLabel() {
        return label;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public NodeSelector getNodeSelector() {
        return nodeSelector;
    }

    /** Runs on any node. */
    public JobExecutionRequest(String jobName, String label, Map<String, Object> parameters) {
        this(jobName, label, parameters, NodeSelector.ANY_NODE);
    }

    /** The job's label (as getLabel). */
    public String getJobLabel() {
        return label;
    }
}
