// Stand-in for the host's base document storage (an IDocumentStorage over the file storage of its module's engine) and its helpers: the local id of a document or page from the location of its file (.../<space>/<name>/<file>).
package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.location.ILocation;

import java.util.List;

public abstract class DocumentStorage implements IDocumentStorage {

    private static final String DEFAULT_SPACE = "_default";

    private DocumentStorage() {
    }

    /**
     * The id of the document (or page) whose folder holds the file: its name within its space ("moduleFolder" container);
     * a page right below its pages folder lies in the default space, a document right below the modules folder (an old-style
     * module) in none. With hasFileName false the location is the
     * document's folder itself. No rename map is kept, so useRenameMap changes nothing.
     */
    public static ILocalId getModuleOrWikiPageLocalId(String prototypeName, ILocation oldModulesDir, ILocation newModulesDir,
            ILocation location, boolean hasFileName, boolean useRenameMap) {
        List<String> components = location.getComponents();
        int nameIndex = components.size() - (hasFileName ? 2 : 1);
        if (nameIndex < 0) {
            throw new IllegalArgumentException("No document at " + location);
        }
        String name = components.get(nameIndex);
        String space = nameIndex > 0 ? components.get(nameIndex - 1) : DEFAULT_SPACE;
        if (space.equals(oldModulesDir.getLastComponent()) || newModulesDir != null && space.equals(newModulesDir.getLastComponent())) {
            if ("Module".equals(prototypeName)) {
                // a document right below the modules folder is an old-style module, which has no space: no container
                return LocalId.getLocalId(prototypeName, name);
            }
            space = DEFAULT_SPACE;
        }
        return LocalId.getLocalIdWithContainer(prototypeName, LocalId.getLocalId("moduleFolder", space), name);
    }

    /** The locations right below the location (relative to the storage), from the file storage of the module's engine. */
    public java.util.Collection getSublocations(ILocation loc) throws com.cydevia.subterra.persistence.PersistenceException {
        return getDocumentPersistenceModule().getPersistenceEngine().getFileStorage().getSubLocations(absolutizeLocation(loc), false);
    }
}
