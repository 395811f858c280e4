// Stand-in for the host's repository revision as a persistent object: its name (number), message, author, date and repository.
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Revision extends PObject implements IRevision {

    private static final long serialVersionUID = 1L;

    /** Makes the revisions of the data service (its prototype "Revision"); they are read from the repository, never created. */
    static final IPObjectFactory FACTORY = new IPObjectFactory() {
        @Override
        public IPObject createObjectForURI(SubterraURI uri, IDataService persistence) {
            return new Revision(persistence, uri);
        }

        @Override
        public IPObject createObjectForDAO(IDataObject dao, IDataService persistence) {
            return new Revision(persistence, dao.getId(), dao);
        }

        @Override
        public IPObject createNewObject(IPrototype prototype, IDataService persistence) {
            throw new UnsupportedOperationException("Revisions are made by the repository");
        }

        @Override
        public Class getCommonSuperclass() {
            return Revision.class;
        }
    };

    public Revision(IDataService dataSvc, IPrototype prototype) {
        super(dataSvc, prototype);
    }

    public Revision(IDataService dataSvc, SubterraURI uri) {
        super(dataSvc, uri);
    }

    public Revision(IDataService dataSvc, SubterraURI uri, IDataObject dao) {
        super(dataSvc, uri, dao);
    }

    @Override
    public String getName() {
        return (String) getValue("name");
    }

    @Override
    public String getMessage() {
        return (String) getValue("message");
    }

    @Override
    public Date getCreated() {
        return (Date) getValue("created");
    }

    @Override
    public String getStringAuthor() {
        return (String) getValue("author");
    }

    @Override
    public String getRepositoryName() {
        return (String) getValue("repositoryName");
    }

    /** The changes the repository recorded for the revision. */
    @Override
    @SuppressWarnings("unchecked")
    public List<ILocationChangeMetaData> getChangedLocations() {
        IRepositoryService repositoryService = PlatformContext.getPlatform().lookupService(IRepositoryService.class);
        return new ArrayList<ILocationChangeMetaData>(repositoryService.getReadOnlyConnection(getRepositoryName())
                .getRevisionsMetaData(null, getName(), false));
    }
}
