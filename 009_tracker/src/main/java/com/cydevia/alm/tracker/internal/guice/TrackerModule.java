/*
 * Guice module for the tracker's core services. The tracker and variant management services are
 * looked up through HiveMind providers on each injection, while test management, post-commit
 * context and serialization are Guice singletons. The three back-link post-commit action classes
 * are added as classes, not instances, to a set multibinding that other code can inject as a set
 * of action types.
 */
package com.cydevia.alm.tracker.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.TestManagementService;
import com.cydevia.alm.tracker.internal.oslc.BackLinkCreationPostCommitAction;
import com.cydevia.alm.tracker.internal.oslc.BackLinkDeletionPostCommitAction;
import com.cydevia.alm.tracker.internal.oslc.BackLinkPostCommitAction;
import com.cydevia.alm.tracker.internal.postcommit.ISerializationService;
import com.cydevia.alm.tracker.internal.postcommit.PostCommitContext;
import com.cydevia.alm.tracker.internal.postcommit.SerializationService;
import com.cydevia.alm.tracker.variantmanagement.IVariantManagementService;
import com.cydevia.platform.guice.internal.hivemind.HiveMindProvider;
import com.cydevia.platform.postcommit.IPostCommitAction;
import com.cydevia.platform.postcommit.IPostCommitContext;

public class TrackerModule extends AbstractModule {

    @Override
    protected void configure() {
        // tracker service is still provided by HiveMind
        bind(ITrackerService.class).toProvider(new HiveMindProvider<>(ITrackerService.class));
        
        bind(ITestManagementService.class).to(TestManagementService.class).asEagerSingleton();

        // Like the tracker service, variant management has no Guice implementation here and is
        // resolved through a HiveMind provider.
        bind(IVariantManagementService.class).toProvider(new HiveMindProvider<>(IVariantManagementService.class));

        // Plain singletons, unlike the eager one above, so these are built only when first
        // requested.
        bind(IPostCommitContext.class).to(PostCommitContext.class).in(Singleton.class);
        bind(ISerializationService.class).to(SerializationService.class).in(Singleton.class);

        // The anonymous TypeLiteral subclass keeps the generic type, so the set is bound as Set of
        // Class of IPostCommitAction and injectors must request exactly that type.
        Multibinder<Class<? extends IPostCommitAction>> actionBinder = Multibinder.newSetBinder(binder(), new TypeLiteral<Class<? extends IPostCommitAction>>() {
        });
        actionBinder.addBinding().toInstance(BackLinkPostCommitAction.class);
        actionBinder.addBinding().toInstance(BackLinkCreationPostCommitAction.class);
        actionBinder.addBinding().toInstance(BackLinkDeletionPostCommitAction.class);
    }

}
