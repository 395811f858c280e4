// Stand-in for the host platform's write access to a repository.
package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;

public interface IRepositoryConnection extends IRepositoryReadOnlyConnection {

    /** Creates the folder and its missing parents. */
    void makeFolders(ILocation location);

    /** Creates a file (with missing parent folders); fails where it exists. */
    void create(ILocation location, InputStream content);

    /** Writes a file, creating it where missing. */
    void setContent(ILocation location, InputStream content);

    void delete(ILocation location);

    void move(ILocation from, ILocation to, boolean keepHistory);

    /** Copies the file or folder (with all below it) to the new location, which must not exist. */
    void copy(ILocation from, ILocation to, boolean keepHistory);
}
