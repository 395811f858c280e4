/*
 * Exposes a Subversion-backed source tree to the builder. Read queries such as existence, kind,
 * size, timestamps, listings and content go through the platform repository service's read-only
 * connection. Working-copy operations (checkout, update and revert) use a javahl client logged in
 * with the current user's credentials for the location's repository; each client is created per
 * call and disposed in a finally block. Tag handling relies on the trunk/branches/tags layout: a
 * tag is a string such as "tags/1.0" or "branches/dev" read from the location path, and tagging
 * rewrites that path segment.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.IFreezableRepository;
import com.cydevia.alm.builder.ISourceRepository;
import com.cydevia.core.util.FileHelper;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.IUserCredentials;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.IResourceProperties;
import com.cydevia.platform.service.repository.RepositoryException;
import com.cydevia.subterra.base.location.ILocation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.javahl.Revision;
import org.tigris.subversion.javahl.SVNClient;
import org.tigris.subversion.javahl.SVNClientInterface;

/**
 * Source repository that uses Subversion as backend
 */
public class SVNSourceRepository implements ISourceRepository {
    /**
     * Supplies read-only connections and the repository metadata used to build checkout URLs.
     */
    private final IRepositoryService repoService;
    private final ISecurityService secService;
    /**
     * Name of the repository this instance was created for. It is used only to look up the
     * checkout URL, while connections and credentials are keyed by each location's own repository
     * name.
     */
    private final String repoName;

    /**
     * Layout folder names that mark where the project root ends and the tag or branch name begins.
     */
    private static final String TRUNK = "trunk";
    private static final String BRANCHES = "branches";
    private static final String TAGS = "tags";

    public SVNSourceRepository(IRepositoryService repoService, ISecurityService secService, final String repoName) {
        this.repoService = repoService;
        this.secService = secService;
        this.repoName = repoName;
    }

    /**
     * Rejects null or relative locations, then opens a read-only connection to the repository
     * named inside the location itself.
     */
    private IRepositoryReadOnlyConnection getRepoConnection(ILocation loc) {
        if (loc == null) {
            throw new IllegalArgumentException("loc is null"); //$NON-NLS-1$
        }
        if (loc.isRelative()) {
            throw new IllegalArgumentException ("location "+loc+" is relative");   //$NON-NLS-1$//$NON-NLS-2$
        }
        return repoService.getReadOnlyConnection(loc.getRepositoryName());
    }

    /**
     * Resolves an absolute location to a URL the client can reach, using this instance's
     * repository info, because checkout takes a URL rather than a location.
     */
    private String getURLForLocation(ILocation loc) {
        if (loc == null) {
            throw new IllegalArgumentException("loc is null"); //$NON-NLS-1$
        }
        if (loc.isRelative()) {
            throw new IllegalArgumentException ("location "+loc+" is relative");   //$NON-NLS-1$//$NON-NLS-2$
        }
        IRepositoryInfo repoInfo = repoService.getRepository(repoName);
        return repoInfo.getAccessibleURLForLocation(loc).toString();
    }


    private ISecurityService getSecurityService() {
        return secService;
    }

    /**
     * Builds a fresh javahl client authenticated with the current user's login and password for
     * the location's repository. Callers must dispose it when done.
     */
    private SVNClientInterface getSVNClient(ILocation location) {
        IUserCredentials creds = getSecurityService().getCurrentUserCredentials(location.getRepositoryName());
        SVNClientInterface client = new SVNClient();
        client.username(creds.getLoginId());
        client.password(creds.getPassword());

        return client;
    }

    @Override
    public boolean exists(ILocation location) {
        return getRepoConnection(location).exists(location);
    }

    /**
     * Returns null instead of throwing on a repository error, so size and time lookups fall back
     * to 0 for missing or unreadable paths.
     */
    private IResourceProperties getResourceProperties(ILocation location) {
        try {
            return getRepoConnection(location).getResourceProperties(location);
        }
        catch (RepositoryException e) {
            return null;
        }
    }

    @Override
    public long getFileSize(final ILocation location) {
        IResourceProperties props = getResourceProperties(location);
        // Folders, unknown resources and property failures all report size 0.
        if (props != null && "file".equals(props.getResourceKind())) {  //$NON-NLS-1$
            return props.getFileSize();
        }
        return 0;
    }

    @Override
    public long getLastModificationTime(final ILocation location) {
        IResourceProperties props = getResourceProperties(location);
        if (props != null && "file".equals(props.getResourceKind())) {  //$NON-NLS-1$
            Date lastDate = props.getLastChangedDate();
            // A file without a recorded change date also yields 0.
            if (lastDate != null) {
                return lastDate.getTime();
            }
        }
        return 0;
    }

    @Override
    public boolean isFolder(ILocation location) {
        IRepositoryReadOnlyConnection conn = getRepoConnection(location);
        return conn.isFolder(location);
    }

    @Override
    public boolean isFile(ILocation location) {
        IRepositoryReadOnlyConnection conn = getRepoConnection(location);
        return conn.isFile(location);
    }

    @Override
    public List listFolder(ILocation location,boolean recurse) throws IOException {
        try {
            IRepositoryReadOnlyConnection conn = getRepoConnection(location);
            // Checked first so a file location gives an IOException. Repository errors are
            // rewrapped as IOException with the original kept as cause.
            if (!conn.isFolder(location)) {
                throw new IOException("Location "+location+" is not folder");  //$NON-NLS-1$//$NON-NLS-2$
            }
            return conn.getSubLocations(location,recurse);
        }
        catch (RepositoryException e) {
            throw (IOException)new IOException(e.getMessage()).initCause(e);
        }
    }

    @Override
    public InputStream readFile(ILocation location) throws IOException {
        try {
            IRepositoryReadOnlyConnection conn = getRepoConnection(location);
            // Folders are refused as well as missing paths, both with the same "does not exist"
            // message.
            if (!conn.exists(location) || conn.isFolder(location)) {
                throw new IOException("Location "+location+" does not exist");  //$NON-NLS-1$//$NON-NLS-2$
            }
            return conn.getContent(location);
        }
        catch (RepositoryException e) {
            throw (IOException)new IOException(e.getMessage()).initCause(e);
        }
    }

    @Override
    public void revertLocal(ILocation location,File localDir,boolean recurse, boolean removeUnmanaged) throws IOException {
        if (location == null) {
            throw new IllegalArgumentException("location is null"); //$NON-NLS-1$
        }
        if (localDir == null) {
            throw new IllegalArgumentException("localDir is null"); //$NON-NLS-1$
        }
        if (location.isRelative()) {
            throw new IllegalArgumentException ("location "+location+" is relative");   //$NON-NLS-1$//$NON-NLS-2$
        }

        // Declared outside the try so the finally block can dispose it even when revert fails.
        SVNClientInterface svnClient = null;
        try {
            svnClient = getSVNClient(location);
            svnClient.revert(localDir.getAbsolutePath(),recurse);
        }
        catch (ClientException e) {
            throw (IOException)new IOException("Unable to revert "+localDir+" to "+location).initCause(e);  //$NON-NLS-1$//$NON-NLS-2$
        }
        finally {
            if (svnClient != null) {
                svnClient.dispose();
            }
        }
    }

    @Override
    public void synchronizeLocal(ILocation location,File localDir,boolean recurse,Collection includes) throws IOException {
        if (location == null) {
            throw new IllegalArgumentException("location is null"); //$NON-NLS-1$
        }
        if (localDir == null) {
            throw new IllegalArgumentException("localDir is null"); //$NON-NLS-1$
        }
        if (location.isRelative()) {
            throw new IllegalArgumentException("location "+location+" is relative"); //$NON-NLS-1$//$NON-NLS-2$
        }

        // Creates the target folder so a fresh checkout has somewhere to go.
        if (!localDir.exists()) {
            localDir.mkdirs();
        }

        SVNClientInterface svnClient = null;
        try {
            svnClient = getSVNClient(location);
            // An existing working copy is updated in place; otherwise the URL is checked out. Both
            // use the revision pinned in the location, or HEAD when none is pinned.
            if (hasWorkingCopy(svnClient, localDir)) {
                svnClient.update(localDir.getAbsolutePath(), getRevisionForSVNClient(location), recurse);
            } else {
                svnClient.checkout(getURLForLocation(location), localDir.getAbsolutePath(), getRevisionForSVNClient(location),recurse);
            }
        }
        catch (ClientException e) {
            // Client failures become a localized IOException naming both the location and the
            // local folder.
            throw new IOException(Localization.getString("svn.repository.unableToSynchronizeLocation", new String[]{location.toString(), localDir.toString()}), e); //$NON-NLS-1$
        }
        finally {
            if (svnClient != null) {
                svnClient.dispose();
            }
        }
    }

    /**
     * Maps the location's revision string to a javahl revision. Null means HEAD; otherwise the
     * string must be a decimal number, so "1234" becomes revision 1234, and a non-numeric string
     * throws NumberFormatException.
     */
    private Revision getRevisionForSVNClient(ILocation loc) {
        String revStr = loc.getRevision();
        if (revStr == null) {
            return Revision.HEAD;
        }
        long rev = Long.parseLong(revStr);
        return Revision.getInstance(rev);
    }

    /**
     * Treats the folder as a working copy when svn info returns a result for it. Any client error
     * counts as no working copy, which leads the caller to check out instead.
     */
    private boolean hasWorkingCopy(SVNClientInterface svnClient, File localDir) {
        try {
            if (svnClient.info(localDir.getAbsolutePath()) != null) {
                return true;
            } else {
                return false;
            }
        } catch (ClientException e) {
            return false;
        }
    }

    @Override
    public IFreezableRepository freeze() {
        throw new RuntimeException("INTERNAL ERROR"); //$NON-NLS-1$
    }

    @Override
    public boolean isFrozen() {
        throw new RuntimeException("INTERNAL ERROR"); //$NON-NLS-1$
    }

    @Override
    public IFreezableRepository thaw() {
        throw new RuntimeException("INTERNAL ERROR"); //$NON-NLS-1$
    }

    @Override
    public Collection getAvailableTags(ILocation loc) {
        if (loc == null) {
            throw new IllegalArgumentException("loc is null"); //$NON-NLS-1$
        }
        // Walks the path from the root, appending one component at a time until it meets trunk,
        // branches or tags; the prefix built so far is the project root. For example,
        // /proj/trunk/src yields root /proj, whose tags and branches folders are then listed. A
        // path with none of these folders yields an empty list.
        ILocation mainLoc = loc.replaceLocationPath("/"); //$NON-NLS-1$
        int compNo = loc.getComponentCount();
        for (int i=0;i<compNo;i++) {
            String name = loc.getComponent(i);
            if (TRUNK.equals(name) || BRANCHES.equals(name) || TAGS.equals(name)) {
                return findAvailableTags(mainLoc);
            }
            mainLoc = mainLoc.append(name);
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Collects tags before branches into a read-only collection; a missing folder contributes
     * nothing.
     */
    private Collection findAvailableTags (ILocation loc) {
        Collection tags = new ArrayList();
        addTags(tags,TAGS,loc.append(TAGS));
        addTags(tags,BRANCHES,loc.append(BRANCHES));
        return Collections.unmodifiableCollection(tags);
    }

    /**
     * Lists only direct children and prefixes each name with its type, so a child 1.0 under tags
     * becomes "tags/1.0".
     */
    private void addTags(Collection col,String tagType,ILocation loc) {
        if (!isFolder(loc)) {
            return;
        }
        try {
            Iterator iter = listFolder(loc,false).iterator();
            while (iter.hasNext()) {
                ILocation tagLoc = (ILocation)iter.next();
                col.add(tagType+"/"+tagLoc.getLastComponent()); //$NON-NLS-1$
            }
        }
        catch (IOException e) {
        }
    }

    @Override
    public String getLocationTag (ILocation loc) {
        if (loc == null) {
            throw new IllegalArgumentException("loc is null"); //$NON-NLS-1$
        }
        // Returns the first branches or tags component joined to the one after it, so
        // /proj/tags/1.0/src gives "tags/1.0". The loop stops one short of the end, so a trailing
        // tags or branches folder with no name after it yields null, as does a trunk path.
        int compNo = loc.getComponentCount();
        for (int i=0;i<(compNo-1);i++) {
            String name = loc.getComponent(i);
            if ((BRANCHES.equals(name) || TAGS.equals(name)) && i<(compNo-1)) {
                return name+"/"+loc.getComponent(i+1); //$NON-NLS-1$
            }
        }
        return null;
    }

    @Override
    public ILocation tagLocation (ILocation location,String tag) {
        // A null tag moves the location back to trunk.
        if (tag == null) {
            return untagLocation(location);
        }
        // An untagged path is assumed to sit under trunk, so trunk is the segment replaced. For
        // example, /proj/trunk/src with tag "tags/1.0" becomes /proj/tags/1.0/src.
        String oldTag = getLocationTag(location);
        if (oldTag == null) {
            oldTag=TRUNK;
        }
        return replaceSubPathInLocation(location,oldTag,tag);
    }

    @Override
    public ILocation untagLocation (ILocation location) {
        // Locations with no branches or tags segment come back unchanged.
        String oldTag = getLocationTag(location);
        if (oldTag == null) {
            return location;
        }
        return replaceSubPathInLocation(location,oldTag,TRUNK);
    }

    /**
     * Replaces the first occurrence of the segment sequence comps, matched only where it ends at a
     * slash or the end of the path. Leading and trailing slashes are trimmed from comps first.
     */
    private ILocation replaceSubPathInLocation(ILocation loc,String comps,String replacement) {
        if (loc == null) {
            throw new IllegalArgumentException("loc is null"); //$NON-NLS-1$
        }
        if (comps == null) {
            throw new IllegalArgumentException("comps is null"); //$NON-NLS-1$
        }
        if (replacement == null) {
            throw new IllegalArgumentException("replacement is null"); //$NON-NLS-1$
        }
        if (comps.startsWith("/")) {  //$NON-NLS-1$
            comps = comps.substring(1); 
        }
        if (comps.endsWith("/")) {  //$NON-NLS-1$
            comps = comps.substring(0,comps.length()-1); 
        }
        String path = loc.getLocationPath();
        // For example, comps "tags/1.0" with replacement "trunk" turns /proj/tags/1.0/src into
        // /proj/trunk/src.
        path = path.replaceFirst ("/"+comps+"(/|$)","/"+replacement+"/");   //$NON-NLS-1$//$NON-NLS-2$
        return loc.replaceLocationPath(path);
    }

    @Override
    public void copyToLocalFile (ILocation location,File file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("file is null"); //$NON-NLS-1$
        }
        
        // Folders are recreated locally and filled by recursing over their direct children; files
        // are streamed from the repository.
        if (isFolder (location)) {
            file.mkdirs();
            Collection subLocs = listFolder (location,false);
            for (Iterator iter = subLocs.iterator();iter.hasNext();) {
                ILocation subLoc = (ILocation)iter.next();
                copyToLocalFile(subLoc,new File(file,subLoc.getLastComponent()));
            }
        } else {
            InputStream is = readFile(location);
            FileHelper.copyStreamToFile(is,file);
        }
        // Applied after writing so the copy's timestamp matches the repository's last change. For
        // folders that value is 0.
        file.setLastModified(getLastModificationTime(location));
    }
}
