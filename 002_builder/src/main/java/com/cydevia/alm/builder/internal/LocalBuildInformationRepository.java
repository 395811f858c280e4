/*
 * Maps build artifacts to folders laid out as /projects/<project id>/<group id>/<artifact
 * id>/<build id> in the local repository, and stores each build's context id in a .context file
 * inside that folder. getContextIdForLocation reads that file back by walking up from any location
 * inside a build. getBuildLocation finds a build folder by scanning the group and artifact folders
 * of one project. The two listener methods turn relative watch locations into absolute wildcard
 * patterns before handing them to the watchable-repository support inherited from the base class.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.IBuildInformationRepository;
import com.cydevia.alm.builder.IWatchableRepository;
import com.cydevia.alm.builder.IWatchableRepositoryListener;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.core.util.FileHelper;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class LocalBuildInformationRepository extends LocalRWRepository implements IBuildInformationRepository
{
	private static final Logger log = Logger.getLogger(LocalBuildInformationRepository.class);

	private static final String ROOT_FOLDER_NAME = "projects";

	private static final ILocation ROOT_FOLDER_LOC = Location.getLocation("/").append(ROOT_FOLDER_NAME);

	/**
	 * Four wildcard segments after the root match the project, group, artifact and build id levels
	 * that getProjectBuildLocation appends.
	 */
	private static final ILocation PROJECT_LOC_PATTERN = Location.getLocation("/").append(ROOT_FOLDER_NAME).append("*").append("*").append("*").append("*");

	/**
	 * A shallower pattern with only two wildcard levels; absolutizeLocations watches it alongside
	 * the four-level pattern.
	 */
	private static final ILocation OLD_PROJECT_LOC_PATTERN = Location.getLocation("/").append(ROOT_FOLDER_NAME).append("*").append("*");

	/**
	 * Holds the normalized context id string written by getProjectBuildLocation and parsed by
	 * getContextIdForLocation.
	 */
	private static final String CONTEXT_FILE_NAME = ".context";

	public LocalBuildInformationRepository(final File rootDir)
	{
		super(rootDir);
	}

	public LocalBuildInformationRepository(final String rootDirStr)
	{
		super(rootDirStr);
	}

	/** @see com.cydevia.alm.builder.IBuildInformationRepository#getProjectBuildLocation(com.cydevia.alm.builder.model.IBuildArtifact, java.lang.String) */
	public ILocation getProjectBuildLocation(final IBuildArtifact artifact, final String id)
	{
		if (artifact == null)
		{
			throw new IllegalArgumentException("artifact is null");
		}
		if (id == null)
		{
			throw new IllegalArgumentException("id is null");
		}

		// For project "p1", group "org.x", artifact "core" and id "42" this gives
		// /projects/p1/org.x/core/42.
		ILocation loc = ROOT_FOLDER_LOC.append(getGroupEntityName(artifact.getGroupEntity())).append(artifact.getGroupId()).append(artifact.getArtifactId()).append(id);
		ILocation contextLoc = loc.append(CONTEXT_FILE_NAME);
		// writeFile also creates the missing build folder and its parents. A failure is only
		// logged, so the location is still returned, but no context id can be found for it later.
		try
		{
			this.writeFile(contextLoc, new ByteArrayInputStream(artifact.getContextId().toNormalizedString().getBytes("UTF-8")));
		}
		catch (Exception e)
		{
			log.warn("Unable to store context id to " + contextLoc, e);
		}
		return loc;
	}

	private String getGroupEntityName(IGroupEntity groupEntity)
	{
		if (groupEntity instanceof IProject)
		{
			return ((IProject) groupEntity).getId();
		}
		// Any group entity that is not an IProject, including null, makes getProjectBuildLocation
		// throw.
		throw new IllegalArgumentException(groupEntity + " is not project");
	}

	/** @see com.cydevia.alm.builder.IBuildInformationRepository#getBuildLocation(com.cydevia.subterra.base.data.identification.IObjectId) */
	public ILocation getBuildLocation(final IObjectId buildId) throws IOException
	{
		if (buildId == null)
		{
			throw new IllegalArgumentException("buildId is null");
		}
		// Only ids whose local id has the prototype "Build" are accepted.
		if (!"Build".equals(buildId.getLocalId().getPrototypeName()))
		{
			throw new IllegalArgumentException("buildId has unexpected prototype: " + buildId.getLocalId().getPrototypeName());
		}
		// The context name is used directly as the project folder name.
		ILocation projectLocation = ROOT_FOLDER_LOC.append(buildId.getContextId().getContextName());
		if (!this.isFolder(projectLocation))
		{
			return null;
		}
		// Searches every group folder and, within it, every artifact folder. The first artifact
		// folder holding a sub-folder named after the build's object name wins, so the result
		// follows listFolder's order. Returns null if nothing matches.
		List<ILocation> groupLocations = this.listFolder(projectLocation, false);
		String id = buildId.getLocalId().getObjectName();
		for (ILocation groupLocation : groupLocations)
		{
			List<ILocation> artifactLocations = this.listFolder(groupLocation, false);
			for (ILocation artifactLocation : artifactLocations)
			{
				ILocation buildLocation = artifactLocation.append(id);
				if (this.isFolder(buildLocation))
				{
					return buildLocation;
				}
			}
		}
		return null;
	}

	/** @see com.cydevia.alm.builder.IBuildInformationRepository#addProjectBuildsListener(com.cydevia.alm.builder.IWatchableRepositoryListener, java.util.Collection) */
	public void addProjectBuildsListener(final IWatchableRepositoryListener l, final Collection locations)
	{
		if (locations == null)
		{
			throw new IllegalArgumentException("locations is null");
		}
		if (l == null)
		{
			throw new IllegalArgumentException("l is null");
		}
		// With an empty collection nothing is registered and the base class is never called.
		if (locations.isEmpty())
		{
			return;
		}

		Collection absLocs = absolutizeLocations(locations);
		super.addWatchableRepositoryListener(l, absLocs);
	}

	/** @see com.cydevia.alm.builder.IBuildInformationRepository#stuffProjectBuildsListener(com.cydevia.alm.builder.IWatchableRepositoryListener, java.util.Collection, long) */
	public void stuffProjectBuildsListener(final IWatchableRepositoryListener l, final Collection locations, final long lastKnownModificationTime)
	{
		if (locations == null)
		{
			throw new IllegalArgumentException("locations is null");
		}
		if (l == null)
		{
			throw new IllegalArgumentException("l is null");
		}
		if (locations.isEmpty())
		{
			return;
		}

		Collection absLocs = absolutizeLocations(locations);
		super.stuffWatchableRepositoryListener(l, absLocs, lastKnownModificationTime);
	}

	private Collection absolutizeLocations(final Collection locations)
	{
		// Each input location yields two absolute entries, hence the doubled capacity.
		Collection absLocs = new ArrayList(locations.size() * 2);
		for (Iterator iter = locations.iterator(); iter.hasNext();)
		{
			Object locObj = iter.next();

			ILocation loc;
			// Elements may be a plain ILocation or an ILocationWithTime. Any other type fails with
			// a ClassCastException in the else branch.
			if (locObj instanceof IWatchableRepository.ILocationWithTime)
			{
				IWatchableRepository.ILocationWithTime locWithTime = (IWatchableRepository.ILocationWithTime) locObj;
				loc = locWithTime.getLocation();
			}
			else
			{
				loc = (ILocation) locObj;
			}
			if (!loc.isRelative())
			{
				throw new IllegalArgumentException("location " + loc + " is not relative");
			}
			ILocation absLoc1 = PROJECT_LOC_PATTERN.append(loc);
			ILocation absLoc2 = OLD_PROJECT_LOC_PATTERN.append(loc);
			Object absLocObj1;
			Object absLocObj2;
			// The caller's last modification time is carried over to both absolute entries, so
			// time-based stuffing still works.
			if (locObj instanceof IWatchableRepository.ILocationWithTime)
			{
				IWatchableRepository.ILocationWithTime locWithTime = (IWatchableRepository.ILocationWithTime) locObj;
				absLocObj1 = new LocationWithTime(absLoc1, locWithTime.getLastModificationTime());
				absLocObj2 = new LocationWithTime(absLoc2, locWithTime.getLastModificationTime());
			}
			else
			{
				absLocObj1 = absLoc1;
				absLocObj2 = absLoc2;
			}

			absLocs.add(absLocObj1);
			absLocs.add(absLocObj2);
		}
		return absLocs;
	}

	/**
	 * An immutable pairing of an absolute location with the modification time copied from the
	 * caller's entry.
	 */
	private static final class LocationWithTime implements IWatchableRepository.ILocationWithTime
	{
		private final ILocation loc;
		private final long time;

		public LocationWithTime(final ILocation loc, final long time)
		{
			this.loc = loc;
			this.time = time;
		}

		/** {@inheritDoc} */
		public long getLastModificationTime()
		{
			return time;
		}

		/** {@inheritDoc} */
		public ILocation getLocation()
		{
			return loc;
		}
	}

	/** @see com.cydevia.alm.builder.IBuildInformationRepository#getContextIdForLocation(com.cydevia.subterra.base.location.ILocation) */
	public IContextId getContextIdForLocation(final ILocation loc)
	{
		if (loc == null)
		{
			throw new IllegalArgumentException("loc is null");
		}
		if (loc.isRelative())
		{
			throw new IllegalArgumentException("location " + loc + " is relative");
		}
		// Locations outside /projects get null without any file access.
		if (!loc.hasRootLocation(ROOT_FOLDER_LOC))
		{
			return null;
		}

		try
		{
			ILocation curLoc = loc;
			// Walks upward until getParentLocation returns null. For
			// /projects/p1/g/a/42/logs/x.txt it checks x.txt/.context, then logs/.context, then
			// 42/.context, where getProjectBuildLocation wrote it.
			while (curLoc != null)
			{
				ILocation contextLoc = curLoc.append(CONTEXT_FILE_NAME);
				if (exists(contextLoc))
				{
					InputStream is = this.readFile(contextLoc);
					String contextStr = null;
					try
					{
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						FileHelper.copyStreams(is, os);
						// Decodes with UTF-8, the same encoding used when the file was written.
						contextStr = os.toString("UTF-8");
					}
					finally
					{
						is.close();
					}
					return ContextId.getContextIdFromString(contextStr);
				}
				curLoc = curLoc.getParentLocation();
			}
		}
		catch (Exception e)
		{
			log.warn("Unable to determine context id for " + loc, e);
		}
		return null;
	}
}
