// Stand-in for the host platform's repository service: each repository is the folder <alm.data>/repository/<name>; every change gets a new revision number and a copy of the changed file under <alm.data>/repository/.history/<name>/<revision>.
package com.cydevia.platform.internal.service.repository;

import com.cydevia.platform.service.repository.IExtendedRevisionMetaData;
import com.cydevia.platform.service.repository.IFileChangesListener;
import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.platform.service.repository.RepositoryException;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import java.net.URI;

public class FileRepositoryService implements IRepositoryService {

    private static final String DELETED_MARK = ".deleted";

    private final File root;
    private final Map<IFileChangesListener, Set<ILocation>> listeners = new ConcurrentHashMap<>();
    private final Object lock = new Object();

    public FileRepositoryService() {
        this.root = new File(System.getProperty("alm.data", "data"), "repository");
        root.mkdirs();
    }

    @Override
    public IRepositoryConnection getConnection(ILocation location) {
        return getConnection(repoOf(location));
    }

    @Override
    public IRepositoryConnection getConnection(String repositoryName) {
        return new Connection(repositoryName);
    }

    @Override
    public IRepositoryReadOnlyConnection getReadOnlyConnection(ILocation location) {
        return getConnection(repoOf(location));
    }

    @Override
    public void addFileChangesListener(IFileChangesListener listener, Collection<ILocation> locations) {
        Set<ILocation> set = new HashSet<>();
        for (ILocation l : locations) {
            set.add(l.removeRevision());
        }
        listeners.put(listener, set);
    }

    @Override
    public void removeFileChangesListener(IFileChangesListener listener) {
        listeners.remove(listener);
    }

    private static String repoOf(ILocation location) {
        return location.getRepositoryName() != null ? location.getRepositoryName() : "default";
    }

    private final class Connection implements IRepositoryConnection {

        @Override
        public com.cydevia.platform.service.repository.IRepositoryInfo getRepositoryInfo() {
            return getRepository(repo);
        }
        private final String repo;
        private final File base;
        private final File history;
        private final File revFile;

        Connection(String repo) {
            this.repo = repo;
            this.base = new File(root, repo);
            this.history = new File(new File(root, ".history"), repo);
            this.revFile = new File(root, repo + ".revision");
            base.mkdirs();
        }

        private File file(ILocation loc) {
            return new File(base, loc.getLocationPath());
        }

        private ILocation abs(ILocation loc) {
            return loc.isRelative() ? loc.getAbsoluteLocation(Location.getLocationWithRepository(repo, "/")) : loc;
        }

        private long lastRevision() {
            try {
                return revFile.isFile() ? Long.parseLong(new String(Files.readAllBytes(revFile.toPath()), StandardCharsets.UTF_8).trim()) : 0;
            } catch (IOException e) {
                throw new RepositoryException("Cannot read " + revFile, e);
            }
        }

        /** Records the change in a new revision; content null marks a deletion. */
        private long commit(ILocation loc, byte[] content) throws IOException {
            long rev = lastRevision() + 1;
            Files.write(revFile.toPath(), Long.toString(rev).getBytes(StandardCharsets.UTF_8));
            File copy = new File(new File(history, Long.toString(rev)), loc.getLocationPath() + (content == null ? DELETED_MARK : ""));
            copy.getParentFile().mkdirs();
            Files.write(copy.toPath(), content == null ? new byte[0] : content);
            return rev;
        }

        private void fire(ILocation loc, long rev, int kind) {
            ILocation plain = abs(loc).removeRevision();
            ILocation withRev = plain.setRevision(Long.toString(rev));
            for (Map.Entry<IFileChangesListener, Set<ILocation>> e : listeners.entrySet()) {
                if (e.getValue().contains(plain)) {
                    if (kind == 0) {
                        e.getKey().resourceCreated(withRev);
                    } else if (kind == 1) {
                        e.getKey().resourceModified(withRev);
                    } else {
                        e.getKey().resourceDeleted(withRev);
                    }
                }
            }
        }

        /** The revisions (ascending) that hold a copy of the path. */
        private List<Long> revisionsOf(ILocation loc) {
            List<Long> result = new ArrayList<>();
            String[] revs = history.list();
            if (revs == null) {
                return result;
            }
            for (String r : revs) {
                File f = new File(new File(history, r), loc.getLocationPath());
                if (f.exists() || new File(f.getPath() + DELETED_MARK).exists()) {
                    result.add(Long.parseLong(r));
                }
            }
            Collections.sort(result);
            return result;
        }

        @Override
        public boolean exists(ILocation location) {
            if (location.hasRevision()) {
                File f = historical(location);
                return f != null || (revisionsOf(location).isEmpty() && file(location).exists());
            }
            return file(location).exists();
        }

        @Override
        public boolean isFolder(ILocation location) {
            return file(location).isDirectory();
        }

        @Override
        public boolean isFile(ILocation location) {
            return file(location).isFile();
        }

        /** The copy of the file as of the location's revision, or null. */
        private File historical(ILocation location) {
            long wanted = Long.parseLong(location.getRevision());
            File found = null;
            for (long r : revisionsOf(location)) {
                if (r > wanted) {
                    break;
                }
                File f = new File(new File(history, Long.toString(r)), location.getLocationPath());
                found = f.exists() ? f : null;
            }
            return found;
        }

        @Override
        public InputStream getContent(ILocation location) {
            File f = location.hasRevision() ? historical(location) : file(location);
            if (f == null && location.hasRevision() && revisionsOf(location).isEmpty()) {
                f = file(location);
            }
            if (f != null && f.isDirectory()) {
                // a folder has no content of its own (a project template's zip reads every sub-location's content)
                return new ByteArrayInputStream(new byte[0]);
            }
            if (f == null || !f.isFile()) {
                throw new RepositoryException("No file at " + location);
            }
            try {
                return new ByteArrayInputStream(Files.readAllBytes(f.toPath()));
            } catch (IOException e) {
                throw new RepositoryException("Cannot read " + location, e);
            }
        }

        @Override
        public List<ILocation> getSubLocations(ILocation location, boolean recursive) {
            List<ILocation> result = new ArrayList<>();
            File dir = file(location);
            if (!dir.isDirectory()) {
                return result;
            }
            try (Stream<java.nio.file.Path> s = recursive ? Files.walk(dir.toPath()) : Files.list(dir.toPath())) {
                s.filter(p -> !p.equals(dir.toPath())).sorted().forEach(p -> {
                    String rel = dir.toPath().relativize(p).toString().replace(File.separatorChar, '/');
                    result.add(abs(location).removeRevision().append(rel));
                });
            } catch (IOException e) {
                throw new RepositoryException("Cannot list " + location, e);
            }
            return result;
        }

        @Override
        public IRevisionMetaData getRevisionMetaData(ILocation location, boolean extended) {
            final String revision = location.getRevision() != null ? location.getRevision() : getLastRevision(location);
            final File copy = new File(history, revision);
            if (!copy.exists()) {
                return null;
            }
            return new IRevisionMetaData() {
                @Override
                public String getName() {
                    return revision;
                }

                @Override
                public java.util.Date getDate() {
                    return new java.util.Date(copy.lastModified());
                }
            };
        }

        @Override
        public List<IRevisionMetaData> getRevisionsMetaData(ILocation location, boolean descending) {
            List<IRevisionMetaData> result = new ArrayList<>();
            for (final long r : revisionsOf(location)) {
                result.add(() -> Long.toString(r));
            }
            if (descending) {
                Collections.reverse(result);
            }
            return result;
        }

        /**
         * The revisions of the location from the location's revision (none: the first) up to the given one (null: the last);
         * without a location, the changes of the given revision.
         */
        @Override
        public List<IRevisionMetaData> getRevisionsMetaData(ILocation location, String toRevision, boolean descending) {
            if (location == null) {
                return new ArrayList<IRevisionMetaData>(changesOf(Long.parseLong(toRevision)));
            }
            long from = location.getRevision() != null ? Long.parseLong(location.getRevision()) : 0;
            long to = toRevision != null ? Long.parseLong(toRevision) : Long.MAX_VALUE;
            List<IRevisionMetaData> result = new ArrayList<>();
            for (final long r : revisionsOf(location)) {
                if (r >= from && r <= to) {
                    result.add(() -> Long.toString(r));
                }
            }
            if (descending) {
                Collections.reverse(result);
            }
            return result;
        }

        @Override
        public Map<IRevisionMetaData, Collection<ILocationChangeMetaData>> getChanges(java.util.Date from, java.util.Date to) {
            List<Long> revs = new ArrayList<>();
            for (String r : history.list() == null ? new String[0] : history.list()) {
                long time = new File(history, r).lastModified();
                if (time >= from.getTime() && time <= to.getTime()) {
                    revs.add(Long.parseLong(r));
                }
            }
            Collections.sort(revs);
            Map<IRevisionMetaData, Collection<ILocationChangeMetaData>> result = new LinkedHashMap<>();
            for (long r : revs) {
                result.put(getRevisionMetaData(Location.getLocationWithRepository(repo, "/").setRevision(Long.toString(r)), false),
                        new ArrayList<ILocationChangeMetaData>(changesOf(r)));
            }
            return result;
        }

        /**
         * The locations the revision changed (its copy of a written file, or the mark of a deleted one): a created one has
         * no location before the change, a deleted one none after it.
         */
        private List<IExtendedRevisionMetaData> changesOf(final long rev) {
            final File dir = new File(history, Long.toString(rev));
            final List<IExtendedRevisionMetaData> result = new ArrayList<>();
            if (!dir.isDirectory()) {
                return result;
            }
            try (Stream<java.nio.file.Path> s = Files.walk(dir.toPath())) {
                s.filter(Files::isRegularFile).sorted().forEach(p -> {
                    String path = dir.toPath().relativize(p).toString().replace(File.separatorChar, '/');
                    boolean deleted = path.endsWith(DELETED_MARK);
                    final ILocation loc = Location.getLocationWithRepository(repo,
                            "/" + (deleted ? path.substring(0, path.length() - DELETED_MARK.length()) : path));
                    boolean existed = false;
                    for (long r : revisionsOf(loc)) {
                        if (r < rev) {
                            existed = new File(new File(history, Long.toString(r)), loc.getLocationPath()).exists();
                        }
                    }
                    final ILocation before = existed || deleted ? loc : null;
                    final ILocation after = deleted ? null : loc;
                    result.add(new IExtendedRevisionMetaData() {
                        @Override
                        public String getName() {
                            return Long.toString(rev);
                        }

                        @Override
                        public java.util.Date getDate() {
                            return new java.util.Date(dir.lastModified());
                        }

                        @Override
                        public ILocation getChangeLocationTo() {
                            return after;
                        }

                        @Override
                        public ILocation getChangeLocationFrom() {
                            return before;
                        }
                    });
                });
            } catch (IOException e) {
                throw new RepositoryException("Cannot read revision " + rev, e);
            }
            return result;
        }

        /** The last revision committed at or before the date. */
        @Override
        public String getRepositoryState(java.util.Date date) {
            long state = 0;
            String[] revs = history.list();
            for (String r : revs == null ? new String[0] : revs) {
                long rev = Long.parseLong(r);
                if (rev > state && new File(history, r).lastModified() <= date.getTime()) {
                    state = rev;
                }
            }
            return Long.toString(state);
        }

        @Override
        public String getLastRevision(ILocation location) {
            List<Long> revs = revisionsOf(location);
            return Long.toString(revs.isEmpty() ? 0 : revs.get(revs.size() - 1));
        }

        @Override
        public void makeFolders(ILocation location) {
            File dir = file(location);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new RepositoryException("Cannot create folder " + location);
            }
        }

        @Override
        public void create(ILocation location, InputStream content) {
            synchronized (lock) {
                if (file(location).exists()) {
                    throw new RepositoryException("Already exists: " + location);
                }
                write(location, content, 0);
            }
        }

        @Override
        public void setContent(ILocation location, InputStream content) {
            synchronized (lock) {
                write(location, content, file(location).exists() ? 1 : 0);
            }
        }

        private void write(ILocation location, InputStream content, int kind) {
            File f = file(location);
            long rev;
            try (InputStream in = content) {
                byte[] bytes = in.readAllBytes();
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), bytes);
                rev = commit(location, bytes);
            } catch (IOException e) {
                throw new RepositoryException("Cannot write " + location, e);
            }
            fire(location, rev, kind);
        }

        @Override
        public void delete(ILocation location) {
            long rev;
            synchronized (lock) {
                File f = file(location);
                if (!f.exists()) {
                    throw new RepositoryException("No file at " + location);
                }
                try {
                    FileUtils.forceDelete(f);
                    rev = commit(location, null);
                } catch (IOException e) {
                    throw new RepositoryException("Cannot delete " + location, e);
                }
            }
            fire(location, rev, 2);
        }

        /** The copy starts a history of its own: earlier revisions stay with the original only. */
        @Override
        public void copy(ILocation from, ILocation to, boolean keepHistory) {
            synchronized (lock) {
                if (!file(from).exists() || file(to).exists()) {
                    throw new RepositoryException("Cannot copy " + from + " to " + to);
                }
                copyTree(from, to);
            }
        }

        private void copyTree(ILocation from, ILocation to) {
            File src = file(from);
            if (src.isDirectory()) {
                file(to).mkdirs();
                String[] names = src.list();
                for (String name : names == null ? new String[0] : names) {
                    copyTree(from.append(name), to.append(name));
                }
            } else {
                try {
                    write(to, new java.io.FileInputStream(src), 0);
                } catch (IOException e) {
                    throw new RepositoryException("Cannot copy " + from, e);
                }
            }
        }

        @Override
        public void move(ILocation from, ILocation to, boolean keepHistory) {
            synchronized (lock) {
                File src = file(from);
                File dst = file(to);
                if (!src.exists() || dst.exists()) {
                    throw new RepositoryException("Cannot move " + from + " to " + to);
                }
                try {
                    dst.getParentFile().mkdirs();
                    Files.move(src.toPath(), dst.toPath(), StandardCopyOption.ATOMIC_MOVE);
                    commit(from, null);
                } catch (IOException e) {
                    throw new RepositoryException("Cannot move " + from + " to " + to, e);
                }
            }
        }
    }

    @Override
    public IRepositoryReadOnlyConnection getReadOnlyConnection(String repositoryName) {
        return getConnection(repositoryName);
    }

    /** The repository is a folder; Subversion clients get it through a mirror (see SvnMirror) under <alm.data>/repository/.svn/<name>. */
    @Override
    public com.cydevia.platform.service.repository.IRepositoryInfo getRepository(final String repositoryName) {
        final File folder = new File(root, repositoryName);
        if (!folder.isDirectory()) {
            return null;
        }
        final SvnMirror mirror = new SvnMirror(folder, new File(new File(root, ".svn"), repositoryName));
        return new com.cydevia.platform.service.repository.IRepositoryInfo() {
            @Override
            public String getRepositoryName() {
                return repositoryName;
            }

            @Override
            public java.net.URI getRepositoryUri() {
                return new File(new File(root, ".svn"), repositoryName).toURI();
            }

            /** The mirror's URL of the location, the mirror first brought to the repository's last revision. */
            @Override
            public java.net.URL getAccessibleURLForLocation(ILocation location) {
                try {
                    String last = getConnection(repositoryName).getRepositoryState(new java.util.Date(Long.MAX_VALUE));
                    org.tmatesoft.svn.core.SVNURL url = mirror.sync(Long.parseLong(last));
                    // java.net.URL would write "file:/…", Subversion needs the URL as written ("file:///…")
                    final String text = url.appendPath(location.getLocationPath(), false).toString();
                    return new java.net.URL(null, text, new java.net.URLStreamHandler() {
                        @Override
                        protected java.net.URLConnection openConnection(java.net.URL u) throws java.io.IOException {
                            return new File(u.getPath()).toURI().toURL().openConnection();
                        }

                        @Override
                        protected String toExternalForm(java.net.URL u) {
                            return text;
                        }
                    });
                } catch (Exception e) {
                    throw new RepositoryException("Cannot serve " + location + " through Subversion", e);
                }
            }
        };
    }

    /** Reads the path after the repository's accessible root URL. */
    @Override
    public ILocation getLocationForAccessibleURL(URI url) {
        for (com.cydevia.platform.service.repository.IRepositoryInfo repository : getRepositories()) {
            if (repository.ownsURI(url)) {
                String base = repository.getAccessibleURLForLocation(repository.getRootLocation()).toString();
                String path = url.toString().substring(base.length());
                try {
                    path = java.net.URLDecoder.decode(path, "UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
                return Location.getLocationWithRepository(repository.getRepositoryName(), path.startsWith("/") ? path : "/" + path);
            }
        }
        return null;
    }

    /** Each folder below the repository root is a repository. */
    @Override
    public Collection<com.cydevia.platform.service.repository.IRepositoryInfo> getRepositories() {
        List<com.cydevia.platform.service.repository.IRepositoryInfo> result = new ArrayList<>();
        File[] folders = root.listFiles();
        for (File folder : folders == null ? new File[0] : folders) {
            if (folder.isDirectory() && !folder.getName().startsWith(".")) {
                result.add(getRepository(folder.getName()));
            }
        }
        return result;
    }
}
