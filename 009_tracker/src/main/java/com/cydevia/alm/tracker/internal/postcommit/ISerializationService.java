/*
 * Declares a two-way conversion between post-commit actions and strings; neither the argument nor
 * the result may be null.
 */
package com.cydevia.alm.tracker.internal.postcommit;

import com.cydevia.platform.postcommit.IPostCommitAction;

import org.jetbrains.annotations.NotNull;

public interface ISerializationService {

    @NotNull
    public String serialize(@NotNull IPostCommitAction postCommitAction);

    @NotNull
    public IPostCommitAction deserialize(@NotNull String actionString);

}
