// Stand-in for the host platform's job unit (the work a job does).
package com.cydevia.platform.jobs;

import com.cydevia.platform.context.IContext;

import java.io.File;

public interface IJobUnit {

    String getName();

    IJobUnitFactory getCreator();

    /** Called once when the job is spawned, before it is scheduled. */
    void activate() throws GenericJobException;

    /** The job manager runs the unit through this. */
    IJobStatus run(IProgressMonitor progress);

    int getWorkLength();

    IContext getScope();

    void setScope(IContext scope);

    void setWorkDir(File workDir);

    /** The higher, the sooner the job manager runs the unit among those waiting. */
    int getPriority();

    ILogger getLogger();

    /** The job manager hands the unit its job's log when spawning it. */
    void setLogger(ILogger logger);

    IJob getJob();

    /** The job manager hands the unit its job when spawning it. */
    void setJob(IJob job);
}
