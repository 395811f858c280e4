// Stand-in for the host platform's file changes listener that ignores every change.
package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

public class FileChangesListenerAdapter implements IFileChangesListener {

    @Override
    public void resourceCreated(ILocation loc) {
    }

    @Override
    public void resourceModified(ILocation loc) {
    }

    @Override
    public void resourceDeleted(ILocation loc) {
    }
}
