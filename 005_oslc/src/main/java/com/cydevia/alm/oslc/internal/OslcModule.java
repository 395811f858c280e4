/*
 * Guice module that wires the OAuth provider side and the OSLC client services. It binds two
 * ConsumerStore implementations under different names: one backed by a file, one cluster-based. It
 * creates OAuthInitializer eagerly when the injector starts, keeps the application, client cache,
 * relation mapper, token store and token strategy as singletons, and generates
 * IWorkItemManagerFactory with assisted injection.
 */
package com.cydevia.alm.oslc.internal;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.name.Names;
import com.cydevia.alm.oslc.BackLinkService;
import com.cydevia.alm.oslc.internal.oauth.OslcOAuthClientCache;
import com.cydevia.alm.oslc.internal.oauth.provider.ClusterConsumerStore;
import com.cydevia.alm.oslc.internal.oauth.provider.ClusterTokenStrategy;
import com.cydevia.alm.oslc.internal.oauth.provider.ClusterTokensStore;
import com.cydevia.alm.oslc.internal.oauth.provider.IClusterTokensStore;
import com.cydevia.alm.oslc.internal.oauth.provider.OAuthInitializer;
import com.cydevia.alm.oslc.internal.oauth.provider.CydeviaOAuthApplication;
import com.cydevia.alm.oslc.provider.IRelationMapper;
import com.cydevia.alm.oslc.provider.IWorkItemManager;
import com.cydevia.alm.oslc.provider.IWorkItemManagerFactory;
import com.cydevia.alm.oslc.provider.RelationMapper;
import com.cydevia.alm.oslc.provider.WorkItemManager;
import com.cydevia.alm.tracker.internal.oslc.IBackLinkService;

import java.io.File;
import java.sql.SQLException;

import javax.ws.rs.ext.RuntimeDelegate;

import org.apache.log4j.Logger;
import org.eclipse.lyo.server.oauth.consumerstore.FileSystemConsumerStore;
import org.eclipse.lyo.server.oauth.core.OAuthConfiguration;
import org.eclipse.lyo.server.oauth.core.consumer.ConsumerStore;
import org.eclipse.lyo.server.oauth.core.consumer.ConsumerStoreException;
import org.eclipse.lyo.server.oauth.core.token.TokenStrategy;
import org.jetbrains.annotations.NotNull;

public class OslcModule extends AbstractModule {
    private static final String OAUTH_CONSUMER_STORE = "oauth_consumer_store.xml";
    private static final @NotNull Logger log = Logger.getLogger(OslcModule.class);

    @Override
    protected void configure() {
        // initialize the JAX-RS runtime delegate before binding
        RuntimeDelegate.getInstance();
        try {
            
            // the consumer store lives in the shared folder if set, otherwise in the data folder
            String sharedDir = System.getProperty("com.cydevia.shared");
            
            File dataFolder;
            
            if (sharedDir != null && !sharedDir.isEmpty()) {
                dataFolder = new File(sharedDir);
            } else {
                // If neither property is set, getProperty returns null and new File(null) throws a
                // NullPointerException, which the catch below does not handle, so configure fails.
                dataFolder = new File(System.getProperty("com.cydevia.data"));
            }
            File consumerStore = new File(dataFolder, OAUTH_CONSUMER_STORE);
            // The path is made absolute before FileSystemConsumerStore receives it, so it does not
            // depend on the working directory.
            bind(ConsumerStore.class).annotatedWith(Names.named("DelegateConsumerStore"))
                    .toInstance(new FileSystemConsumerStore(consumerStore.getAbsolutePath()));
            
        } catch (ConsumerStoreException | ClassNotFoundException| SQLException e) {
            // Failures are only logged, so configuration goes on without a DelegateConsumerStore
            // binding, and any injection point asking for that name has none.
            log.error("Failed to initialize OAuth.", e);
        }
        bind(ConsumerStore.class).annotatedWith(Names.named("ClusterConsumerStore")).to(ClusterConsumerStore.class)
                .in(Singleton.class);
        
        bind(CydeviaOAuthApplication.class).in(Singleton.class);
        bind(OAuthConfiguration.class).toInstance(OAuthConfiguration.getInstance());
        // Eager singleton, so the initializer is built when the injector is created rather than on
        // first use.
        bind(OAuthInitializer.class).asEagerSingleton();
        bind(IOslcService.class).to(OslcService.class);
        // Singleton scope gives one cache instance, and so one client per user and consumer key,
        // to everything the injector supplies it to.
        bind(OslcOAuthClientCache.class).in(Singleton.class);
        bind(IRelationMapper.class).to(RelationMapper.class).in(Singleton.class);
        install(new FactoryModuleBuilder().implement (IWorkItemManager.class, WorkItemManager.class).build(IWorkItemManagerFactory.class));
        bind(IClusterTokensStore.class).to(ClusterTokensStore.class).in(Singleton.class);
        bind(TokenStrategy.class).to(ClusterTokenStrategy.class).in(Singleton.class);
        
        // No scope is set, so each injection gets a new BackLinkService.
        bind(IBackLinkService.class).to(BackLinkService.class);
    }
}
