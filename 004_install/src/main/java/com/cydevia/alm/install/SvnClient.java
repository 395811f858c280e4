/*
 * Wraps SVNKit to work with one repository URL using a fixed username and password: it queries
 * entries, creates local repositories, imports, exports, checks out, adds, commits and lists
 * subfolders. The instance methods build a fresh repository or client manager on each call, after
 * registering the DAV (http/https) and svn protocol factories. load commits a local directory tree
 * directly through a commit editor. It first builds a tree of CommitItem nodes by comparing local
 * entries with the repository, and then replays that tree as editor calls in a single commit.
 * Local entries renamed by markForDelete become deletions in that commit.
 */
package com.cydevia.alm.install;

import com.cydevia.alm.install.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * A facade over SVN Java client.
 */
public class SvnClient {

    /**
     * Chooses the longer doCreateRepository overload in createRepository(File, Format); a null
     * format selects the short overload.
     */
    public enum Format {
        Compatible_1_5
    }

    private boolean debug = false;
    private String repo;
    private String username;
    private String password;
    /**
     * Created anew by each load call and then used by commit to send file contents, so commit
     * depends on load having set it first.
     */
    private SVNDeltaGenerator deltaGenerator;

    /**
     * Revision and date of one repository entry, as returned by getInfo.
     */
    public static class Info {

        private long revision;
        private Date lastChangedDate;

        private Info(long revision, Date lastChangedDate) {
            this.revision = revision;
            this.lastChangedDate = lastChangedDate;
        }

        public long getRevision() {
            return revision;
        }

        public Date getLastChangedDate() {
            return lastChangedDate;
        }
    }

    /**
     * Rejects an empty repository location, printing the current stack to standard error before
     * throwing; the stored URL is passed through Utils.normalizeUrl, and the credentials are
     * reused for every later connection.
     */
    public SvnClient(String repo, String username, String password) {
        if (Utils.empty(repo)) {
            Thread.dumpStack();
            throw new IllegalArgumentException("repo is null");
        }
        this.repo = Utils.normalizeUrl(repo);
        this.username = username;
        this.password = password;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Appends the path, after Utils.normalizePath, to the repository URL with a slash between
     * them.
     */
    public String getUrl(String repoPath) {
        return repo + "/" + Utils.normalizePath(repoPath);
    }

    /**
     * Looks the entry up at the latest revision (-1); info returns null for a missing path, which
     * becomes false.
     */
    public boolean exists(String path) throws SVNException {
        debug("exists: path=" + path);
        path = Utils.normalizePath(path);
        SVNRepository repository = createRepository();
        boolean exists = repository.info(path, -1) != null;
        debug(" - " + exists);
        return exists;
    }

    /**
     * The factories must be registered before SVNRepositoryFactory.create can handle the URL
     * scheme; each call returns a new repository object with its own authentication manager.
     */
    private SVNRepository createRepository() throws SVNException {
        DAVRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(repo));
        repository.setAuthenticationManager(createAuthManager());
        return repository;
    }

    /**
     * Forcing authentication makes SVNKit send the credentials up front instead of waiting for the
     * server to ask for them.
     */
    private ISVNAuthenticationManager createAuthManager() {
        BasicAuthenticationManager authManager = new BasicAuthenticationManager(username, password);
        authManager.setAuthenticationForced(true);
        return authManager;
    }

    public static void createRepository(File dir) throws SVNException {
        createRepository(dir, null);
    }

    /**
     * Creates an empty local repository in dir without credentials; Compatible_1_5 picks the
     * overload with extra compatibility flags, and any other value, including null, picks the
     * short one.
     */
    public static void createRepository(File dir, Format format) throws SVNException {
        SVNClientManager mgr = SVNClientManager.newInstance(null, (ISVNAuthenticationManager) null);
        if (format == Format.Compatible_1_5) {
            mgr.getAdminClient().doCreateRepository(dir, null, false, false, false, false, true);
        } else {
            mgr.getAdminClient().doCreateRepository(dir, null, false, false);
        }
    }

    /**
     * Imports the contents of dir recursively to the URL built for path, as one commit with the
     * given message.
     */
    public void doImport(String path, File dir, String message) throws SVNException {
        DAVRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        String url = getUrl(path);
        SVNClientManager mgr = SVNClientManager.newInstance(null, createAuthManager());
        mgr.getCommitClient().doImport(dir, SVNURL.parseURIEncoded(url), message, null, false, false,
                SVNDepth.fromRecurse(true));
    }

    /**
     * Writes the HEAD revision of path into dir recursively, without working copy metadata.
     */
    public void export(String path, File dir) throws SVNException {
        DAVRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        String url = getUrl(path);
        SVNClientManager mgr = SVNClientManager.newInstance(null, createAuthManager());
        mgr.getUpdateClient().doExport(SVNURL.parseURIEncoded(url), dir, SVNRevision.HEAD, SVNRevision.HEAD, null,
                false, SVNDepth.fromRecurse(true));
    }

    public String[] listSubfolders(String path) throws SVNException {
        DAVRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        String url = getUrl(path);
        SVNClientManager mgr = SVNClientManager.newInstance(null, createAuthManager());
        final List<String> subdirs = new ArrayList<String>();
        // Depth IMMEDIATES lists only direct children; files and the listed folder itself (the
        // entry with an empty name) are filtered out so only subfolder names are returned.
        mgr.getLogClient().doList(SVNURL.parseURIEncoded(url), SVNRevision.HEAD, SVNRevision.HEAD, false,
                SVNDepth.IMMEDIATES, 1, new ISVNDirEntryHandler() {
                    @Override
                    public void handleDirEntry(SVNDirEntry dirEntry) throws SVNException {
                        if (dirEntry.getKind() == SVNNodeKind.DIR && dirEntry.getName().length() > 0) {
                            subdirs.add(dirEntry.getName());
                        }
                    }
                });
        return subdirs.toArray(new String[subdirs.size()]);
    }

    /**
     * Checks out HEAD of path into dir as a full-depth working copy; add and commit then operate
     * on such a directory.
     */
    public void checkout(String path, File dir) throws SVNException {
        DAVRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        String url = getUrl(path);
        SVNClientManager mgr = SVNClientManager.newInstance(null, createAuthManager());
        mgr.getUpdateClient().doCheckout(SVNURL.parseURIEncoded(url), dir, SVNRevision.HEAD, SVNRevision.HEAD,
                SVNDepth.fromRecurse(true), false);
    }

    /**
     * Returns null when the path does not exist at HEAD; the revision is the one in which the
     * entry last changed.
     */
    public Info getInfo(String path) throws Exception {
        path = Utils.normalizePath(path);
        SVNDirEntry info = createRepository().info(path, -1);
        return info != null ? new Info(info.getRevision(), info.getDate()) : null;
    }

    /**
     * Schedules the contents of wcDir recursively for addition; they reach the repository only
     * after commit is called.
     */
    public void add(File wcDir) throws SVNException {
        DAVRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        SVNClientManager mgr = SVNClientManager.newInstance(null, createAuthManager());
        mgr.getWCClient().doAdd(wcDir, true, false, false, SVNDepth.fromRecurse(true), false, false);
    }

    /**
     * Sends the local changes under wcDir, recursively, as one commit with message msg.
     */
    public void commit(File wcDir, String msg) throws SVNException {
        DAVRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        SVNClientManager mgr = SVNClientManager.newInstance(null, createAuthManager());
        mgr.getCommitClient().doCommit(new File[] { wcDir }, false, msg, null, null, false, false,
                SVNDepth.fromRecurse(true));
    }

    /**
     * Uploads the contents of dir, not dir itself, under path in a single commit and returns the
     * new revision. Missing folders along path are created. A local file that already exists in
     * the repository throws unless overwrite is true. A file where a folder is needed, or the
     * reverse, also throws, and all these checks happen before the commit editor is opened.
     */
    public long load(String path, File dir, boolean overwrite, String message) throws Exception {
        debug("load: path=" + path + ", dir=" + dir.getAbsolutePath() + ", overwrite=" + overwrite);
        message = message != null ? message : "";
        SVNRepository repository = createRepository();
        // rootItem stands for the repository root and is only opened; its children are the
        // components of path.
        CommitItem rootItem = new CommitItem("", CommitItem.OP_NONE);
        CommitItem parentItem = rootItem;
        // Empty components are skipped, so /a//b/ and a/b both become /a/b, and after the loop
        // path holds that form as the parent for the files of dir. Once one component is missing,
        // info returns null for every deeper one, so they are all created.
        String[] components = path.split("/");
        path = "";
        for (String component : components) {
            if (component.isEmpty()) {
                continue;
            }
            path += "/" + component;
            SVNDirEntry entry = repository.info(path, -1);
            CommitItem item;
            if (entry == null) {
                item = new CommitItem(component, CommitItem.OP_CREATE);
            } else if (entry.getKind() == SVNNodeKind.FILE) {
                throw new Exception(
                        "Cannot create directory, file already exists in the same location: " + path);
            } else {
                item = new CommitItem(component, CommitItem.OP_NONE);
            }
            parentItem.children.add(item);
            parentItem = item;
        }
        for (File file : dir.listFiles()) {
            CommitItem item = createCommitItem(path, file, overwrite, repository);
            parentItem.children.add(item);
        }
        // Editor calls must nest like the tree: openRoot, then an add or open with a matching
        // close for each entry, then the root's closeDir and closeEdit, which completes the commit
        // and reports the new revision.
        ISVNEditor editor = repository.getCommitEditor(message, null, true, null);
        deltaGenerator = new SVNDeltaGenerator();
        debug("openRoot");
        editor.openRoot(-1);
        for (CommitItem commitItem : rootItem.children) {
            commit("", commitItem, editor);
        }
        debug("closeRoot");
        editor.closeDir();
        SVNCommitInfo commitInfo = editor.closeEdit();
        return commitInfo.getNewRevision();
    }

    /**
     * Decides the operation for one local entry by comparing it with the node at the same
     * repository path at HEAD, recursing into folders. The delete mark is checked first, so a
     * marked entry becomes a deletion of its name without the suffix and its contents are not
     * visited; e.g. old.xml_delete loaded under /cfg deletes /cfg/old.xml.
     */
    private CommitItem createCommitItem(String parentPath, File file, boolean overwrite,
            SVNRepository repository) throws Exception {
        String path = parentPath + "/" + file.getName();
        SVNNodeKind nodeKind = repository.checkPath(path, -1);
        CommitItem item;
        if (isMarkedForDelete(file)) {
            debug("marked for delete: " + getFileWithoutMarkForDelete(file).getAbsolutePath());
            item = new CommitItem(getFileWithoutMarkForDelete(file), CommitItem.OP_DELETE);
        } else if (file.isDirectory()) {
            // An existing folder is only opened (OP_NONE) so its children can be added or changed
            // inside it; the recursion below runs whether the folder is new or not.
            if (nodeKind == SVNNodeKind.NONE) {
                item = new CommitItem(file, CommitItem.OP_CREATE);
            } else if (nodeKind == SVNNodeKind.FILE) {
                throw new Exception(
                        "Cannot create directory, file already exists in the same location: " + path);
            } else {
                item = new CommitItem(file, CommitItem.OP_NONE);
            }
            for (File child : file.listFiles()) {
                CommitItem subitem = createCommitItem(path, child, overwrite, repository);
                item.children.add(subitem);
            }
        } else {
            if (nodeKind == SVNNodeKind.NONE) {
                item = new CommitItem(file, CommitItem.OP_CREATE);
            } else if (nodeKind == SVNNodeKind.DIR) {
                throw new Exception(
                        "Cannot create file, directory already exists in the same location: " + path);
            } else if (!overwrite) {
                throw new Exception("File already exists in the repository: " + path);
            } else {
                item = new CommitItem(file, CommitItem.OP_MODIFY);
            }
        }
        return item;
    }

    /**
     * Replays one CommitItem as editor calls; top-level items start from an empty parent, so paths
     * come out as /a/b. Deletion is tested before isDirectory because a marked item's kind was
     * read from a name that was renamed away locally.
     */
    private void commit(String parentPath, CommitItem commitItem, ISVNEditor editor) throws SVNException {
        String path = parentPath + "/" + commitItem.name;
        if (commitItem.op == CommitItem.OP_DELETE) {
            debug("deleteEntry:   " + path);
            editor.deleteEntry(path, -1);
        } else if (commitItem.isDirectory) {
            if (commitItem.op == CommitItem.OP_CREATE) {
                debug("addDir:    " + path);
                editor.addDir(path, null, -1);
            } else {
                debug("openDir:   " + path);
                editor.openDir(path, -1);
            }
            for (CommitItem subitem : commitItem.children) {
                commit(path, subitem, editor);
            }
            debug("closeDir:  " + path);
            editor.closeDir();
        } else {
            if (commitItem.op == CommitItem.OP_CREATE) {
                debug("addFile:   " + path);
                editor.addFile(path, null, -1);
            } else {
                debug("openFile:  " + path);
                editor.openFile(path, -1);
            }
            // With no base checksum, sendDelta sends the whole file contents for both new and
            // modified files; the checksum it returns is passed to closeFile so the transmitted
            // text can be verified.
            editor.applyTextDelta(path, null);
            String checksum;
            try (FileInputStream in = new FileInputStream(commitItem.file)) {
                checksum = deltaGenerator.sendDelta(path, in, editor, true);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            debug("closeFile: " + path);
            editor.closeFile(path, checksum);
        }
    }

    /**
     * Node of the tree built by load: op tells commit what to do with the entry, and children
     * holds the nested entries. The File constructor takes the name and kind from the local entry;
     * the String constructor is used for path components, which are always folders and have no
     * file.
     */
    private static class CommitItem {
        public static final int OP_NONE = 0;
        public static final int OP_CREATE = 1;
        public static final int OP_DELETE = 2;
        public static final int OP_MODIFY = 3;

        public String name;
        public File file;
        public boolean isDirectory;
        public int op;
        public Collection<CommitItem> children = new LinkedList<CommitItem>();

        public CommitItem(File file, int op) {
            this.name = file.getName();
            this.file = file;
            this.op = op;
            this.isDirectory = file.isDirectory();
        }

        public CommitItem(String dirName, int op) {
            this.name = dirName;
            this.op = op;
            this.isDirectory = true;
        }
    }

    private void log(String message) {
        System.out.println(message);
    }

    /**
     * Prints to standard output only while debug has been enabled through setDebug.
     */
    private void debug(String s) {
        if (debug) {
            log(s);
        }
    }

    /**
     * Suffix that markForDelete appends to a local name so that load deletes the unsuffixed name
     * in the repository.
     */
    private static final String DELETE_SUFFIX = "_delete";

    /**
     * Renames the entry in place, e.g. cfg/old.xml becomes cfg/old.xml_delete; a later load of cfg
     * then deletes old.xml in the matching repository folder.
     */
    public static void markForDelete(File file) {
        file.renameTo(new File(file.getParentFile(), file.getName() + DELETE_SUFFIX));
    }

    public static boolean isMarkedForDelete(File file) {
        return file.getName().endsWith(DELETE_SUFFIX);
    }

    /**
     * Expects a name ending with the suffix, as isMarkedForDelete checks; it cuts the suffix
     * length off the end, e.g. old.xml_delete gives old.xml in the same parent folder.
     */
    public static File getFileWithoutMarkForDelete(File file) {
        String name = file.getName();
        name = name.substring(0, name.length() - DELETE_SUFFIX.length());
        return new File(file.getParentFile(), name);
    }
}
