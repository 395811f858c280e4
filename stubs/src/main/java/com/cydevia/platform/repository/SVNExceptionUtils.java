// Stand-in for the host's helpers on repository (Subversion) errors.
package com.cydevia.platform.repository;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;

public final class SVNExceptionUtils {

    private SVNExceptionUtils() {
    }

    /** Whether the error (or one of its causes) says the resource does not exist. */
    public static boolean is404(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof java.io.FileNotFoundException || t instanceof java.nio.file.NoSuchFileException
                    || t instanceof com.cydevia.subterra.persistence.location.UnknownResourceException) {
                return true;
            }
            if (t instanceof SVNException) {
                SVNErrorCode code = ((SVNException) t).getErrorMessage().getErrorCode();
                if (SVNErrorCode.FS_NOT_FOUND.equals(code) || SVNErrorCode.RA_DAV_PATH_NOT_FOUND.equals(code)
                        || SVNErrorCode.ENTRY_NOT_FOUND.equals(code)) {
                    return true;
                }
            }
        }
        return false;
    }
}
