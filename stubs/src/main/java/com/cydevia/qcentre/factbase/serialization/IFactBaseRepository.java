// Stand-in for the host's fact base store contract (fact bases by id, build artifact and tag).
package com.cydevia.qcentre.factbase.serialization;

import com.cydevia.qcentre.factbase.IFactBase;

import java.io.IOException;

public interface IFactBaseRepository {

    boolean exists(String factBaseId, String buildArtifact, String tag, boolean snapshot);

    long getLastModificationTime(String factBaseId, String buildArtifact, String tag, boolean snapshot);

    IFactBase loadFactBase(String factBaseId, String buildArtifact, String tag, boolean snapshot) throws IOException;

    void storeFactBase(IFactBase factBase, boolean appendTag, boolean makeSnapshot) throws IOException;

    String[] getStoredTags(String factBaseId, String buildArtifact);
}
