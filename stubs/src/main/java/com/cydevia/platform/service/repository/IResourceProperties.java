// Stand-in for the host's properties of a resource in a repository.
package com.cydevia.platform.service.repository;

import java.util.Date;

public interface IResourceProperties {

    /** "file" or "dir". */
    String getResourceKind();

    long getFileSize();

    Date getLastChangedDate();
}
