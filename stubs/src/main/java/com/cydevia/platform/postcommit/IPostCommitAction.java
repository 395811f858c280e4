// Stand-in for the host's action run after a transaction commits.
package com.cydevia.platform.postcommit;

public interface IPostCommitAction {

    /** Runs the action; a failure is kept for getException. */
    void execute();

    /** The failure of the last execution, or null. */
    Exception getException();

    /** The name of the action shown to users where it fails. */
    default String getActionTitle() {
        return getClass().getSimpleName();
    }
}
