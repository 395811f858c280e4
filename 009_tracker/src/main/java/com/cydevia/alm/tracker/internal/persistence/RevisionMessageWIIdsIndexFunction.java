/*
 * Extracts work item ids mentioned in a revision's commit messages and qualifies or filters them
 * by the repository name. The final list is stored in DerivedLinkedRevisionsCache, keyed by
 * repository and revision name, and returned as index terms. The repository service must be set
 * through setRepositoryService before getIndexingData runs, because it is passed to TrackerService
 * to read the messages.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.alm.tracker.internal.TrackerService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;
import com.cydevia.subterra.index.impl.DerivedLinkedRevisionsCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RevisionMessageWIIdsIndexFunction implements IIndexingFunction {

    private IRepositoryService repositoryService;

    @Override
    @NotNull
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        Collection<String> messages = TrackerService.getRevisionMessages(this.repositoryService, object);
        Collection<String> idsCol = TrackerService.detectWIIdsInRevisionMessages(messages);
        String repoName = (String) object.getValue("repositoryName");
        // Ids are rewritten only when the repository name splits on ":" into exactly two parts and
        // is not "default".
        String[] revisionInfo = repoName.split(":");
        List<String> ids = new ArrayList<String>();
        for (String id : idsCol) {
            if(!"default".equals(repoName) && revisionInfo.length == 2){
                // A qualified id "p/123" is dropped when p differs from the first part of the
                // repository name, and is kept when they match. Ids that split into other than two
                // parts pass unchanged. An unqualified "123" under repository "proj:x" becomes
                // "proj/123".
                if (id.contains("/")) {
                    String[] messageInfo = id.split("/");
                    if (messageInfo.length == 2) {
                        if (!revisionInfo[0].equals(messageInfo[0])) {
                            id = null;
                        }
                    }
                } else {
                    id = revisionInfo[0] + "/" + id;
                }
            }
            if (id != null) {
                ids.add(id);
            }
        }
        // The cache receives the same filtered list that is returned as index data.
        DerivedLinkedRevisionsCache.put(repoName, (String)object.getValue("name"), ids);
        return ids.toArray(new String[ids.size()]);
    }

    public void setRepositoryService(IRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

}
