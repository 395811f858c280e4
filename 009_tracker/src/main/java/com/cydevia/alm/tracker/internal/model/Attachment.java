/*
 * Work item attachment: the workItem key holds the owning work item and is the container key that
 * AttachmentBase excludes when copying and checks for custom-set membership. The constructors only
 * pass their arguments on to the base.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class Attachment extends AttachmentBase implements IAttachment {


	public Attachment(IDataService dataSvc, IDataObject dao) {
		super(dataSvc, dao);
	}

	public Attachment(IDataService dataSvc, IPrototype prototype) {
		super(dataSvc, prototype);
	}

	public Attachment(IDataService dataSvc, SubterraURI uri, IDataObject dao) {
		super(dataSvc, uri, dao);
	}

	public Attachment(IDataService dataSvc, SubterraURI uri) {
		super(dataSvc, uri);
	}

	@Override
	public IWorkItem getWorkItem() {
		return (IWorkItem)getValue("workItem");
	}

	@Override
	protected String getContainerKey() {
		return "workItem";
	}

}
