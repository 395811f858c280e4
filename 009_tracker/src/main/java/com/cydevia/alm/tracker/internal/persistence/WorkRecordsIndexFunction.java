/*
 * Builds index strings for a field that holds a collection of work-record URIs, producing one
 * "date-user" string per work record. The object accessor loads the records in one call. The
 * resolver turns each record's user URI into an object name, and the shared formatter renders the
 * record's date. A missing or empty field yields an empty array.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public class WorkRecordsIndexFunction implements IIndexingFunction {
	/**
	 * Static, so every instance and every call share this one formatter. The pattern renders a
	 * date as four-digit year, two-digit month and two-digit day with no separators.
	 */
	private static final DateFormat	df	= new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyyMMdd"));
	private IObjectResolver	objectResolver;
	private IObjectAccessor objectAccessor;

	public WorkRecordsIndexFunction(IObjectResolver objectResolver, IObjectAccessor objectAccessor) {
		this.objectResolver = objectResolver;
		this.objectAccessor = objectAccessor;
	}
	
	@SuppressWarnings("unchecked")
	@NotNull
	public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
		// Unchecked cast: a field value of another type fails here with ClassCastException.
		Collection<SubterraURI> uris = (Collection<SubterraURI>)object.getValue(fieldName);		
		if (uris == null || uris.isEmpty()) {
			return new String[0];
		}
		Collection<IDataObject> workRecords = this.objectAccessor.getObjects(new ArrayList<SubterraURI>(uris));
		Collection<String> strings = new ArrayList<String>(workRecords.size());
		Iterator<IDataObject> iter = workRecords.iterator();
		while (iter.hasNext()) {
			IDataObject workRecord = iter.next();
			// Null entries in the loaded collection are skipped, so the result can be shorter than
			// the URI collection.
			if (workRecord == null) {
				continue;
			}
			SubterraURI user = (SubterraURI)workRecord.getValue("user");
			String userStr = user!=null ? getUserId(user) : "";
			DateOnly date =  (DateOnly)workRecord.getValue("date");
			String dateStr = date!=null ? df.format(date.getDate()) : "";
			// A missing user or date leaves its side empty. A record with a date but no user gives
			// "yyyyMMdd-", and one with neither gives "-".
			strings.add(dateStr+"-"+userStr);
		}
		return strings.toArray(new String[strings.size()]);
	}
	
	private String getUserId(SubterraURI user) {
		IObjectId objectId = this.objectResolver.getObjectIdForSubterraURI(user);
		// Expects the resolver to return an id for every user URI; a null id would throw
		// NullPointerException here.
		return objectId.getLocalId().getObjectName();
	}
}
