/*
 * Guice module that binds IProjectService to the HiveMindProvider built for that interface.
 */
package com.cydevia.alm.projects.internal;

import com.google.inject.AbstractModule;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.platform.guice.internal.hivemind.HiveMindProvider;

public class ProjectsModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(IProjectService.class).toProvider(new HiveMindProvider(IProjectService.class));
    }
    
}
