/*
 * Implements the internal utility operations of InternalCydeviaUtils, mostly by delegating to
 * platform services looked up from PlatformContext or to static helpers. RunnableWithResult
 * callbacks are wrapped into RunnableWEx so they can run under optimization contexts, or inside or
 * outside a baseline revision. The transaction given at construction is used only to localize
 * messages. The serialization service is handed back unchanged. The two electronic signature
 * checks return null when there is nothing to report, and otherwise return a localized or
 * exception message.
 */
package com.cydevia.alm.server.api.utils;

import com.cydevia.alm.projects.ldap.LDAPConfig;
import com.cydevia.alm.server.RpcDetailsImpl;
import com.cydevia.alm.server.html.ServerHtmlElement;
import com.cydevia.alm.server.html.ServerHtmlNodeFactory;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.RunnableWithResult;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlTagSelectorImpl;
import com.cydevia.alm.shared.api.utils.internal.ClusterNode;
import com.cydevia.alm.shared.api.utils.internal.ClusterNodeImpl;
import com.cydevia.alm.shared.api.utils.internal.InternalCydeviaUtils;
import com.cydevia.alm.shared.api.utils.internal.InternalProperties;
import com.cydevia.alm.shared.api.utils.internal.Optimizations;
import com.cydevia.alm.shared.api.utils.internal.RpcDetails;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.internal.postcommit.ISerializationService;
import com.cydevia.cluster.ClusterService;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.config.ConfigurationException;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.internal.security.WithAuthenticationContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.server.renderers.HistoryRenderer;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.LinkedList;
import java.util.List;

import net.sf.junidecode.Junidecode;

import nu.xom.Element;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CydeviaUtilsImpl implements InternalCydeviaUtils {

    private static final Logger logger = Logger.getLogger(CydeviaUtilsImpl.class);

    /**
     * Used only to reach the localization of the current context for the messages returned by the
     * signature checks.
     */
    @NotNull
    private final ReadOnlyTransaction transaction;

    @NotNull
    ISerializationService serializationService;


    public CydeviaUtilsImpl(@NotNull ReadOnlyTransaction transaction, @NotNull ISerializationService serializationService) {
        this.transaction = transaction;
        this.serializationService = serializationService;
    }

    @Override
    @NotNull
    public String compareHtml(@NotNull String oldHtml, @NotNull String newHtml, boolean isHighContrast) {
        // A fresh one-element int array is passed to the renderer and then dropped, so anything
        // written into it never reaches the caller; only the diff string is returned.
        return HistoryRenderer.getDiff(oldHtml, newHtml, new int[1], isHighContrast);
    }

    @SuppressWarnings("boxing")
    @Override
    @NotNull
    public String compareCleanedHtml(@NotNull String oldHtml, @NotNull String newHtml, boolean isHighContrast) {
        // Works like compareHtml but calls the renderer entry point for input already passed
        // through cleanUpHtml; the one-element array is discarded here too.
        return HistoryRenderer.getDiffFromCleanedHtml(oldHtml, newHtml, new int[1], isHighContrast);
    }

    @Override
    @NotNull
    public String cleanUpHtml(@NotNull String html) {
        return HistoryRenderer.removeUnnecessaryContent(html);
    }

    @Override
    @NotNull
    public HtmlTagSelector<HtmlElement> htmlElementFactory() {
        // Each call returns a new selector whose handle builds a fresh XOM Element with the given
        // tag name, wrapped with its own ServerHtmlNodeFactory.
        return new HtmlTagSelectorImpl<HtmlElement>() {
            @Override
            @NotNull
            protected HtmlElement handle(@NotNull String tagName) {
                return new ServerHtmlElement(new Element(tagName), new ServerHtmlNodeFactory());
            }
        };
    }

    @Override
    public <T> T executeWithOptimizations(@Nullable Optimizations optimizations, @NotNull final RunnableWithResult<T> runnable) {
        // Adapts the API callback to RunnableWEx; OptimizationsExecuter runs it directly for null
        // optimizations and otherwise wraps it in the requested contexts.
        return OptimizationsExecuter.execute(optimizations, new RunnableWEx<T>() {
            @Override
            public T runWEx() throws Exception {
                return runnable.run();
            }
        });
    }

    @Override
    @Nullable
    public <T> T executeInBaseline(@NotNull String baselineRevision, @NotNull final RunnableWithResult<T> runnable) {
        // The data service is looked up on every call rather than cached; the callback runs
        // against the given baseline revision and its result is returned, possibly null.
        IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        return dataService.doInBaseline(baselineRevision, new RunnableWEx<T>() {
            @Override
            public T runWEx() throws Exception {
                return runnable.run();
            }
        });
    }

    @Override
    @Nullable
    public <T> T executeOutsideBaseline(@NotNull final RunnableWithResult<T> runnable) {
        IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        // Counterpart of executeInBaseline, running the callback through doOutsideBaseline.
        return dataService.doOutsideBaseline(new RunnableWEx<T>() {
            @Override
            public T runWEx() throws Exception {
                return runnable.run();
            }
        });
    }

    @Override
    @NotNull
    public RpcDetails rpcDetails() {
        return RpcDetailsImpl.get();
    }

    @NotNull
    @Override
    public List<ClusterNode> getActiveNodes() {
        // On a non-clustered server this list stays empty, so callers get an empty list rather
        // than null; in a cluster it holds one ClusterNodeImpl per active node, carrying only its
        // cluster id and node id.
        List<ClusterNode> result = new LinkedList<>();
        ClusterService clusterService = (ClusterService) PlatformContext.getPlatform().lookupService(ClusterService.class);
        if (clusterService.isCluster()) {
            List<com.cydevia.cluster.info.ClusterNode> activeNodes = clusterService.info().getActiveNodes();
            for (com.cydevia.cluster.info.ClusterNode activeNode : activeNodes) {
                result.add(new ClusterNodeImpl(activeNode.getClusterId(), activeNode.getNodeId()));
            }
            return result;
        } else {
            return result;
        }
    }

    @NotNull
    @Override
    public String convertToAscii(@Nullable String stringToConvert) {
        // Null input is first normalized by getNotNull, then transliterated to ASCII by
        // Junidecode, and the result is trimmed; for example "Crème " comes back as "Creme".
        return StringUtils.trimNotNull(Junidecode.unidecode(StringUtils.getNotNull(stringToConvert)));
    }

    @NotNull
    @Override
    public InternalProperties internalProperties() {
        // Returns a new object on each call, but the limit it reports is a static value read once,
        // so every instance agrees.
        return new InternalPropertiesImpl();
    }

    @Override
    public void txLogBegan(@NotNull String area, @NotNull String operation) {
        TxLogger.began(area, operation);
    }

    @Override
    public void txLogEnded(@NotNull String area, @NotNull String operation) {
        TxLogger.ended(area, operation);
    }

    @Override
    @Nullable
    public String electronicSignaturesNotAllowedReason() {
        // Null means electronic signatures are allowed; with the default authentication method no
        // further check is made.
        if (Configuration.getInstance().security().isDefaultAuthMethod()) {
            return null;
        }

        IRepositoryConfigService rcs = (IRepositoryConfigService) PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);

        // Otherwise the LDAP configuration from the repository config service decides, and when it
        // forbids signatures a localized explanation is returned instead of null.
        LDAPConfig config = LDAPConfig.getInstance(rcs);
        if (!config.isAllowedForESignatures()) {
            return transaction.context().localization().getString("administration.userManagement.eSignaturesNotAllowedWithSSO");
        } else {
            return null;
        }
    }

    @Override
    public String verifyCurrentUserCredentials(@NotNull String userId, @NotNull String password) {
        ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
        // Only the logged-in user can be verified; a different userId gets the invalid login
        // message without any authentication attempt.
        if (!JSSharedUtil.areEqual(securityService.getCurrentUser(), userId)) {
            return transaction.context().localization().getString("login.invalidPasswordOrLoginname");
        }

        // Authentication runs inside an eSignatures authentication context that try-with-resources
        // closes on success and on failure. Success returns null, authentication and configuration
        // failures return the exception message, and any other exception propagates.
        try (WithAuthenticationContext withSignature = new WithAuthenticationContext(WithAuthenticationContext.Context.eSignatures)) {

            securityService.authenticate(userId, password, "eSignatures");
            return null;
        } catch (AuthenticationFailedException | ConfigurationException e) {
            return e.getMessage();
        }
    }

    @NotNull
    @Override
    public ISerializationService serialization() {
        return serializationService;
    }

}
