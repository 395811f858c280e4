/*
 * Lists a project's document storage for navigation: for a path it gathers subfolder names and
 * document entries and wraps the documents as ProjectTreeNode objects in a DSFolderList. Paths the
 * portal recognises as module paths go to ModulesDataProvider; other paths are resolved against
 * the tracker project's location through the documents manager. listToPath lists each folder from
 * a start path toward a target path and hands all listings to an RPC callback at once. Listing
 * failures are mostly logged, leaving empty or partial results.
 */
package com.cydevia.portal.internal.server.navigation;

import com.cydevia.alm.tracker.IDocument;
import com.cydevia.alm.tracker.IDocumentsManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.JSLiveDoc;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.internal.shared.navigation.DSFolderList;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.ProjectTreeNode;
import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;
import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class DSFolderLister {

    private static Logger log = Logger.getLogger(DSFolderLister.class);

    /**
     * Looked up once when the class is initialized and shared by every call.
     */
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform()
            .lookupService(ITrackerService.class);

    /**
     * Subfolder names come from listDSDirs and documents from listDSFiles; each document becomes a
     * tree node that uses its file name for both name arguments, plus its type and icon.
     */
    public static DSFolderList listFolder(String projectId, String dspath) {
        DSFolderList result = new DSFolderList();
        List subfolders = new ArrayList();
        subfolders.addAll(listDSDirs(projectId, dspath));
        result.subfolders = subfolders;

        List files = new ArrayList();
        Collection entries = listDSFiles(projectId, dspath);
        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            DSEntry entry = (DSEntry) iter.next();
            files.add(new ProjectTreeNode(4, entry.file, entry.file, null, entry.type, entry.icon, true));
        }
        result.files = files;
        return result;
    }

    public static void listFolder(String projectId, String dspath, IJSRPCCallback callback) {
        callback.callback(listFolder(projectId, dspath));
    }

    /**
     * Delivers through the callback a list of DSFolderList objects ordered from the start folder
     * down to the deepest folder reached.
     */
    public static void listToPath(String projectId, String fromDSPath, String toDSPath, IJSRPCCallback callback) {
        List lists = new ArrayList();
        lists.add(listFolder(projectId, fromDSPath));
        // Assumes toDSPath starts with fromDSPath; only the remainder is split. For "documents/"
        // to "documents/a/b/" the parts are "a", "b" and "", giving listings of the start folder plus
        // "documents/a/" and "documents/a/b/".
        String subPath = toDSPath.substring(fromDSPath.length());
        String[] parts = subPath.split("/", -1);
        String actualPath = fromDSPath;
        // The last part is skipped because splitting a path ending in "/" leaves an empty string
        // as the final part; for a path without a trailing slash the last component is treated as a
        // file and not listed.
        for (int i = 0; i < parts.length - 1; i++) {
            String part = parts[i];
            actualPath = actualPath + part + "/";
            DSFolderList list = listFolder(projectId, actualPath);
            lists.add(list);
            // Stops descending once the next path part is not among the subfolders just listed;
            // for "documents/" to "documents/a/b/" where "documents/a/" has no "b", only the start
            // folder and "documents/a/" are returned.
            if (i + 1 < parts.length
                    && !list.subfolders.contains(parts[i + 1]))
                break;

        }

        callback.callback(lists);
    }

    /**
     * Equality, hash code and ordering depend only on file, so a null file makes them throw
     * NullPointerException; entries order by file name through String.compareTo.
     */
    public static class DSEntry implements Comparable {
        public String file;
        public String icon;
        public String type;
        public String url;

        public String getFile() {
            return file;
        }

        public void setFile(String file) {
            this.file = file;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            return file;
        }

        @Override
        public int hashCode() {
            return file.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof DSEntry) {
                DSEntry other = (DSEntry) obj;
                return file.equals(other.file);
            }
            return false;
        }

        @Override
        public int compareTo(Object o) {
            if (o instanceof DSEntry) {
                DSEntry other = (DSEntry) o;
                return file.compareTo(other.file);
            }
            // Any non-DSEntry argument, including null, compares as greater than this entry.
            return -1;
        }

    }

    private static Collection<DSEntry> listDSFiles(String projectId, String dsPath) {
        // Module paths are delegated outside the try block, so exceptions from ModulesDataProvider
        // reach the caller instead of being logged.
        if (PortalService.getPortal().isModulesPath(dsPath)) {
            return ModulesDataProvider.listModulesForTree(projectId, dsPath);
        }
        List result = new ArrayList();
        try {
            ITrackerProject trackerProject = trackerService.getTrackerProject(projectId);
            // dsPath is appended to the tracker project's location, so it is relative to the
            // project.
            ILocation location = trackerProject.getLocation().append(dsPath);
            IDocumentsManager documentsManager = trackerService.getDocumentsManager();
            Collection documents = documentsManager.getDocuments(location);
            for (Iterator iter = documents.iterator(); iter.hasNext();) {
                IDocument document = (IDocument) iter.next();
                DSEntry entry = new DSEntry();
                entry.file = document.getDocumentName();
                entry.type = document.getDocumentFormat();
                // The icon URL is derived from the document format stored just above.
                entry.icon = JSLiveDoc.getIconUrl(entry.type, true);
                result.add(entry);
            }
        } catch (Exception e1) {
            // Logs and returns whatever entries were collected before the failure, possibly none.
            log.error("error listing files in: " + dsPath, e1);
        }
        return result;
    }

    private static Collection<String> listDSDirs(String projectId, String dsPath) {
        List result = new ArrayList();
        try {
            // A null or empty path means the storage root, which always lists the two fixed
            // folders "documents" and "modules" without querying the repository.
            if (dsPath == null || dsPath.length() == 0) {
                result.add("documents");
                result.add("modules");
                return result;
            }
            if (PortalService.getPortal().isModulesPath(dsPath)) {
                // Unlike in listDSFiles this delegation is inside the try block, so its failures
                // are logged and yield an empty list.
                return ModulesDataProvider.listDSDirs(projectId, dsPath);
            }

            ITrackerProject trackerProject = trackerService.getTrackerProject(projectId);
            ILocation location = trackerProject.getLocation().append(dsPath);
            IDocumentsManager documentsManager = trackerService.getDocumentsManager();
            Collection documents = documentsManager.getSubFolders(location);
            for (Iterator iter = documents.iterator(); iter.hasNext();) {
                ILocation l = (ILocation) iter.next();
                // Only the last component of each subfolder location is kept, matching the part
                // names that listToPath compares against.
                result.add(l.getLastComponent());
            }
        } catch (Exception e1) {
            log.error("error listing files in: " + dsPath, e1);
        }
        return result;
    }

}
