/*
 * Routes each location-based repository call to a per-repository ISourceRepository, chosen by the
 * location's repository name, and can hand out frozen views that pin reads to a point in time.
 * Source repositories are created lazily by the first matching ISourceRepositoryCreator and are
 * cached in the master instance. freeze() makes a copy that holds the master and the current time.
 * Each call on that copy fills in a missing revision with the repository state at that time,
 * cached per repository name, before delegating. setRepositoryService and
 * setSourceRepositoryCreators must be called on the master before any lookup.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.IFreezableRepository;
import com.cydevia.alm.builder.ISourceRepository;
import com.cydevia.alm.builder.spi.ISourceRepositoryCreator;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Composite repository implementation.
 * 
 * Each physical repository is served by its own {@link ISourceRepository}.
 * 
 */
public class MultiSourceRepository implements ISourceRepository {

	/**
	 * Supplies repository info and read-only connections; a frozen copy takes the reference the
	 * master holds at freeze time, so a later setRepositoryService on the master does not reach
	 * it.
	 */
	private IRepositoryService repoService;

	/**
	 * Repository from which this repository was frozen, or this repository, if it was not frozen.
	 */
	private final MultiSourceRepository masterRepo;

	/**
	 * Date for which the states are frozen or <code>null</code> if repository was not frozen.
	 */
	private final Date frozenDate;

	public MultiSourceRepository() {
		this.masterRepo = this;
		this.frozenDate = null;
	}

	/**
	 * Used by freeze(): the freeze moment is the construction time, and this copy's own
	 * sourceRepositories map stays empty because lookups go to the master.
	 */
	public MultiSourceRepository(MultiSourceRepository masterRepo) {
		this.masterRepo = masterRepo;
		this.repoService = masterRepo.repoService;
		this.frozenDate = new Date();
	}

	/**
	 * Repository name to the revision resolved for frozenDate; filled on first use for each name
	 * and reused afterwards.
	 */
	private Map frozenStates = Collections.synchronizedMap(new HashMap());

	/**
	 * Source repositories indexed by repository name: repo name -> ISourceRepository
	 */
	private Map sourceRepositories = new HashMap();

	/**
	 * Consulted in list order; the first creator whose isMyRepository accepts the repository wins.
	 */
	private List sourceRepositoryCreators;

	public void setRepositoryService(IRepositoryService repoService) {
		this.repoService = repoService;
	}

	private IRepositoryReadOnlyConnection getRepoConnection(ILocation loc) {
		if (loc == null) {
			throw new IllegalArgumentException("loc is null");
		}
		if (loc.isRelative()) {
			throw new IllegalArgumentException("location " + loc + " is relative");
		}
		return repoService.getReadOnlyConnection(loc.getRepositoryName());
	}

	/**
	 * Returns source repository for the repository of the given location.
	 * 
	 * @param loc non-<code>null</code>
	 * @return non-<code>null</code>
	 */
	private ISourceRepository getSourceRepository(ILocation loc) {
		// Frozen views use the master's cache, so each repository is created once however many
		// frozen copies exist.
		if (isFrozen()) {
			return masterRepo.getSourceRepository(loc);
		}
		final String repoName = loc.getRepositoryName();
		// Locking the map makes the check and the put one step, so concurrent first calls for a
		// name create only one source repository.
		synchronized (sourceRepositories) {
			ISourceRepository repo = (ISourceRepository) sourceRepositories.get(repoName);
			if (repo == null) {
				repo = createSourceRepository(repoName);
				sourceRepositories.put(repoName, repo);
			}
			return repo;
		}
	}

	/**
	 * @param sourceRepositoryCreators Safe copy is not made so the provided list should be treated as read-only afterwards.
	 */
	public void setSourceRepositoryCreators(List sourceRepositoryCreators) {
		this.sourceRepositoryCreators = sourceRepositoryCreators;
	}

	private ISourceRepository createSourceRepository(String repoName) {
		IRepositoryInfo info = repoService.getRepository(repoName);
		if (info != null) {
			final Iterator iter = sourceRepositoryCreators.iterator();
			while (iter.hasNext()) {
				ISourceRepositoryCreator creator = (ISourceRepositoryCreator) iter.next();
				if (creator.isMyRepository(info)) {
					return creator.createSourceRepository(info);
				}
			}
		}
		// Thrown both when the service knows no such repository and when no creator accepts it.
		throw new IllegalArgumentException("Unknown source repository " + repoName);
	}

	/**
	 * Only frozen views change a location, and only one without a revision. For example, a
	 * location in repository main with no revision gets main's state at frozenDate, and later
	 * calls reuse that value from frozenStates; a location with an explicit revision passes
	 * through unchanged.
	 */
	private ILocation setFrozenState(ILocation loc) {
		if (loc == null) {
			throw new IllegalArgumentException("loc is null");
		}
		if (isFrozen() && !loc.hasRevision()) {
			String revision = (String) frozenStates.get(loc.getRepositoryName());
			if (revision == null) {
				revision = getRepoConnection(loc).getRepositoryState(frozenDate);
				frozenStates.put(loc.getRepositoryName(), revision);
			}
			return loc.setRevision(revision);
		}
		return loc;
	}

	@Override
	public boolean exists(ILocation location) {
		// The location is pinned before delegation so the delegate sees the frozen revision; the
		// other location-taking methods repeat this pattern.
		location = setFrozenState(location);

		return getSourceRepository(location).exists(location);
	}

	@Override
	public long getFileSize(ILocation location) {
		location = setFrozenState(location);

		return getSourceRepository(location).getFileSize(location);
	}

	@Override
	public long getLastModificationTime(ILocation location) {
		location = setFrozenState(location);

		return getSourceRepository(location).getLastModificationTime(location);
	}

	@Override
	public boolean isFolder(ILocation location) {
		location = setFrozenState(location);

		return getSourceRepository(location).isFolder(location);
	}

	@Override
	public boolean isFile(ILocation location) {
		location = setFrozenState(location);

		return getSourceRepository(location).isFile(location);
	}

	@Override
	public List listFolder(ILocation location, boolean recurse) throws IOException {
		location = setFrozenState(location);

		return getSourceRepository(location).listFolder(location, recurse);
	}

	@Override
	public InputStream readFile(ILocation location) throws IOException {
		location = setFrozenState(location);

		return getSourceRepository(location).readFile(location);
	}

	@Override
	public void revertLocal(ILocation location, File localDir, boolean recurse, boolean removeUnmanaged) throws IOException {
		location = setFrozenState(location);

		getSourceRepository(location).revertLocal(location, localDir, recurse, removeUnmanaged);
	}

	@Override
	public void synchronizeLocal(ILocation location, File localDir, boolean recurse, Collection includes) throws IOException {
		location = setFrozenState(location);

		getSourceRepository(location).synchronizeLocal(location, localDir, recurse, includes);
	}

	@Override
	public IFreezableRepository freeze() {
		// Freezing a frozen view returns it unchanged; an unfrozen instance is its own master, so
		// the new view points to it.
		if (isFrozen()) {
			return this;
		} else {
			return new MultiSourceRepository(masterRepo);
		}
	}

	@Override
	public boolean isFrozen() {
		if (frozenDate != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public IFreezableRepository thaw() {
		// An unfrozen instance returns itself.
		return masterRepo;
	}

	@Override
	public Collection getAvailableTags(ILocation location) {
		location = setFrozenState(location);

		return getSourceRepository(location).getAvailableTags(location);
	}

	@Override
	public String getLocationTag(ILocation location) {
		location = setFrozenState(location);

		return getSourceRepository(location).getLocationTag(location);
	}

	@Override
	public ILocation tagLocation(ILocation location, String tag) {
		// The pinned location is what gets passed for tagging, so a frozen view passes the
		// revision fixed at its freeze time.
		location = setFrozenState(location);

		return getSourceRepository(location).tagLocation(location, tag);
	}

	@Override
	public ILocation untagLocation(ILocation location) {
		location = setFrozenState(location);

		return getSourceRepository(location).untagLocation(location);
	}

	@Override
	public void copyToLocalFile(ILocation location, File file) throws IOException {
		location = setFrozenState(location);

		getSourceRepository(location).copyToLocalFile(location, file);

	}

}
