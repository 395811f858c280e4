/*
 * Carries a write's own response together with the post-commit actions that failed after it, in a
 * form both Java and GWT serialization can send to the client. The failure list is stored as
 * passed and returned as is, and the response may be null.
 */
package com.cydevia.alm.shared.postcommit;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PostCommitActionResultShared<T extends Serializable> implements Serializable, IsSerializable {
    private static final long serialVersionUID = 1L;
    private T parentResponse;
    private List<IPostCommitActionClient> failures;

    // Required by GWT serialization.
    @SuppressWarnings("unused")
    private PostCommitActionResultShared() {
    }

    public PostCommitActionResultShared(@Nullable T parentResponse, @NotNull List<IPostCommitActionClient> failures) {
        this.parentResponse = parentResponse;
        this.failures = failures;
    }

    @Nullable
    public T getParentResponse() {
        return parentResponse;
    }

    @NotNull
    public List<IPostCommitActionClient> getFailures() {
        return failures;
    }
}
