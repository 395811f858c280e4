/*
 * Runs a unit of work through the platform post-commit context and turns the failed post-commit
 * actions into client objects the UI can show and retry. Each failure that has an exception is
 * serialized whole, so a later retry can rebuild and run it on the server. Each also gets a
 * user-facing message and, for OAuth redirects, the authorize URL. Instances come from the global
 * Guice injector with both dependencies injected.
 */
package com.cydevia.alm.shared.postcommit;

import com.google.inject.Inject;
import com.cydevia.alm.tracker.internal.postcommit.ISerializationService;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.postcommit.IPostCommitAction;
import com.cydevia.platform.postcommit.IPostCommitActionResult;
import com.cydevia.platform.postcommit.IPostCommitContext;
import com.cydevia.reina.web.shared.localization.Localization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.lyo.client.oslc.OAuthRedirectException;
import org.jetbrains.annotations.NotNull;

public class PostCommitContextShared {
    private static final Logger logger = Logger.getLogger(PostCommitContextShared.class);
    @NotNull
    IPostCommitContext context;

    @NotNull
    ISerializationService serializationService;

    @NotNull
    public <T extends Serializable> PostCommitActionResultShared<T> execute(@NotNull RunnableWEx<T> r) {
        IPostCommitActionResult<T> result = context.execute(r);
        List<IPostCommitActionClient> failures = new ArrayList<IPostCommitActionClient>();
        for (IPostCommitAction failure : result.getFailures()) {
            Exception exception = failure.getException();
            // Failures whose exception is null are skipped and never reach the client.
            if (exception != null) {
                String message = null, oAuthAuthorizeUrl = null;
                // An OAuth redirect gets a fixed localized message plus the redirect URL, which
                // the dialog uses to start authorization before retrying.
                if (exception instanceof OAuthRedirectException) {
                    message = Localization.getString("oslc.oauth.oauthRequired");
                    oAuthAuthorizeUrl = ((OAuthRedirectException) exception).getRedirectURL();
                } else {
                    // When the exception has no message, the user sees a generic localized text
                    // and the full exception is written to the log instead.
                    message = exception.getMessage() != null ? exception.getMessage() : Localization
                            .getString("postcommit.unexpectedErrorSeeLogs");
                    if (exception.getMessage() == null) {
                        logger.error(Localization.getString("postcommit.unexpectedError"), exception);
                    }
                }
                IPostCommitActionClient fail = new PostCommitActionClient(serializationService.serialize(failure),
                        failure.getActionTitle(), message, oAuthAuthorizeUrl);
                failures.add(fail);
            }
        }
        // The unchecked cast only gives the parent response back the caller's type parameter.
        return new PostCommitActionResultShared<T>((T) result.getParentResponse(), failures);
    }

    @Inject
    public PostCommitContextShared(@NotNull IPostCommitContext context, @NotNull ISerializationService serializationService) {
        this.context = context;
        this.serializationService = serializationService;
    }
    
    @NotNull
    public static PostCommitContextShared getInstance() {
        return GuicePlatform.getGlobalInjector().getInstance(PostCommitContextShared.class);
    }
}
