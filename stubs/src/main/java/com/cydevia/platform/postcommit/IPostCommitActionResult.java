// Stand-in for the host's result of work run with post-commit actions: its own result and the actions that failed.
package com.cydevia.platform.postcommit;

import java.util.List;

public interface IPostCommitActionResult<T> {

    T getParentResponse();

    List<IPostCommitAction> getFailures();
}
