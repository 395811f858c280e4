/*
 * Builds a revision activity listener for the persistence layer. One of two constructors fixes the
 * filter, and setter injection supplies the injector and three services. createListener then
 * creates a RevisionActivitySource, registers it with the activity stream service, builds a
 * RevisionActivityCreator with the filter and injects its members. All four setters must have run
 * before createListener, since it uses every injected field.
 */
package com.cydevia.alm.ui.server.activity;

import com.google.inject.Injector;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.platform.persistence.events.IPersistenceListener;
import com.cydevia.platform.persistence.internal.guice.ListenerContribution;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.inject.Inject;

/**
 * Builds a revision activity listener, either filtered by whether commits were made by Cydevia or
 * by required and excluded locations.
 */
public class RevisionActivityCreatorContribution extends ListenerContribution {

	private String sourceId;
	private String sourceLabel;
	private Boolean includeByCydevia;
	/**
	 * Both location sets default to empty, so the flag-only constructor still passes non-null sets
	 * to the listener.
	 */
	private Set<ILocation> mustHaveLocs = Collections.emptySet();
	private Set<ILocation> mustNotHaveLocs = Collections.emptySet();

	private Injector injector;

	private IActivityStreamService activityService;

	private ISecurityService securityService;

	private ITrackerService trackerService;

	/**
	 * Locations stay empty here, so only the Cydevia-commit flag filters revisions.
	 */
	public RevisionActivityCreatorContribution(String sourceId, String sourceLabel, boolean includeByCydevia) {
		this.sourceId = sourceId;
		this.sourceLabel = sourceLabel;
		// Autoboxed, so this path always leaves a non-null Boolean and the flag filter is always
		// active.
		this.includeByCydevia = includeByCydevia;
	}

	/**
	 * includeByCydevia stays null here, so revisions are not filtered by author kind, only by the
	 * deserialized locations.
	 */
	public RevisionActivityCreatorContribution(String sourceId, String sourceLabel, String mustHaveLocs, String mustNotHaveLocs) {
		this.sourceId = sourceId;
		this.sourceLabel = sourceLabel;
		// Copied into LinkedHashSets, which keep the deserialized order.
		this.mustHaveLocs = new LinkedHashSet<ILocation>(Location.deserializeLocations(mustHaveLocs));
		this.mustNotHaveLocs = new LinkedHashSet<ILocation>(Location.deserializeLocations(mustNotHaveLocs));
	}

	@Inject
	public void setInjector(Injector injector) {
		this.injector = injector;
	}

	@Inject
	public void setActivityService(IActivityStreamService activityService) {
		this.activityService = activityService;
	}

	@Inject
	public void setSecurityService(ISecurityService securityService) {
		this.securityService = securityService;
	}

	@Inject
	public void setTrackerService(ITrackerService trackerService) {
		this.trackerService = trackerService;
	}

	/**
	 * Each call creates and registers a new source, so calling it twice registers two sources and
	 * returns two listeners.
	 */
	public IPersistenceListener createListener() {
		RevisionActivitySource source = new RevisionActivitySource(sourceId, sourceLabel, securityService, trackerService);
		activityService.registerSource(source);
		IPersistenceListener listener = new RevisionActivityCreator(source, includeByCydevia, mustHaveLocs, mustNotHaveLocs);
		// The listener's own @Inject members are filled in here, because it is created with new
		// and not by the injector.
		injector.injectMembers(listener);
		return listener;
	}

}
