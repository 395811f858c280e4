/*
 * Keeps a registry of build reports in the local read-write repository, as a reports.xml file
 * inside a ".reports" folder under a main location. The main location is the group entity's path,
 * plus group id, artifact id and repository tag folders for project artifacts. registerReport
 * reads the existing registry through parseReports, drops clashing entries, appends the new report
 * and rewrites the file through storeReports. unregisterReport climbs from a report location to
 * the nearest registry and deletes the matching element in place. getRegisteredReports gathers
 * every artifact registry under a project plus the entity's own registry, and the mutating and
 * listing methods are synchronized on the instance.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.IReportsRepository;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.model.IBuildArtifactSelector;
import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LocalReportsRepository extends LocalRWRepository implements IReportsRepository {
	
	private static final Logger log = Logger.getLogger(LocalReportsRepository.class);
	
	/**
	 * The registry path is always main/.reports/reports.xml, two levels below the main location,
	 * which getMainLocationFromReportsXMLLocation relies on when climbing back up.
	 */
	private static final String REPORTS_FOLDER = ".reports";
	private static final String REPORTS_XML_LOC = REPORTS_FOLDER + "/" + "reports.xml";
	/**
	 * Folder name used in place of a null repository tag so the artifact path always has three
	 * components; deserializeRepoTag maps it back, so a real tag spelled "null" would also read
	 * back as null.
	 */
	private static final String NULL_REPO_TAG = "null";
	
	private static final String ELEM_REPORTS = "reports";
	private static final String ELEM_REPORT = "report";
	private static final String ATTR_ID = "id";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_DESC = "desc";
	private static final String ATTR_LINK = "link";
	
	public LocalReportsRepository(File rootDir) {
		super(rootDir);
	}

	public LocalReportsRepository(String rootDirStr) {
		super(rootDirStr);
	}

	@Override
	public ILocation getArtifactReportsLocation(IBuildArtifact artifact) {
		if (artifact == null)
			throw new IllegalArgumentException("artifact is null");
		IGroupEntity groupEntity = artifact.getGroupEntity();
		// Artifacts of type "_group_entity" stand for the entity itself, so they get its root
		// reports location with no group, artifact or tag folders.
		if ("_group_entity".equals(artifact.getType()))
			return getGroupEntityReportsLocation(groupEntity);
		else
			return getArtifactReportsLocation(groupEntity, artifact.getGroupId(), artifact.getArtifactId(), artifact.getRepositoryTag());
	}
	
	private String serializeRepoTag(String repoTag) {
		return repoTag == null? NULL_REPO_TAG : repoTag;
	}

	private String deserializeRepoTag(String serializedTag) {
		return NULL_REPO_TAG.equals(serializedTag)? null : serializedTag;
	}
	
	/**
	 * For a project with both ids set, appends group/artifact/tag, e.g. groupId "g", artifactId
	 * "a", tag null gives <entity>/g/a/null. Exactly one id set throws; neither set, or a
	 * non-project entity, returns the entity location and ignores the ids.
	 */
	private ILocation getArtifactReportsLocation(IGroupEntity groupEntity, String groupId, String artifactId, String repoTag) {
		if (groupEntity == null)
			throw new IllegalArgumentException("groupEntity is null");
		ILocation loc = getGroupEntityReportsLocation(groupEntity);
		if (groupEntity instanceof IProject) {
			if (groupId == null && artifactId != null)
				throw new IllegalArgumentException("groupId is null");
			if (groupId != null && artifactId == null)
				throw new IllegalArgumentException("artifactId is null");
			if (groupId != null && artifactId != null)
				loc = loc.append(groupId).append(artifactId).append(serializeRepoTag(repoTag));
		}
		return loc;
	}

	/**
	 * Builds an absolute path from "/" plus the repository name plus the entity path, stripping
	 * the leading "/" of an absolute entity path before appending; e.g. repository "r" and path
	 * "/p" give "/r/p". An entity with no location maps to "/".
	 */
	@Override
	public ILocation getGroupEntityReportsLocation(IGroupEntity groupEntity) {
		if (groupEntity == null)
			throw new IllegalArgumentException("groupEntity is null");
		ILocation ret = Location.getLocation("/");
		ILocation loc = groupEntity.getLocation();
		if (loc != null) {
			String repoName = loc.getRepositoryName();
			if (repoName != null)
				ret = ret.append(repoName);
			String path = loc.getLocationPath();
			if (!loc.isRelative())
				path = path.substring(1);
			ret = ret.append(path);
		}
		return ret;
	}

	/**
	 * The report must lie under the main location for its entity and selector, because stored
	 * links are kept relative to that location.
	 */
	@Override
	public synchronized void registerReport(IReport report) {
		if (report == null)
			throw new IllegalArgumentException("report is null");
		IGroupEntity groupEntity = report.getGroupEntity();
		String groupId = null;
		String artifactId = null;
		String repoTag = null;
		if (report.getArtifactSelector() != null) {
			groupId = report.getArtifactSelector().getGroupId();
			artifactId = report.getArtifactSelector().getArtifactId();
			repoTag = report.getArtifactSelector().getRepositoryTag();
		}
		
		ILocation mainLoc = getArtifactReportsLocation(groupEntity, groupId, artifactId, repoTag);
		
		ILocation reportLoc = report.getLocation();
		if (reportLoc.isRelative())
			throw new IllegalArgumentException("reportLoc " + reportLoc + " is relative");
		
		if (!reportLoc.hasRootLocation(mainLoc))
			throw new IllegalArgumentException("Report location " 
					+ locationToString(reportLoc) + " is not under " + locationToString(mainLoc));
		
		ILocation reportsXMLLoc = mainLoc.append(REPORTS_XML_LOC);
		// A missing or unreadable registry yields an empty list, so the first registration creates
		// the file.
		List reports = parseReports(reportsXMLLoc, mainLoc, groupEntity, groupId, artifactId, repoTag);
		Iterator iter = reports.iterator();
		while(iter.hasNext()) {
			IReport parsedReport = (IReport) iter.next();
			
			// Entries with the same location or the same id are removed, so the new report's
			// location and id each appear once in the rewritten list.
			if (reportLoc.equals(parsedReport.getLocation())) {
				// replace current report in series with new one.
				iter.remove();
				continue;
			}
			
			if (report.getId().equals(parsedReport.getId()))
				iter.remove();
		}
		// The new report goes at the end and the whole registry is rewritten from this list.
		reports.add(report);
		storeReports(reportsXMLLoc, mainLoc, reports);
	}

	/**
	 * Works from the location alone: the nearest registry above it is treated as the owner, and
	 * the main location is derived from where that registry sits.
	 */
	@Override
	public synchronized void unregisterReport(ILocation location) {
		if (location == null)
			throw new IllegalArgumentException("location is null");
		if (location.isRelative())
			throw new IllegalArgumentException("location " + location + " is relative");
		
		ILocation reportsXMLLoc = findReportsXMLForLocation(location);
		
		// nothing was registered
		if (reportsXMLLoc == null)
			return;
		
		ILocation mainLoc = getMainLocationFromReportsXMLLocation(reportsXMLLoc);
		
		removeReport(reportsXMLLoc, mainLoc, location);
	}

	/**
	 * Goes up from reports.xml past .reports to reach the main location.
	 */
	private ILocation getMainLocationFromReportsXMLLocation(ILocation loc) {
		if (loc == null)
			throw new IllegalArgumentException("loc is null");
		return loc.getParentLocation().getParentLocation();
	}

	/**
	 * Combines per-artifact registries (projects only) with the entity's own registry, which comes
	 * last; the result is unmodifiable.
	 */
	@Override
	public synchronized List getRegisteredReports(IGroupEntity groupEntity) {
		if (groupEntity == null)
			throw new IllegalArgumentException("groupEntity is null");
		
		ILocation loc = getGroupEntityReportsLocation(groupEntity);
		
		List reports = new ArrayList();
		
		if (groupEntity instanceof IProject) {
			Collection reportsXMLLocs = findReportsXMLForProjectArtifacts(loc);
			Iterator iter = reportsXMLLocs.iterator();
			while(iter.hasNext()) {
				ILocation xmlLoc = (ILocation) iter.next();
				
				ILocation artifactLoc = getMainLocationFromReportsXMLLocation(xmlLoc);
				
				// The main location ends in group/artifact/tag folders, so the selector values are
				// read back from its last three path components.
				String groupId = artifactLoc.getParentLocation().getParentLocation().getLastComponent();
				String artifactId = artifactLoc.getParentLocation().getLastComponent();
				String repoTag = deserializeRepoTag(artifactLoc.getLastComponent());
				
				reports.addAll(parseReports(xmlLoc, artifactLoc, groupEntity, groupId, artifactId, repoTag));
			}
		}
		
		ILocation xmlLoc = loc.append(REPORTS_XML_LOC);
		reports.addAll(parseReports(xmlLoc, loc, groupEntity, null, null, null));
		return Collections.unmodifiableList(reports);
	}

	/**
	 * Walks three folder levels, group, artifact and tag, under the project location and collects
	 * each tag folder's reports.xml that exists as a file. Non-folders at the first two levels are
	 * skipped; an IOException is logged and yields an empty list, discarding anything already
	 * found.
	 */
	private Collection findReportsXMLForProjectArtifacts(ILocation loc) {
		try {
			Collection ret = new ArrayList();
			if (!isFolder(loc)) // no such project
				return Collections.EMPTY_LIST;
			
			Collection groupLocs = listFolder(loc, false);
			Iterator iter = groupLocs.iterator();
			while(iter.hasNext()) {
				ILocation groupLoc = (ILocation) iter.next();
				if (!isFolder(groupLoc)) // group dirs
					continue;
				
				Collection artifactLocs = listFolder(groupLoc, false);
				Iterator artifactLocsIter = artifactLocs.iterator();
				while(artifactLocsIter.hasNext()) {
					ILocation artifactLoc = (ILocation) artifactLocsIter.next();
					if (!isFolder(artifactLoc)) // artifact dirs
						continue;
					
					Collection repoTagLocs = listFolder(artifactLoc, false);
					Iterator repoTagLocsIter = repoTagLocs.iterator();
					while(repoTagLocsIter.hasNext()) {
						ILocation repoTagLoc = (ILocation) repoTagLocsIter.next();
						ILocation xmlLoc = repoTagLoc.append(REPORTS_XML_LOC);
						if (exists(xmlLoc) && !isFolder(xmlLoc))
							ret.add(xmlLoc);
					}
				}
			}
			return ret;
		} catch (IOException e) {
			log.error("Error occured while looking for reports " +
					"registries under "+ locationToString(loc), e);
			return Collections.EMPTY_LIST;
		}
	}

	/**
	 * Missing or unparsable registries give an empty mutable list, since callers add to it.
	 * Elements lacking id, name or link are logged and skipped; desc may be null, and each link is
	 * resolved against mainLoc.
	 */
	private List parseReports(ILocation loc, ILocation mainLoc, IGroupEntity groupEntity, String groupId, String artifactId, String repoTag) {
		if (loc == null)
			throw new IllegalArgumentException("loc is null");
		
		if (!exists(loc))
			return new ArrayList();

		Document doc;
		try {
			doc = DOMHelper.parseDocument(readFile(loc), null);
		} catch (IOException e) {
			log.warn("Error occured while reading " + locationToString(loc), e);
			return new ArrayList();
		} catch (ParserConfigurationException e) {
			log.warn("Error occured while reading " + locationToString(loc), e);
			return new ArrayList();
		} catch (SAXException e) {
			log.warn("Error occured while reading " + locationToString(loc), e);
			return new ArrayList();
		}
		
		List reportElems = DOMHelper.getContainedElements(doc.getDocumentElement(), ELEM_REPORT);
		List reports = new ArrayList(reportElems.size());
		Iterator iter = reportElems.iterator();
		while(iter.hasNext()) {
			Element reportElem = (Element) iter.next();
			String id = DOMHelper.getAttributeValue(reportElem, ATTR_ID);
			String name = DOMHelper.getAttributeValue(reportElem, ATTR_NAME);
			String desc = DOMHelper.getAttributeValue(reportElem, ATTR_DESC); // optional attr
			String link = DOMHelper.getAttributeValue(reportElem, ATTR_LINK);
			if (id == null || name == null || link == null) {
				log.warn("Malformed reports registry " + locationToString(loc));
				continue;
			}
			ILocation reportLoc = mainLoc.append(link);
			IReport report = createReport(groupEntity, groupId, artifactId, repoTag, id, name, desc, reportLoc);
			reports.add(report);
		}
		return reports;
	}

	/**
	 * Edits the parsed document in place, so other elements keep their exact content; only the
	 * first element whose resolved link equals reportLoc is removed. The file is rewritten only
	 * when something was removed, and errors are logged, not thrown.
	 */
	private void removeReport(ILocation xmlLoc, ILocation mainLoc, ILocation reportLoc) {
		if (xmlLoc == null)
			throw new IllegalArgumentException("xmlLoc is null");
		if (mainLoc == null)
			throw new IllegalArgumentException("mainLoc is null");
		if (reportLoc == null)
			throw new IllegalArgumentException("reportLoc is null");
		
		if (!exists(xmlLoc)) // no registry file
			return;
		
		try {
			Document doc = DOMHelper.parseDocument(readFile(xmlLoc), null);
			List reportElems = DOMHelper.getContainedElements(doc.getDocumentElement(), ELEM_REPORT);
			boolean changed = false;
			Iterator iter = reportElems.iterator();
			while(iter.hasNext()) {
				Element reportElem = (Element) iter.next();
				String link = DOMHelper.getAttributeValue(reportElem, ATTR_LINK);
				if (link == null) {
					log.warn("Malformed reports registry " + locationToString(xmlLoc));
					continue;
				} 
				ILocation iterLoc = mainLoc.append(link);
				if (iterLoc.equals(reportLoc)) {
					reportElem.getParentNode().removeChild(reportElem);
					changed = true;
					break;
				}
			}
			if (changed) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				DOMHelper.writeDocument(doc, os);
				writeFile(xmlLoc, new ByteArrayInputStream(os.toByteArray()));
				os.close();
			}
		} catch (IOException e) {
			log.warn("Error occured while working with " + locationToString(xmlLoc), e);
		} catch (ParserConfigurationException e) {
			log.warn("Error occured while working with " + locationToString(xmlLoc), e);
		} catch (SAXException e) {
			log.warn("Error occured while working with " + locationToString(xmlLoc), e);
		} catch (TransformerException e) {
			log.warn("Error occured while working with " + locationToString(xmlLoc), e);
		}
	}

	/**
	 * Returns a fixed IReport over the captured values; the artifact selector is null only when
	 * both ids are null, as for entries read from the entity-level registry.
	 */
	private IReport createReport(final IGroupEntity groupEntity, final String groupId, final String artifactId, final String repoTag, 
			final String id, final String name, final String desc, final ILocation loc ) {
		return new IReport() {
			
			@Override
			public ILocation getLocation() {
				return loc;
			}
			
			@Override
			public String getDescription() {
				return desc;
			}
			
			@Override
			public String getName() {
				return name;
			}
			
			@Override
			public String getId() {
				return id;
			}

			@Override
			public IBuildArtifactSelector getArtifactSelector() {
				if (artifactId == null && groupId == null)
					return null;
				else
					return new IBuildArtifactSelector() {
						
						@Override
						public String getRepositoryTag() {
							return repoTag;
						}
						
						@Override
						public String getArtifactId() {
							return artifactId;
						}
						
						@Override
						public String getGroupId() {
							return groupId;
						}
					};
			}
			
			@Override
			public IGroupEntity getGroupEntity() {
				return groupEntity;
			}
		};
	}
	
	/**
	 * Rebuilds the whole document from the list. A missing id, name or location, or a relative
	 * location, throws IllegalArgumentException before anything is written, because the file is
	 * written only after the loop; IO and XML errors are only logged.
	 */
	private void storeReports(ILocation loc, ILocation mainLoc, List reports) {
		if (loc == null)
			throw new IllegalArgumentException("loc is null");
		if (mainLoc == null)
			throw new IllegalArgumentException("mainLoc is null");
		if (reports == null)
			throw new IllegalArgumentException("reports is null");
		
		try {
			Document doc = DOMHelper.createDocument();
			Element reportsElem = doc.createElement(ELEM_REPORTS);
			doc.appendChild(reportsElem);
			Iterator iter = reports.iterator();
			while(iter.hasNext()) {
				IReport report = (IReport) iter.next();
				Element reportElem = doc.createElement(ELEM_REPORT);
				reportsElem.appendChild(reportElem);
				String id = report.getId();
				if (id == null)
					throw new IllegalArgumentException("id is null");
				String name = report.getName();
				if (name == null)
					throw new IllegalArgumentException("name is null");
				String desc = report.getDescription();
				ILocation reportLoc = report.getLocation();
				if (reportLoc == null)
					throw new IllegalArgumentException("reportLoc is null");
				if (reportLoc.isRelative())
					throw new IllegalArgumentException("reportLoc " + reportLoc + " is relative");
				// Stored as a path relative to mainLoc; parseReports reverses this by appending
				// the link to mainLoc.
				String link = reportLoc.getRelativeLocation(mainLoc).getLocationPath();
				reportElem.setAttribute(ATTR_ID, id);
				reportElem.setAttribute(ATTR_NAME, name);
				if (desc != null)
					reportElem.setAttribute(ATTR_DESC, desc);
				reportElem.setAttribute(ATTR_LINK, link);
			}

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DOMHelper.writeDocument(doc, os);
			writeFile(loc, new ByteArrayInputStream(os.toByteArray()));
			os.close();
		} catch (IOException e) {
			log.warn("Error occured while working with " + locationToString(loc), e);
		} catch (ParserConfigurationException e) {
			log.warn("Error occured while working with " + locationToString(loc), e);
		} catch (TransformerException e) {
			log.warn("Error occured while working with " + locationToString(loc), e);
		} 
	}

	/**
	 * Starts at the parent of loc and climbs toward the root, returning the first existing
	 * reports.xml, or null if none. The nearest registry wins, so a registry at an inner main
	 * location hides one further up.
	 */
	private ILocation findReportsXMLForLocation(ILocation loc) {
		if (loc == null)
			throw new IllegalArgumentException("loc is null");
		
		loc = loc.getParentLocation();
		while(loc != null) {
			ILocation tryLoc = loc.append(REPORTS_XML_LOC);
			if (exists(tryLoc))
				return tryLoc;
			loc = loc.getParentLocation();
		}
		return null;
	}

	/**
	 * Any absolute location can have a reports folder directly beneath it, outside the
	 * group-entity layout used above.
	 */
	@Override
	public ILocation getFolderReportsLocation(ILocation loc) {
		if (loc == null)
			throw new IllegalArgumentException("loc is null");
		if (loc.isRelative())
			throw new IllegalArgumentException("location " + loc + " is relative");
		return loc.append(REPORTS_FOLDER);
	}
		
}
