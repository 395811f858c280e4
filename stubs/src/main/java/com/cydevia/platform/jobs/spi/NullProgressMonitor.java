// Stand-in for the host platform's progress monitor that records nothing but cancellation.
package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.jobs.IProgressMonitor;

public class NullProgressMonitor implements IProgressMonitor {

    private volatile boolean canceled;

    @Override
    public void beginTask(String name, int totalWork) {
    }

    @Override
    public void done() {
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void setCanceled(boolean value) {
        canceled = value;
    }

    @Override
    public void setTaskName(String name) {
    }

    @Override
    public void subTask(String name) {
    }

    @Override
    public void worked(int work) {
    }
}
