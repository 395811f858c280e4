/*
 * Configures Guice bindings for the UI server side. configure() first registers the activity
 * creators, as persistence listeners and one job-state listener, unless they are switched off by a
 * system property. It then calls the three helpers for page layouters, form extensions and diagram
 * editor contributions. Last, it binds the variant management, DOORS connector and work item
 * preview interfaces to their implementations. Each Contributions object collects instances of one
 * contribution type through the module's binder, and addBinding().toInstance adds one instance to
 * that collection.
 */
package com.cydevia.alm.ui.server;

import com.google.inject.AbstractModule;
import com.cydevia.alm.oslc.provider.IWorkItemPreviewProvider;
import com.cydevia.alm.server.api.model.VariantManagementImpl;
import com.cydevia.alm.shared.api.model.doors.internal.DoorsConnector;
import com.cydevia.alm.shared.api.model.doors.internal.DoorsConnectorImpl;
import com.cydevia.alm.shared.api.model.variant.internal.VariantManagement;
import com.cydevia.alm.tracker.IModulePageLayouter;
import com.cydevia.alm.tracker.internal.model.ModuleHomeRenderer;
import com.cydevia.alm.tracker.web.internal.server.WorkItemPreviewProvider;
import com.cydevia.alm.ui.server.activity.BuildActivityCreator;
import com.cydevia.alm.ui.server.activity.JobActivityCreator;
import com.cydevia.alm.ui.server.activity.PlanActivityCreator;
import com.cydevia.alm.ui.server.activity.RevisionActivityCreatorContribution;
import com.cydevia.alm.ui.server.activity.TestRunActivityCreator;
import com.cydevia.alm.ui.server.activity.WorkItemActivityCreator;
import com.cydevia.alm.ui.server.diagrams.DiagramEditorContribution;
import com.cydevia.alm.ui.server.forms.extensions.FormExtensionContribution;
import com.cydevia.alm.ui.server.forms.extensions.executetest.impl.ExecuteTestExtension;
import com.cydevia.alm.ui.server.forms.extensions.impl.PerformanceTestingFormExtension;
import com.cydevia.alm.ui.server.forms.extensions.impl.TestRecordsExtension;
import com.cydevia.alm.ui.server.tracker.ModulePageLayouterWithMessage;
import com.cydevia.platform.guice.internal.Contributions;
import com.cydevia.platform.jobs.internal.guice.JobStateListenerContribution;
import com.cydevia.platform.persistence.internal.guice.ListenerContribution;
import com.cydevia.platform.persistence.internal.guice.SimpleListenerContribution;
import com.cydevia.reina.web.shared.localization.Localization;

public class UIModule extends AbstractModule {
    
    /**
     * Boolean.getBoolean is true only when the system property exists and equals "true" ignoring
     * case. So an absent property, or any other value such as "yes", leaves activities enabled.
     */
    private static boolean areActivitiesEnabled() {
        return ! Boolean.getBoolean("com.cydevia.alm.activities.disabled");
    }
    
    @Override
    protected void configure() {
        // Two separate collections are needed because the job activity creator is a
        // JobStateListenerContribution, not a ListenerContribution.
        Contributions<ListenerContribution> lc = new Contributions<ListenerContribution>(binder(), ListenerContribution.class);
        Contributions<JobStateListenerContribution> jc = new Contributions<JobStateListenerContribution> (binder(), JobStateListenerContribution.class);
        // Activity listeners are registered only when the system property
        // "com.cydevia.alm.activities.disabled" is not "true"; setting it skips every activity
        // creator, including the job listener.
        if (areActivitiesEnabled()) {
            lc.addBinding().toInstance(new SimpleListenerContribution(WorkItemActivityCreator.class));
            lc.addBinding().toInstance(new SimpleListenerContribution(BuildActivityCreator.class));
            lc.addBinding().toInstance(new SimpleListenerContribution(TestRunActivityCreator.class)); 
            lc.addBinding().toInstance(new SimpleListenerContribution(PlanActivityCreator.class)); 
            // The commits creator gets its id, a localized label and a boolean flag.
            lc.addBinding().toInstance(new RevisionActivityCreatorContribution("commits", Localization.getString("activity.commits.label") , false));
            // The administration creator gets its id, a localized label, the ".cydevia" root and
            // one string of four paths below it, separated by "|".
            lc.addBinding().toInstance(new RevisionActivityCreatorContribution("administration", Localization.getString("activity.administration.label"), ".cydevia", ".cydevia/tracker/workitems|.cydevia/testing/testruns|.cydevia/planning/plans|.cydevia/user-management/users"));
            jc.addBinding().toInstance(new JobStateListenerContribution(JobActivityCreator.class));
        }
        configureLayouters();
        configureFormExtensions();
        configureDiagramExtensions();
        // These three bindings are made whether or not activities are enabled.
        bind(VariantManagement.class).to(VariantManagementImpl.class);
        bind(DoorsConnector.class).to(DoorsConnectorImpl.class);
        bind(IWorkItemPreviewProvider.class).to(WorkItemPreviewProvider.class);
    }

    /**
     * Each form extension is registered with its class and a string id; the performance testing
     * one takes its id from the extension's own constant.
     */
    private void configureFormExtensions() {
        Contributions<FormExtensionContribution> formExtensions = new Contributions<FormExtensionContribution>(binder(), FormExtensionContribution.class);
        formExtensions.addBinding().toInstance(new FormExtensionContribution(TestRecordsExtension.class, "test-records"));
        formExtensions.addBinding().toInstance(new FormExtensionContribution(ExecuteTestExtension.class, "execute-test"));
        formExtensions.addBinding().toInstance(new FormExtensionContribution(PerformanceTestingFormExtension.class, PerformanceTestingFormExtension.ID));
    }

    private void configureDiagramExtensions() {
        // Only the collection for DiagramEditorContribution is created here; this module adds no
        // diagram contribution to it.
        new Contributions<DiagramEditorContribution>(binder(), DiagramEditorContribution.class);
    }
    
    /**
     * The method is protected, so a subclass of this module can replace the layouter binding by
     * overriding it.
     */
    protected void configureLayouters() {
        // A single anonymous SpecialLayoutContribution instance is bound, but each getter builds a
        // new ModulePageLayouterWithMessage on every call.
        bind(ModuleHomeRenderer.SpecialLayoutContribution.class).toInstance(new ModuleHomeRenderer.SpecialLayoutContribution() {
            
            @Override
            public IModulePageLayouter getUnresolvableLayouter() {
                // The "does not exist" message takes the localized name of a work item as its
                // argument, so the work item name is looked up first.
                return new ModulePageLayouterWithMessage(Localization.getString("form.workitem.label.doesNotExist", Localization.getString("definition.workItem")));
            }
            
            @Override
            public IModulePageLayouter getCannotReadLayouter() {
                // This layouter shows the localized "cannot read" security message.
                return new ModulePageLayouterWithMessage(Localization.getString("security.cannotread"));
            }
        });        
    }

}
