// Stand-in only: serves a folder repository to Subversion clients. A Subversion repository (made with SVNKit) beside the folder gets the folder's state as a new revision whenever it is asked for, numbered as the folder repository's last revision (revisions in between are empty).
package com.cydevia.platform.internal.service.repository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

final class SvnMirror {

    static {
        FSRepositoryFactory.setup();
    }

    private final File folder;
    private final File svnRoot;

    SvnMirror(File folder, File svnRoot) {
        this.folder = folder;
        this.svnRoot = svnRoot;
    }

    /** Brings the mirror to the folder's state as the given revision (unless it has that revision already) and returns its URL. */
    synchronized SVNURL sync(long folderRevision) throws SVNException, IOException {
        SVNURL url = svnRoot.isDirectory() ? SVNURL.fromFile(svnRoot) : SVNRepositoryFactory.createLocalRepository(svnRoot, true, false);
        SVNRepository repo = SVNRepositoryFactory.create(url);
        SVNRepository reader = SVNRepositoryFactory.create(url);
        try {
            long youngest = repo.getLatestRevision();
            if (youngest >= folderRevision) {
                return url;
            }
            while (youngest < folderRevision - 1) {
                ISVNEditor editor = repo.getCommitEditor("Revision " + (youngest + 1) + " of the folder repository", null);
                editor.openRoot(-1);
                editor.closeDir();
                editor.closeEdit();
                youngest++;
            }
            ISVNEditor editor = repo.getCommitEditor("Revision " + folderRevision + " of the folder repository", null);
            editor.openRoot(-1);
            sync(reader, editor, "", folder, youngest);
            editor.closeDir();
            editor.closeEdit();
            return url;
        } finally {
            repo.closeSession();
            reader.closeSession();
        }
    }

    private static void sync(SVNRepository reader, ISVNEditor editor, String path, File dir, long rev) throws SVNException, IOException {
        Map<String, SVNDirEntry> existing = new HashMap<>();
        if (reader.checkPath(path, rev) == SVNNodeKind.DIR) {
            for (Object o : reader.getDir(path, rev, null, (Collection) null)) {
                SVNDirEntry entry = (SVNDirEntry) o;
                existing.put(entry.getName(), entry);
            }
        }
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            String p = path.isEmpty() ? f.getName() : path + "/" + f.getName();
            SVNDirEntry entry = existing.remove(f.getName());
            if (f.isDirectory()) {
                if (entry != null && entry.getKind() == SVNNodeKind.DIR) {
                    editor.openDir(p, rev);
                } else {
                    if (entry != null) {
                        editor.deleteEntry(p, -1);
                    }
                    editor.addDir(p, null, -1);
                }
                sync(reader, editor, p, f, rev);
                editor.closeDir();
            } else {
                byte[] content = Files.readAllBytes(f.toPath());
                if (entry != null && entry.getKind() == SVNNodeKind.FILE) {
                    ByteArrayOutputStream old = new ByteArrayOutputStream();
                    reader.getFile(p, rev, null, old);
                    if (Arrays.equals(old.toByteArray(), content)) {
                        continue;
                    }
                    editor.openFile(p, rev);
                } else {
                    if (entry != null) {
                        editor.deleteEntry(p, -1);
                    }
                    editor.addFile(p, null, -1);
                }
                editor.applyTextDelta(p, null);
                String checksum = new SVNDeltaGenerator().sendDelta(p, new ByteArrayInputStream(content), editor, true);
                editor.closeFile(p, checksum);
            }
        }
        for (String gone : existing.keySet()) {
            editor.deleteEntry(path.isEmpty() ? gone : path + "/" + gone, -1);
        }
    }
}
