/*
 * Maps absolute repository locations onto files under a root directory and offers read queries,
 * streaming, listing, copying out to local files, and listener-based change watching.
 * getFileForLocation turns a location into a file below the root. Most file operations run while
 * holding the reentrant lock backed by ".lock" in the root, and that root lock file is left out of
 * listings, copies and change scans. Listeners register location patterns, whose components may be
 * "*", in a map guarded by synchronizing on it. fireResourceChange pushes a given change to the
 * listeners whose patterns match it, while stuffWatchableRepositoryListener scans the disk through
 * collectChanges and reports what differs from a given modification time.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.IReadableRepository;
import com.cydevia.alm.builder.IWatchableRepository;
import com.cydevia.alm.builder.IWatchableRepositoryListener;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.locks.ReentrantFileLock;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A implementation of {@link IReadableRepository} and
 * {@link IWatchableRepository} which is based (wrapper) of a local file system
 * (java.io.File).
 */
public class LocalReadableRepository implements IReadableRepository, IWatchableRepository {
    
    /**
     * Lock backed by the ".lock" file in the root folder. Every locking method pairs lock() with
     * unlock() in try/finally, and the recursive methods lock again on each level, so each lock
     * must be matched by exactly one unlock.
     */
    protected final ReentrantFileLock lockFile;
    
    /**
     * Creates general local repository.
     * 
     * @param rootDir
     *            root dir. Must not get <code>null</code>. Must be folder, not
     *            file. Does not need to exist (will be created).
     */
    public LocalReadableRepository(File rootDir) {
        if (rootDir == null) {
            throw new IllegalArgumentException("rootDir is null");
        }
        // The return value of mkdirs is ignored; the isDirectory check below is the real test, and
        // it fails when the path exists as a plain file or could not be created.
        rootDir.mkdirs();
        if (!rootDir.isDirectory()) {
            throw new IllegalArgumentException("rootDir " + rootDir
                    + " is not directory");
        }
        this.rootDir = rootDir;
        // The name ".lock" must stay the same as the one isLockFile compares against, or the lock
        // file would show up in listings, copies and change scans.
        this.lockFile = new ReentrantFileLock(new File(rootDir, ".lock"));
    }
    
    /**
     * See {@link #LocalReadableRepository(File rootDir)}.
     * 
     * @param rootDirStr
     *            <code>new File(rootDirStr)</code> wil get passed to
     *            {@link #LocalReadableRepository(File rootDir)}.
     * @see #LocalReadableRepository(File)
     */
    public LocalReadableRepository(String rootDirStr) {
        this(new File(rootDirStr));
    }
    
    /**
     * @return root dir. See {@link #LocalReadableRepository(File)}. Never
     *         returns <code>null</code>. Returns the same object each time.
     */
    protected File getRootDir() {
        return this.rootDir;
    }
    
    private final File rootDir;
    
    /**
     * Returns file located in rootDir folder relative to given location.
     * 
     * @param location
     *            repository location
     * @return file. Never <code>null</code>. File existens is not checked.
     * @exception IllegalArgumentException
     *                if location is <code>null</code> or is relative, or it
     *                contains forbidden components like '..'.
     */
    protected File getFileForLocation(ILocation location) {
        // Every public query passes through here, so a null or relative location always ends in
        // IllegalArgumentException rather than an IOException or a false result.
        if (location == null) {
            throw new IllegalArgumentException("location is null");
        }
        if (location.isRelative()) {
            throw new IllegalArgumentException("location " + location
                    + " is relative");
        }
        String locPath = location.getLocationPath();
        {
            // Rejects ".." only as a middle or final component: "/a/../b" and "/a/.." are refused,
            // while "/a/..b" is accepted because "..b" is an ordinary name.
            if (locPath.indexOf("/../") > -1 || locPath.endsWith("/..")) {
                throw new IllegalArgumentException("location "
                        + locationToString(location)
                        + " has forbidden path component '..'");
            }
        }
        {
            // Leading slashes are counted and stripped so the rest is taken relative to rootDir;
            // for example "//a/b" gives i = 2 and locPath "a/b", which resolves to rootDir/a/b.
            int i = 0;
            while (i < locPath.length() && locPath.charAt(i) == '/') {
                i++;
            }
            if (i > 0) {
                locPath = locPath.substring(i);
            }
        }
        // Location paths always use '/', so they are converted to the platform separator; on
        // Windows "a/b" becomes "a\b".
        return new File(this.rootDir, locPath.replace('/', File.separatorChar));
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * Returns <code>getFileForLocation(location).exists()</code>.
     * </p>
     */
    @Override
    public boolean exists(ILocation location) {
        return getFileForLocation(location).exists();
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * Returns <code>getFileForLocation(location).isDirectory()</code>.
     * </p>
     */
    @Override
    public boolean isFolder(ILocation location) {
        return getFileForLocation(location).isDirectory();
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * Returns <code>getFileForLocation(location).isFile()</code>.
     * </p>
     */
    @Override
    public boolean isFile(ILocation location) {
        return getFileForLocation(location).isFile();
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * Returns <code>getFileForLocation(location).lastModified()</code>.
     * </p>
     */
    @Override
    public long getLastModificationTime(ILocation location) {
        return getFileForLocation(location).lastModified();
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * Returns <code>getFileForLocation(location).length()</code>.
     * </p>
     */
    @Override
    public long getFileSize(ILocation location) {
        return getFileForLocation(location).length();
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * Returns <code>new FileInputStream(getFileForLocation(location))</code>.
     * </p>
     */
    @Override
    public InputStream readFile(ILocation location) throws IOException {
        // The lock is held only while the stream is opened; it is released before returning, so
        // the caller reads the stream outside the lock and must close it.
        this.lockFile.lock();
        try {
            File f = getFileForLocation(location);
            try {
                return new FileInputStream(f);
            } catch (IOException e) {
                // The cast is needed because initCause returns Throwable; the new message names
                // both the location and the local file, and the original exception stays attached
                // as the cause.
                throw (IOException) new IOException(
                        "Unable to read file from location "
                                + locationToString(location)
                                + " (local file is " + f + ")").initCause(e);
            }
        } finally {
            this.lockFile.unlock();
        }
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * Result contains immediate children, folders included. Children of
     * subfolders are included in result only if property recurse is
     * <code>true</code>.
     * </p>
     * <p>
     * Result list is UNMODIFIABLE.
     * </p>
     */
    @Override
    public List listFolder(ILocation location, boolean recurse)
            throws IOException {
        this.lockFile.lock();
        try {
            // isFolder is false for a missing location and for a plain file, and both cases become
            // an IOException; a null or relative location fails earlier inside isFolder with
            // IllegalArgumentException.
            if (!isFolder(location)) {
                throw new IOException("Location "
                        + locationToString(location) + " is not folder");
            }
            // A fresh list is filled depth-first, so each entry comes before its own children.
            // With root entries a/ (holding x) and b, a recursive call yields /a, /a/x and /b, and
            // a non-recursive call yields /a and /b; sibling order follows File.listFiles and is
            // not sorted.
            return Collections.unmodifiableList(listFolderInternal(location,
                    recurse, getFileForLocation(location), new ArrayList()));
        } finally {
            this.lockFile.unlock();
        }
    }
    
    /**
     * Compares absolute paths, so only the root's ".lock" is skipped; a file named ".lock" in a
     * subfolder does not match and is treated as ordinary content.
     */
    private boolean isLockFile(File file) {
        return new File(this.rootDir, ".lock").getAbsoluteFile().equals(
                file.getAbsoluteFile());
    }
    
    private List listFolderInternal(ILocation location, boolean recurse,
            File folder, List col) throws IOException {
        // listFiles returns null on an I/O error or when the path is not a folder; because this
        // also runs for nested folders, one unreadable subfolder aborts the whole recursive
        // listing.
        File[] files = folder.listFiles();
        if (files == null) {
            throw new IOException("Unable to inspect contents of "
                    + locationToString(location) + " (local directory is "
                    + folder + ")");
        }
        for (File file : files) {
            if (isLockFile(file)) {
                continue;
            }
            // Child locations are built by appending the file name to the parent location, so
            // results keep the caller's location form instead of being derived from the local file
            // path.
            ILocation fileLoc = location.append(file.getName());
            col.add(fileLoc);
            if (recurse && file.isDirectory()) {
                listFolderInternal(fileLoc, recurse, file, col);
            }
        }
        return col;
    }
    
    /**
     * Converts given location to string. This string is used in exception
     * messages.
     * 
     * @param loc
     *            location. Never gets <code>null</code>.
     * @return <code>loc.getLocationPath()</code>.
     */
    protected String locationToString(ILocation loc) {
        // Overridable so subclasses can change how locations read in exception messages; every
        // message in this class goes through it.
        return loc.getLocationPath();
    }
    
    /**
     * Maps each listener to the Set of absolute location patterns it registered. Keys use the
     * listener's equals and hashCode, and every read or write synchronizes on this map.
     */
    private Map listeners = new HashMap();
    
    /**
     * Calls
     * {@link #fireResourceChange(IWatchableRepositoryListener.IChangedResource)}
     * for each resource in collection.
     * 
     * @param resources
     *            collection of {@link IWatchableRepositoryListener.IChangedResource}.
     *            Never <code>null</code>
     */
    protected void fireResourceChanges(Collection resources) {
        // Each resource is delivered on its own, so a listener receives one resourcesChanged call
        // per matching resource, never a batch.
        Iterator iter = resources.iterator();
        while (iter.hasNext()) {
            IWatchableRepositoryListener.IChangedResource res = (IWatchableRepositoryListener.IChangedResource) iter
                    .next();
            fireResourceChange(res);
        }
    }
    
    /**
     * Notifies interested listeners about resource change.
     * 
     * @param res
     *            {@link IWatchableRepositoryListener.IChangedResource}. Never
     *            <code>null</code>
     */
    protected void fireResourceChange(IWatchableRepositoryListener.IChangedResource res) {
        if (res == null) {
            throw new IllegalArgumentException("res is null");
        }
        if (res.getLocation() == null) {
            throw new IllegalArgumentException("res.getLocation() is null");
        }
        {
            // Matching listeners are gathered while the map is locked, but they are called after
            // the lock is released, so callbacks run without holding the listeners monitor.
            Collection listenersToNotify = new ArrayList();
            synchronized (this.listeners) {
                Iterator iter = this.listeners.entrySet().iterator();
                l1 : while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    IWatchableRepositoryListener l = (IWatchableRepositoryListener) entry
                            .getKey();
                    Set regLocs = (Set) entry.getValue();
                    {
                        Iterator regLocsIter = regLocs.iterator();
                        while (regLocsIter.hasNext()) {
                            ILocation regLoc = (ILocation) regLocsIter.next();
                            if (isMatchingLocation(res.getLocation(), regLoc)) {
                                listenersToNotify.add(l);
                                // Jumps to the next listener after the first matching pattern, so
                                // a listener is notified at most once per resource even when
                                // several of its patterns match.
                                continue l1;
                            }
                        }
                    }
                }
            }
            Iterator iter = listenersToNotify.iterator();
            while (iter.hasNext()) {
                IWatchableRepositoryListener l = (IWatchableRepositoryListener) iter
                        .next();
                l.resourcesChanged(Collections.singleton(res));
            }
        }
    }
    
    /**
     * Inspects if given location matches given pattern location.
     * 
     * @param loc
     *            location. Never <code>null</code>.
     * @param pattern
     *            location pattern. Never <code>null</code>.
     * @return <code>true</code> if <code>loc</code> matches pattern
     *         <code>pattern</code>.
     */
    protected boolean isMatchingLocation(ILocation loc, ILocation pattern) {
        while (true) {
            if (loc == null) {
                return true;
            }
            if (loc.equals(pattern)) {
                return true;
            }
            String locLast = loc.getLastComponent();
            String patternLast = pattern.getLastComponent();
            if (!"*".equals(patternLast) && locLast != null
                    && !locLast.equals(patternLast)) {
                return false;
            }
            loc = loc.getParentLocation();
            pattern = pattern.getParentLocation();
            // If only one side has run out of parents, the two have different depths and cannot
            // match.
            if (loc == null && pattern != null || loc != null
                    && pattern == null) {
                return false;
            }
        }
    }
    
    /**
     * Adds the given patterns to the listener's existing set; duplicates collapse in the HashSet.
     * An empty collection returns before anything is registered. A relative location throws
     * partway through, and the entries added before it stay registered.
     */
    @Override
    public void addWatchableRepositoryListener(IWatchableRepositoryListener l,
            Collection locations) {
        if (locations == null) {
            throw new IllegalArgumentException("locations is null");
        }
        if (l == null) {
            throw new IllegalArgumentException("l is null");
        }
        if (locations.isEmpty()) {
            return;
        }
        synchronized (this.listeners) {
            Set regLocations = (Set) this.listeners.get(l);
            if (regLocations == null) {
                regLocations = new HashSet();
                this.listeners.put(l, regLocations);
            }
            Iterator iter = locations.iterator();
            while (iter.hasNext()) {
                ILocation loc = (ILocation) iter.next();
                if (loc.isRelative()) {
                    throw new IllegalArgumentException("location " + loc
                            + " is relative");
                }
                regLocations.add(loc);
            }
        }
    }
    
    /**
     * Removes only the given patterns; an unregistered listener is a no-op. Once the listener's
     * set is empty the listener itself is dropped, so no empty entry lingers in the map. A
     * relative location throws partway through, after the earlier entries are already removed.
     */
    @Override
    public void removeWatchableRepositoryListener(IWatchableRepositoryListener l, Collection locations) {
        if (locations == null) {
            throw new IllegalArgumentException("locations is null");
        }
        if (l == null) {
            throw new IllegalArgumentException("l is null");
        }
        if (locations.isEmpty()) {
            return;
        }
        synchronized (this.listeners) {
            Set regLocations = (Set) this.listeners.get(l);
            if (regLocations == null) {
                return;
            }
            {
                Iterator iter = locations.iterator();
                while (iter.hasNext()) {
                    ILocation loc = (ILocation) iter.next();
                    if (loc.isRelative()) {
                        throw new IllegalArgumentException("location " + loc
                                + " is relative");
                    }
                    regLocations.remove(loc);
                }
            }
            if (regLocations.isEmpty()) {
                this.listeners.remove(l);
            }
        }
    }
    
    /**
     * Drops the listener together with all its patterns in one step.
     */
    @Override
    public void removeWatchableRepositoryListener(IWatchableRepositoryListener l) {
        if (l == null) {
            throw new IllegalArgumentException("l is null");
        }
        synchronized (this.listeners) {
            this.listeners.remove(l);
        }
    }
    
    @Override
    public void copyToLocalFile(ILocation location, File file)
            throws IOException {
        this.lockFile.lock();
        try {
            // The null check sits inside the try, so the lock is still released when it throws.
            if (file == null) {
                throw new IllegalArgumentException("file is null");
            }
            File srcFile = getFileForLocation(location);
            copyToLocalFile(srcFile, file);
        } finally {
            this.lockFile.unlock();
        }
    }
    
    /**
     * Copies recursively, creating destination folders and skipping the root lock file. If a
     * folder cannot be listed, it is created empty at the destination. The modification time is
     * applied after the children are written, because creating entries inside a folder changes the
     * folder's time.
     */
    private void copyToLocalFile(File srcFile, File destFile)
            throws IOException {
        this.lockFile.lock();
        try {
            if (srcFile == null) {
                throw new IllegalArgumentException("srcFile is null");
            }
            if (srcFile.isDirectory()) {
                destFile.mkdirs();
                File[] contents = srcFile.listFiles();
                if (contents != null) {
                    for (File subFile : contents) {
                        if (isLockFile(subFile)) {
                            continue;
                        }
                        copyToLocalFile(subFile, new File(destFile, subFile
                                .getName()));
                    }
                }
            } else {
                FileHelper.copyFile(srcFile, destFile);
            }
            // Important step: even when it is folder (it has
            // meta data too).
            destFile.setLastModified(srcFile.lastModified());
        } finally {
            this.lockFile.unlock();
        }
    }
    
    /**
     * Each entry is either an ILocation or an ILocationWithTime. A positive per-entry time means
     * the caller knew the item existed, so the scan reports removal when it is gone and
     * modification when it is newer. Otherwise lastKnownModificationTime applies and only newer
     * items are reported, as creations.
     */
    @Override
    public void stuffWatchableRepositoryListener(IWatchableRepositoryListener l, Collection locations,
            long lastKnownModificationTime) {
        if (locations == null) {
            throw new IllegalArgumentException("locations is null");
        }
        if (l == null) {
            throw new IllegalArgumentException("l is null");
        }
        if (locations.isEmpty()) {
            return;
        }
        {
            Iterator iter = locations.iterator();
            while (iter.hasNext()) {
                Object locObj = iter.next();
                ILocation loc;
                long locTime = 0L;
                if (locObj instanceof IWatchableRepository.ILocationWithTime) {
                    IWatchableRepository.ILocationWithTime locWithTime = (IWatchableRepository.ILocationWithTime) locObj;
                    loc = locWithTime.getLocation();
                    locTime = locWithTime.getLastModificationTime();
                } else {
                    loc = (ILocation) locObj;
                }
                boolean shouldExist;
                // For example, an entry with time 1000 whose file now has time 2000 yields a
                // change with creation false; a plain ILocation with lastKnownModificationTime
                // 1000 and the same file yields creation true.
                if (locTime <= 0) {
                    locTime = lastKnownModificationTime;
                    shouldExist = false;
                } else {
                    shouldExist = true;
                }
                stuffWatchableRepositoryListener(l, loc, locTime, shouldExist);
            }
        }
    }
    
    /**
     * Each pattern is scanned from the root "/" at component 0. The listener is called directly
     * and synchronously with all changes for this pattern at once, but only if there is at least
     * one change; the listeners map is not consulted.
     */
    private void stuffWatchableRepositoryListener(IWatchableRepositoryListener l, ILocation loc,
            long lastKnownModificationTime, boolean shouldExist) {
        if (loc == null) {
            throw new IllegalArgumentException("loc is null");
        }
        if (l == null) {
            throw new IllegalArgumentException("l is null");
        }
        if (loc.isRelative()) {
            throw new IllegalArgumentException("location " + loc
                    + " is relative");
        }
        Collection changes = new ArrayList();
        collectChanges(changes, Location.getLocation("/"), loc, 0, lastKnownModificationTime, shouldExist);
        if (!changes.isEmpty()) {
            l.resourcesChanged(changes);
        }
    }
    
    /**
     * Implementation of {@link IWatchableRepositoryListener.IChangedResource}.
     */
    protected final static class ChangedResource implements IWatchableRepositoryListener.IChangedResource {
        
        /**
         * Immutable value; creation and removal are mutually exclusive, and a change with neither
         * set is a modification.
         */
        public ChangedResource(ILocation location, boolean creation,
                boolean removal, boolean folder, long lastModificationTime,
                long fileSize) {
            if (location == null) {
                throw new IllegalArgumentException("location is null");
            }
            if (creation && removal) {
                throw new IllegalArgumentException(
                        "creation and removal are mutually exclusive");
            }
            this.location = location;
            this.creation = creation;
            this.removal = removal;
            this.folder = folder;
            this.lastModificationTime = lastModificationTime;
            this.fileSize = fileSize;
        }
        
        @Override
        public long getFileSize() {
            return this.fileSize;
        }
        
        @Override
        public long getLastModificationTime() {
            return this.lastModificationTime;
        }
        
        @Override
        public ILocation getLocation() {
            return this.location;
        }
        
        @Override
        public boolean isCreation() {
            return this.creation;
        }
        
        @Override
        public boolean isFolder() {
            return this.folder;
        }
        
        @Override
        public boolean isRemoval() {
            return this.removal;
        }
        
        private final long fileSize;
        
        private final long lastModificationTime;
        
        private final ILocation location;
        
        private final boolean creation;
        
        private final boolean removal;
        
        private final boolean folder;
    }
    
    /**
     * Resolves pattern components one at a time from compIndex, descending from current, and
     * records a change once all components are consumed. A literal component is appended even if
     * it does not exist on disk.
     */
    private void collectChanges(Collection changes, ILocation current, ILocation pattern, int compIndex,
            long lastKnownModificationTime, boolean shouldExist) {
        this.lockFile.lock();
        try {
            File currentFile = getFileForLocation(current);
            // All components are consumed, so current is a concrete candidate. A missing item is
            // reported as a removal only when shouldExist is set, and the removal carries folder
            // false and zero time and size.
            if (compIndex >= pattern.getComponentCount()) {
                ChangedResource change = null;
                if (currentFile.exists()) {
                    // The comparison is strict: a file whose time equals lastKnownModificationTime
                    // is not reported.
                    if (lastKnownModificationTime < currentFile
                            .lastModified()) {
                        change = new ChangedResource(current, !shouldExist,
                                false, currentFile.isDirectory(), currentFile
                                        .lastModified(), currentFile.length());
                    }
                } else if (shouldExist) {
                    change = new ChangedResource(current, false, true, false,
                            0, 0);
                }
                if (change != null) {
                    changes.add(change);
                }
                return;
            }
            // Stops when an intermediate level is missing or is a plain file. For pattern /a/b
            // with /a missing, the walk ends here and no removal is reported for /a/b, even with
            // shouldExist set.
            if (!currentFile.isDirectory()) {
                return;
            }
            String comp = pattern.getComponent(compIndex);
            if ("*".equals(comp)) {
                File[] subFiles = currentFile.listFiles();
                if (subFiles == null) {
                    return;
                }
                for (File subFile : subFiles) {
                    if (isLockFile(subFile)) {
                        continue;
                    }
                    ILocation inspectLoc = current.append(subFile.getName());
                    collectChanges(changes, inspectLoc, pattern,
                            compIndex + 1, lastKnownModificationTime, shouldExist);
                }
                return;
            }
            ILocation inspectLoc = current.append(comp);
            collectChanges(changes, inspectLoc, pattern, compIndex + 1,
                    lastKnownModificationTime, shouldExist);
        } finally {
            this.lockFile.unlock();
        }
    }
}
