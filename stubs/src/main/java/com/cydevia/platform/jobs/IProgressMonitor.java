// Stand-in for the host platform's job progress monitor.
package com.cydevia.platform.jobs;

public interface IProgressMonitor {

    void beginTask(String name, int totalWork);

    void done();

    boolean isCanceled();

    void setCanceled(boolean value);

    void setTaskName(String name);

    void subTask(String name);

    void worked(int work);
}
