/*
 * Stores and reads a wiki page ("page.xml") and an "attachments" folder in the repository, under a
 * folder dedicated to one test run, plan or user. Each constructor picks the folder path for its
 * type and records the object's revision if it is persisted. Reads go through
 * getWikiPageRepositoryLocation, which pins that revision. Writes (setWikiPageXml,
 * setWikiPageContent, removeWiki) target the unpinned location, so they always change the current
 * content. Page XML is edited through WikiPageUpdater before it is written.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.internal.testing.TestsPersistenceImpl;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class for creating and reading wiki persistence for objects like
 * {@link IPlan}, {@link IUser}, and {@link ITestRun}.
 */
public class ObjectWithWikiPersistence {

	/**
	 * Paths are relative to the location of the object's context: the project for unique objects,
	 * the global default context otherwise.
	 */
	private static final String TESTRUNS_PATH = ".cydevia/testing/testruns";
	private static final String USER_DASHBOARD_PATH = ".cydevia/user-management/users";
	private static final String PLANS_PATH = ".cydevia/planning/plans";

	private final IContextService contextService = (IContextService) PlatformContext.getPlatform().lookupService(IContextService.class);
	private final IRepositoryService repositoryService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
	private final ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
	private static final Logger logger = Logger.getLogger(TestsPersistenceImpl.class);

	@NotNull
	private final IPObject object;
	@NotNull
	private final String path;
	/**
	 * Null for objects that are not yet persisted, so reads then see the current repository
	 * content.
	 */
	@Nullable
	private final String revision;

	public ObjectWithWikiPersistence(@NotNull final ITestRun object) {
		this.object = object;
		this.path = TESTRUNS_PATH;
		// The revision is captured once at construction and is not refreshed if the object is
		// saved later.
		revision = object.isPersisted() ? object.getRevision() : null;
	}

	public ObjectWithWikiPersistence(@NotNull final IPlan object) {
		this.object = object;
		this.path = PLANS_PATH;
		revision = object.isPersisted() ? object.getRevision() : null;
	}

	public ObjectWithWikiPersistence(@NotNull final IUser object) {
		this.object = object;
		this.path = USER_DASHBOARD_PATH;
		revision = object.isPersisted() ? object.getRevision() : null;
	}

	/**
	 * @return repository location of dedicated folder to all kind of persisted files, not only Wiki page and attachments, but also eg. internal files.
	 */
	@NotNull
	public ILocation getRootFolderRepositoryLocation() {
		if (object instanceof IUniqueObject) {
			// For path ".cydevia/planning/plans" and plan id "P1" this gives "<project
			// location>/.cydevia/planning/plans/P1".
			return getObjectContextLocation().append(path).append(((IUniqueObject)object).getId());
		} else if (object instanceof IUser) {
			// Users get a folder named by their user id, under the global context.
			return getObjectContextLocation().append(path).append(((IUser)object).getId());
		} else {
			// Reached only when the object is neither an IUniqueObject nor an IUser.
			throw new IllegalArgumentException("Unable to get root folder from repository for object " + object + " Expected object should implement "
					+ "IUniqueObject or IUser");
		}
	}

	@NotNull
	private ILocation getObjectContextLocation() {
		IContextId contextId;
		// Unique objects live in their project's context. Anything else, which here means users,
		// lives in the global context named "default".
		if (object instanceof IUniqueObject) {
			IProject project = ((IUniqueObject)object).getProject();
			contextId = project.getContextId();
		} else {
			contextId = ContextId.getGlobalContextId("default");
		}
		return (ILocation) ObjectUtils.notNull(contextService.getContextforId(contextId).getLocation());
	}

	@NotNull
	public ILocation getWikiPageRepositoryLocation() {
		// Pins the page location to the recorded revision, so reads show the page as it was at
		// that object revision.
		ILocation location = getRootFolderRepositoryLocation().append("page.xml");
		if (revision != null) {
			location = location.setRevision(revision);
		}
		return location;
	}

	@Nullable
	public InputStream getWikiPageInputStream() {
		final ILocation location = getWikiPageRepositoryLocation();
		final IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection(location);
		// Returns null when no page file exists; otherwise the caller owns the returned stream and
		// must close it.
		if (!connection.isFile(location)) {
			return null;
		}
		return connection.getContent(location);
	}

	/**
	 * Copies the template's page with the creation date reset to now. For plans and test runs, the
	 * author is replaced with the object's author; users keep the template's author. The
	 * template's attachments are then copied, even when it has no page.
	 */
	public void copyWikiPageFrom(@NotNull final ObjectWithWikiPersistence template) {
		String xml = template.getWikiPageXml();
		if (xml != null) {
			try {
				WikiPageUpdater wikiPageUpdater = new WikiPageUpdater(xml);
				wikiPageUpdater.setCreateDate(new Date());
				IUser author = null;
				if (object instanceof IPlan) {
					IPlan plan = (IPlan)object;
					author = plan.getAuthor();
				} else if (object instanceof ITestRun) {
					ITestRun testrun = (ITestRun)object;
					author = testrun.getAuthor();
				}
				if (author != null) {
					wikiPageUpdater.setAuthor(StringUtils.getEmptyIfNull(author.getId()));
				}
				xml = wikiPageUpdater.getXmlContent();
			} catch (Exception e) {
				String wikiPageLocation = template.getWikiPageRepositoryLocation().toString();
				logger.error("Error during parsing wiki page on location: " + wikiPageLocation, e);
			}
			setWikiPageXml(xml);
		}
		copyAttachmentsFrom(template);
	}

	public void setWikiPageXml(@NotNull final String xml) {
		try {
			// Encodes as UTF-8, matching the decoding in getWikiPageXml.
			final ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			final ILocation pageXmlLoc = getRootFolderRepositoryLocation().append("page.xml");
			final IRepositoryConnection connection = repositoryService.getConnection(pageXmlLoc);
			// Creates the object's folder first, so that the first write for a new object
			// succeeds.
			connection.makeFolders(pageXmlLoc.getParentLocation());
			connection.setContent(pageXmlLoc, stream);
		} catch (IOException e) {
			throw new RuntimeException("Cannot set wiki page, cause: " + e.getLocalizedMessage(), e);
		}
	}

	@Nullable	
	public String getWikiPageXml() {
		final InputStream stream = getWikiPageInputStream();
		if (stream == null) {
			return null;
		}
		try {
			// Reads the whole page into memory and closes the stream.
			return new String(StreamUtils.suckStreamThenClose(stream), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException("Cannot get the Wiki page content, cause: " + e.getLocalizedMessage(), e);
		}

	}

	public void setWikiPageContent(@NotNull final String content) {
		try {
			InputStream inputStream = getWikiPageInputStream();
			final WikiPageUpdater wikiPageUpdater;
			// An existing page keeps its metadata and only has its content replaced. A new page is
			// stamped with the current date and the current user as author, and is marked active.
			if (inputStream != null) {
				wikiPageUpdater = new WikiPageUpdater(inputStream);
			} else {
				wikiPageUpdater = new WikiPageUpdater();
				wikiPageUpdater.setCreateDate(new Date());
				wikiPageUpdater.setAuthor(securityService.getCurrentUser());
				wikiPageUpdater.setActive();
			}
			wikiPageUpdater.setContent(content);
			// Like setWikiPageXml, this writes to the unpinned location and creates parent
			// folders first.
			ILocation location = getRootFolderRepositoryLocation().append("page.xml");
			final Document document = wikiPageUpdater.getDocument();
			final IRepositoryConnection connection = repositoryService.getConnection(location);
			connection.makeFolders(location.getParentLocation());
			connection.setContent(location, DOMHelper.toInputStream(document));
		} catch (Exception e) {
			// Any failure while reading, building or writing the page is rethrown as a
			// WrapperException.
			throw new WrapperException(e);
		}
	}

	@Nullable
	@SuppressWarnings("finally") 
	public String getWikiPageContent() {
		// Null means there is no page at the pinned location. A page lacking a content element
		// still yields an element, created only in the parsed copy and never written back.
		final Element content = getWikiContentElement();
		return content != null ? DOMHelper.getContainedText(content) : null;

	}

	@Nullable
	@SuppressWarnings("finally") 
	private Element getWikiContentElement() {
		final InputStream pageXmlStream = getWikiPageInputStream();
		if (pageXmlStream == null) {
			return null;
		}
		final Document doc;
		try {
			doc = DOMHelper.parseDocument(pageXmlStream, null);
		} catch (Exception e) {
			throw new WrapperException(e);
		}
		Element contentElem = DOMHelper.getOrCreateChildElement(doc.getDocumentElement(), "content");
		return contentElem;
	}

	@SuppressWarnings("deprecation")
	public void copyAttachmentsFrom(@NotNull final ObjectWithWikiPersistence template) {
		// Reads the template's attachments folder and copies it into this object's folder. The
		// copy uses a connection for the template's repository, so both folders are expected to be
		// in that repository.
		final ILocation attachmentsLocation = template.getRootFolderRepositoryLocation().append("attachments");
		final IRepositoryConnection conn = repositoryService.getConnection(attachmentsLocation.getRepositoryName());
		if (conn.exists(attachmentsLocation)) {
			ILocation location = getRootFolderRepositoryLocation().append("attachments");
			conn.copy(attachmentsLocation, location, false);
		}

	}

	public void removeWiki() {
		// Deletes only the current page.xml, and does nothing if it is absent; attachments are
		// left in place.
		final ILocation location = getRootFolderRepositoryLocation().append("page.xml");
		final IRepositoryConnection connection = repositoryService.getConnection(location);
		if (!connection.isFile(location)) {
			return;
		}
		connection.delete(location);
	}

	public boolean hasWikiPageContent() {
		// Checks the page at the pinned revision, matching what getWikiPageInputStream would read.
		final ILocation location = getWikiPageRepositoryLocation();
		final IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection(location);
		return connection.isFile(location);
	}
}
