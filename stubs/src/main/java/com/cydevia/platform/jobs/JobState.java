// Stand-in for the host platform's job life-cycle states.
package com.cydevia.platform.jobs;

public enum JobState {
    STATE_ACTIVATING("activating"), STATE_WAITING("waiting"), STATE_RUNNING("running"), STATE_FINISHED("finished"), STATE_ABORTED("aborted");

    private final String name;

    JobState(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
