/*
 * Turns a field holding a collection of maps into index terms, and builds query strings that match
 * those terms. Each map supplies a "user" URI and a "status" string. Every term is "full", the
 * separator, the status, the separator and then the user's object name, which getUserId finds
 * through the injected resolver. The two query builders put the same constants in the same order,
 * so the term layout and the queries must change together.
 */
package com.cydevia.alm.tracker;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ApprovalsIndexFunction implements IIndexingFunction {

	private IObjectResolver objectResolver;

	public static final String INDEX_SEPARATOR = "xxx";
	public static final String INDEX_FULL = "full";
	
	public ApprovalsIndexFunction(IObjectResolver objectResolver) {
		this.objectResolver = objectResolver;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	@NotNull
	public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName,	@NotNull IFieldAttributes attribs) {
		// The field value is cast to a raw Collection whose elements are cast to Map, so any other
		// type throws ClassCastException.
		Collection col = (Collection)object.getValue(fieldName);
		if(col != null && !col.isEmpty()) {
			List approvals = new ArrayList(col.size());
			Iterator iter = col.iterator();
			while(iter.hasNext()) {
				Map element = (Map)iter.next();
				SubterraURI userUri = (SubterraURI)element.get("user");
				String status = (String) element.get("status");
				// Entries missing a user or a status are skipped, so the array can be shorter than
				// the collection.
				if (userUri != null && status != null) {
					// For example, status "approved" with user object name "u1" gives
					// "fullxxxapprovedxxxu1".
					approvals.add(new StringBuilder(INDEX_FULL).append(INDEX_SEPARATOR).append(status).append(INDEX_SEPARATOR).append(getUserId(userUri)).toString());
				}
			}
			String[] result = new String[approvals.size()];
			approvals.toArray(result);
			return result;
		}
		// A null or empty field yields an empty array rather than null.
		return new String[0];
	}

	private String getUserId(SubterraURI user) {
		IObjectId objectId = objectResolver.getObjectIdForSubterraURI(user);
		return objectId.getLocalId().getObjectName();
	}

	/**
	 * The trailing "*" matches any user, so "approved" gives "approvals:fullxxxapprovedxxx*".
	 */
	public static String getApprovalStatusQuery(String statusId) {
		return new StringBuilder("approvals:")
				.append(INDEX_FULL)
				.append(INDEX_SEPARATOR)
				.append(statusId)
				.append(INDEX_SEPARATOR)
				.append("*").toString();
	}
	
	/**
	 * Matches exactly one user's term for the given status, so userId must be the object name that
	 * getUserId produced.
	 */
	public static String getApprovalUserAndStatusQuery(String userId, String statusId) {
		return new StringBuilder("approvals:")
				.append(INDEX_FULL)
				.append(INDEX_SEPARATOR)
				.append(statusId)
				.append(INDEX_SEPARATOR)
				.append(userId).toString();
	}
	
}
