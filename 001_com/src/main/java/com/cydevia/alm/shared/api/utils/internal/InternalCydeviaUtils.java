package com.cydevia.alm.shared.api.utils.internal;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.utils.CydeviaUtils;
import com.cydevia.alm.shared.api.utils.RunnableWithResult;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.tracker.internal.postcommit.ISerializationService;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InternalCydeviaUtils extends CydeviaUtils {
    @NotNull String compareHtml(@NotNull String htmlOld, @NotNull String htmlNew, boolean markAsInserted);

    @NotNull String compareCleanedHtml(@NotNull String htmlOld, @NotNull String htmlNew, boolean markAsInserted);

    @NotNull String cleanUpHtml(@NotNull String html);

    @NotNull HtmlTagSelector<HtmlElement> htmlElementFactory();

    /**
     * Runs the task inside the scope described by optimizations; a null argument means no
     * optimizations are applied, and the result may be null.
     */
    @Nullable <T> T executeWithOptimizations(@Nullable Optimizations optimizations, @NotNull RunnableWithResult<T> task);

    @NotNull RpcDetails rpcDetails();

    /**
     * Returns the cluster nodes currently active, each described by its cluster id and node id.
     */
    @NotNull List<ClusterNode> getActiveNodes();

    @NotNull InternalProperties internalProperties();

    /**
     * Method should be used to mark beginning of workbench transaction.
     */
    void txLogBegan(@NotNull String login, @NotNull String path);

    /**
     * Method should be used to mark end of workbench transaction.
     */
    void txLogEnded(@NotNull String login, @NotNull String path);

    /**
     * Gets information to user why electronic signatures are not available
     *
     * @return reason why electronic signatures are not allowed, null if they can be created and used in saves
     */
    @Nullable String electronicSignaturesNotAllowedReason();

    /**
     * Method to check if credentials for user are valid. Should be invoked for current user.
     *
     * @param userId   to verify that it is current logged in cydevia user
     * @param password to confirm that user is in fact who he is
     * @return error message or null if has been correctly verified
     */
    @Nullable String verifyCurrentUserCredentials(@NotNull String userId, @NotNull String password);

    /**
     * API for serialization/deserialization.
     */
    @GwtIncompatible
    @NotNull ISerializationService serialization();
}
