/*
 * Builds the sorted list of space ids for a project by merging three sources: the wiki accessor
 * registered through set, the top-level folders of tracker modules, and the rich page manager's
 * spaces. The tracker service is looked up from the platform when the class is first loaded. The
 * wiki accessor sits in a static field that set must fill before getSpaces is called. The merged
 * ids go through a LinkedHashSet to drop duplicates. sortSpaces then orders them alphabetically
 * with "_default" pinned first, and when no source yields a space, "_default" alone is returned.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TreeProviderUtils {

	/**
	 * Fallback space id, added only when every source is empty; sortSpaces moves it to index 0
	 * whenever it is present.
	 */
	@NotNull
	private static final String DEFAULT_SPACE_ID = "_default";
	private static IWikiServiceAccessor wikiServiceAccessor;
	/**
	 * Resolved in the static initializer, so the platform must be running the first time any
	 * member of this class is touched.
	 */
	@NotNull
	private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);

	/**
	 * Pluggable source of wiki space ids; getSpaces passes the project id through unchanged,
	 * including null.
	 */
	public interface IWikiServiceAccessor {

		@NotNull
		Collection<String> getSpaces(@Nullable String projectId);
	}

	/**
	 * The field is static, so the last accessor set serves every caller.
	 */
	public static void set(@NotNull IWikiServiceAccessor wikiServiceAccessor) {
		TreeProviderUtils.wikiServiceAccessor = wikiServiceAccessor;
	}

	private TreeProviderUtils() {
	}

	@NotNull
	public static IWikiServiceAccessor getWikiServiceAccessor() {
		return wikiServiceAccessor;
	}

	@NotNull
	public static ArrayList<String> getSpaces(@Nullable String projectId) {
		Collection<String> wikiSpaces = wikiServiceAccessor.getSpaces(projectId);
		Collection<String> spaces = new LinkedHashSet<>(wikiSpaces);
		spaces.addAll(getModuleSpaces(projectId));
		spaces.addAll(trackerService.getRichPageManager().getSpaces(projectId));
		if (spaces.isEmpty()) {
			spaces.add(DEFAULT_SPACE_ID);
		}
		return sortSpaces(spaces);
	}

	@NotNull
	private static ArrayList<String> sortSpaces(@NotNull Collection<String> spaces) {
		// remove returns true only if the id was present, and removing it first keeps it out of
		// the alphabetical sort so it can be reinserted at the front.
		boolean containedDefaultSpace = spaces.remove(DEFAULT_SPACE_ID);
		ArrayList<String> result = new ArrayList<String>(spaces);
		Collections.sort(result);
		if (containedDefaultSpace) {
			result.add(0, DEFAULT_SPACE_ID);
		}
		return result;
	}

	@NotNull
	private static Collection<String> getModuleSpaces(@Nullable String projectId) {
		ArrayList<String> result = new ArrayList<String>();
		// A null project id yields an empty list without consulting the tracker service.
		if (projectId != null) {
			IModuleManager manager = trackerService.getModuleManager();
			ITrackerProject project = trackerService.getTrackerProject(projectId);
			// Starts at the root location; when a current baseline revision is set, the location
			// is pinned to it so folders are listed as of that baseline.
			ILocation loc = Location.getLocation("");
			String baseline = trackerService.getDataService().getCurrentBaselineRevision();
			if (baseline != null) {
				loc = loc.setRevision(baseline);
			}
			List<ILocation> folders = manager.getSubFolders(project, loc);
			// Only the first path component of each sub-folder is kept, which serves as the space
			// id.
			for (ILocation folder : folders) {
				result.add(folder.getFirstComponent());
			}
			return result;
		}
		return result;
	}

}
