package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

/**
 * Attachment owned by a document; the "module" field is its container.
 */
public class ModuleAttachment extends AttachmentBase implements IModuleAttachment {

    public ModuleAttachment(IDataService dataSvc, IDataObject dao) {
        super(dataSvc, dao);
    }

    public ModuleAttachment(IDataService dataSvc, IPrototype prototype) {
        super(dataSvc, prototype);
    }

    public ModuleAttachment(IDataService dataSvc, SubterraURI uri, IDataObject dao) {
        super(dataSvc, uri, dao);
    }

    public ModuleAttachment(IDataService dataSvc, SubterraURI uri) {
        super(dataSvc, uri);
    }

    @Override
    public IModule getModule() {
        // The stored value must be an IModule, or the cast fails.
        return (IModule) getValue(KEY_MODULE);
    }

    @Override
    protected String getContainerKey() {
        return KEY_MODULE;
    }

    /**
     * Copies what a document attachment holds (title and content) into an attachment of a work
     * item; the container fields of the two differ, so the generic copy does not apply.
     */
    public static void copyToWIAttachment(IModuleAttachment source, Attachment target) {
        // A source without a title leaves the target's title as it was.
        if (source.getTitle() != null) {
            target.setValue("title", source.getTitle());
        }
        // Only the title and the content are copied; the target's other fields keep their values.
        target.setDataStream(source.getDataStream());
    }

}
