/*
 * Checks a project location typed into the form's "location" field and yields a localized message
 * when the location is invalid. getFailMessage normalizes the field value and rejects dot
 * segments. It then compares the value with the existing project locations and next with the
 * access-file sections. computeResult passes only when no message is produced. Comparisons run on
 * slash-wrapped copies of every location, so prefix tests line up with whole path segments.
 */
package com.cydevia.portal.shared.forms.condition;

import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;

public class ConditionValidProjectLocation extends ConditionOnField {

	/**
	 * Locations already marked as projects. An equal, child or parent overlap with these is
	 * reported.
	 */
	protected ArrayList<String> existingLocations;
	/**
	 * Sections taken from the access file. Only an equal or child overlap is reported, and its
	 * message gets a leading '*'.
	 */
	protected ArrayList<String> accessFileSections;

	/**
	 * Leaves both lists null, and checkLocations treats a null list as having no conflicts.
	 */
	public ConditionValidProjectLocation() {
	}
	
	public ConditionValidProjectLocation(ArrayList<String> existingLocations, ArrayList<String> accessFileSections) {
		super("location");
		this.existingLocations = existingLocations;
		this.accessFileSections = accessFileSections;
	}

	@Override
	protected boolean computeResult() {
		// Passes exactly when getFailMessage finds nothing, so the result and the message can
		// never disagree.
		return getFailMessage() == null;
	}
	
	@Override
	public String getFailMessage() {
		// With no bound field accessor there is nothing to check, so the condition passes.
		if (accesor == null) {
			return null;
		}
		
		String location = normalizeLocation((String) accesor.getValue());
		
		// An empty or missing location produces no message here.
		if (location == null || location.length() == 0) {
			return null;
		}
		
		String pathError = checkLocation(location);
		if (pathError != null) {
			return pathError;
		}
		
		// Project clashes are checked before access-file clashes, so a project message wins when
		// both apply.
		String error = checkLocations(location, normalizeLocations(existingLocations), true);
		if (error != null) {
			return error;
		}

		return checkLocations(location, normalizeLocations(accessFileSections), false);
	}

	/**
	 * Returns location with exactly one leading '/' and one terminating '/'.
	 */
	private String normalizeLocation(String location) {
		// Null and empty values come back unchanged, which lets the caller test for emptiness
		// afterwards.
		if (location == null || location.length() <= 0) {
			return location;
		}

		while (location.startsWith("/")) { //$NON-NLS-1$
			location = location.substring(1);
		}
		while (location.endsWith("/")) { //$NON-NLS-1$
			location = location.substring(0, location.length() - 1);
		}
		
		// For example, "a/b//" and "//a/b" both become "/a/b/".
		location = "/" + location + "/"; //$NON-NLS-1$ //$NON-NLS-2$
		return location;
	}
	
	private ArrayList<String> normalizeLocations(ArrayList<String> locations) {
		if (locations == null) {
			return null;
		}
		
		ArrayList<String> normalizedLocations = new ArrayList<String>();
		for (String location : locations) {
			// Null entries and the literal "group" are dropped before any comparison.
			if (location != null && !"group".equals(location)) { //$NON-NLS-1$
				normalizedLocations.add(normalizeLocation(location));
			}
		}
		return normalizedLocations;
	}

	private static String checkLocation(String location) {
		// Catches "." and ".." segments anywhere in the normalized path, e.g. "/a/../b/", since
		// every segment is wrapped in slashes.
		if (!(location.contains("/./") || location.contains("/../"))) { //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		} else {
			return Localization.getString("administration.createProject.conditionInvalidComponents"); //$NON-NLS-1$
		}
	}
	
	private static String checkLocations(String location, ArrayList<String> locations, boolean checkExistingProject) {
		if (locations == null || locations.size() <= 0) {
			return null;
		}
		
		for (String checkLocation : locations) {
			// Because both values end in '/', "/a/" matches "/a/b/" but not "/ab/". The first
			// matching entry in list order decides which message is returned.
			if (checkLocation.startsWith(location)) {
				if (checkExistingProject) {
					if (checkLocation.equals(location)) {
						return Localization.getString("administration.project.locationAlreadyMarkedAsProject"); //$NON-NLS-1$
					} else {
						return Localization.getString("administration.createProject.childLocationAlreadyMarkedAsProject", location); //$NON-NLS-1$
					}
				} else {
					if (checkLocation.equals(location)) {
						return new StringBuilder().append('*').append(Localization.getString("administration.createProject.locationAlreadyExistInAF")).toString(); //$NON-NLS-1$
					} else {
						return new StringBuilder().append('*').append(Localization.getString("administration.createProject.childLocationAlreadyExistInAF", checkLocation)).toString(); //$NON-NLS-1$
					}
				}
			} else if (location.startsWith(checkLocation)) {
				if (checkExistingProject) {
					return Localization.getString("administration.createProject.parentLocationAlreadyMarkedAsProject", checkLocation); //$NON-NLS-1$
				}
			}
		}
		return null;
	}
}
