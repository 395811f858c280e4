/*
 * Exposes an approval entry's status and user as typed views over the generic structure values
 * stored under the keys status and user; only the status can be set here.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IApprovalStatusOpt;
import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class ApprovalStruct extends Structure implements IApprovalStruct {

	public ApprovalStruct(IPObject pobject, IStructType prototype, boolean valid, Map map) {
		super(pobject, prototype, valid, map);
		// Access checks come from the owning object's referee for approvals; the cast needs the
		// owner to be a PObject, otherwise a ClassCastException is thrown.
		setSecurityReferee(((PObject)pobject).getSecurityReferee("approvals"));
	}

	@Override
	public IApprovalStatusOpt getStatus() {
		return (IApprovalStatusOpt)this.getValue("status");
	}

	@Override
	public IUser getUser() {
		return (IUser)this.getValue("user");
	}

	@Override
	public void setStatus(IApprovalStatusOpt status) {
		this.setValue("status", status);
	}
}
