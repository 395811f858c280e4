// Stand-in for the host's queue of actions to run after the current transaction commits.
package com.cydevia.platform.postcommit;

public interface IPostCommitContext {

    /** Queues the action to run once the current transaction commits. */
    <T extends IPostCommitAction> void requestPostCommitAction(T action);

    /** Runs the work in a transaction; the post-commit actions it requests run after the commit. */
    <T extends java.io.Serializable> IPostCommitActionResult<T> execute(com.cydevia.core.util.RunnableWEx<T> runnable);
}
