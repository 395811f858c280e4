/*
 * Exposes persistent objects of one prototype to the web service encoder. It lists their field
 * keys, custom fields and types, reads field values, and supplies the uri and unresolvable
 * attributes. A field filter picked once from the prototype name hides certain keys from both the
 * key list and the custom field list. prepareValue keeps, for each message, the first object seen
 * for each URI, so repeated objects resolve to one instance.
 */
package com.cydevia.alm.ws.encoding.reference;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.ws.encoding.IObjectAccessor;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.axis.encoding.SerializationContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PObjectAccessor implements IObjectAccessor {

	@NotNull
	private IPrototype prototype;
	@NotNull
	private ITrackerService trackerService;
	/**
	 * Null when the prototype needs no filtering, in which case filterFields returns keys
	 * unchanged.
	 */
	private IFieldFilter fieldFilter;

	public PObjectAccessor(@NotNull IPrototype prototype, @NotNull ITrackerService trackerService) {
		this.prototype = prototype;
		this.trackerService = trackerService;
		fieldFilter = createFieldFilter();
	}

	/**
	 * Chooses by exact prototype name. Work items drop fields typed as test steps, Module and
	 * TestRun drop workflowSignatures, and the three comment prototypes drop signatureData; any
	 * other prototype gets no filter.
	 */
	private IFieldFilter createFieldFilter() {
		if (isProto("WorkItem")) {
			return new IFieldFilter() {

				public boolean accepts(@Nullable IPObject pObject, @NotNull String key) {
					// Without an object, as when listing prototype keys, the type comes from the
					// prototype; with an object, its own field type is used, so custom fields are
					// checked too.
					IType type = pObject != null ? pObject.getFieldType(key) : prototype.getKeyType(key);
					return !TypeHelper.isTestSteps(type);
				}
			};
		} else if (isProto("Module")) {
			return new ExcludedKeysFilter(Collections.singleton("workflowSignatures"));
		} else if (isProto("Comment") || isProto("ModuleComment") || isProto("TestRunComment")) {
			return new ExcludedKeysFilter(Collections.singleton("signatureData"));
		} else if (isProto("TestRun")) {
			return new ExcludedKeysFilter(Collections.singleton("workflowSignatures"));
		} else {
			return null;
		}
	}

	public Object prepareValue(Object value, SerializationContext context) {
		// The map lives in the message context, so it is shared by every object serialized within
		// the same message.
		Map processed = (Map) context.getMessageContext().getProperty("processedValues");
		if (processed == null) {
			processed = new HashMap();
			context.getMessageContext().setProperty("processedValues", processed);
		}
		IPObject pObject = (IPObject) value;
		Object pObjectKey = pObject.getUri();
		IContextId contextId = pObject.getContextId();
		// Overwritten on every call, so it reflects the object passed most recently, even when a
		// cached instance with the same URI is returned instead.
		context.getMessageContext().setProperty("contextId", contextId);
		if (processed.containsKey(pObject.getUri())) {
			pObject = (IPObject) processed.get(pObjectKey);
		} else {
			processed.put(pObjectKey, pObject);
		}
		return pObject;
	}

	public Object getFieldValue(String key, Object parent) {
		IPObject pObject = (IPObject) parent;
		// Unresolvable objects and keys that the persistence policy denies reading both read as
		// null instead of failing.
		if (pObject.isUnresolvable()) {
			return null;
		}
		if (!pObject.getDataSvc().getPersistencePolicy().canReadKey(pObject, key)) {
			return null;
		}
		// These two keys are computed: linked revisions come from the work item, and linked work
		// items come from the tracker service's view of the revision. getFieldType returns
		// matching list types for both.
		if (isProto("WorkItem") && key.equals("linkedRevisions")) {
			return ((IWorkItem) pObject).getLinkedRevisions();
		}
		if (isProto("Revision") && key.equals("linkedWorkItems")) {
			return trackerService.getTrackerRevision((IRevision) pObject).getLinkedWIs();
		}
		return pObject.getValue(key);
	}

	public IType getFieldType(String key) {
		TypeFactory typeFactory = TypeFactory.getInstance();
		if (isProto("WorkItem") && key.equals("linkedRevisions")) {
			IType itemType = typeFactory.getReferenceType("Revision");
			return typeFactory.getListType("RevisionList", itemType);
		}
		if (isProto("Revision") && key.equals("linkedWorkItems")) {
			IType itemType = typeFactory.getReferenceType("WorkItem");
			return typeFactory.getListType("WorkItemList", itemType);
		}
		return prototype.getKeyType(key);
	}

	/**
	 * Names, types and values are index-aligned: index 0 is the URI and index 1 is the
	 * unresolvable flag.
	 */
	public String[] getAttributeNames() {
		return new String[] { "uri", "unresolvable" };
	}

	public Class<?>[] getAttributeTypes() {
		return new Class<?>[] { SubterraURI.class, boolean.class };
	}

	public Object[] getAttributeValues(Object value) {
		IPObject pObject = (IPObject) value;
		return new Object[] { pObject.getUri(), pObject.isUnresolvable() };
	}

	public Collection<String> getKeyNames() {
		Collection<String> keys = prototype.getKeyNames();

		// The computed key is appended to a copy, so the prototype's own collection is not
		// modified.
		if (isProto("Revision")) {
			keys = new ArrayList<String>(keys);
			keys.add("linkedWorkItems");
		}
		return filterFields(null, keys);
	}

	public boolean allowsCustomFields() {
		return prototype.allowsCustomFields();
	}

	public Collection<String> getCustomFieldNames(Object object) {
		// Unresolvable objects report no custom fields.
		Collection<String> keys = Collections.EMPTY_SET;
		IPObject pObject = (IPObject) object;
		if (!pObject.isUnresolvable()) {
			keys = pObject.getCustomFieldsList();
			keys = filterFields(pObject, keys);
		}
		return keys;
	}

	public IType getCustomFieldType(Object object, String key) {
		IType result = null;
		IPObject pObject = (IPObject) object;
		ICustomField customField = pObject.getCustomFieldPrototype(key);
		if (customField != null) {
			result = customField.getType();
		}
		return result;
	}

	/**
	 * Copies the keys before removing rejected ones, so the caller's collection is never modified
	 * here. For example, for a Module, [id, workflowSignatures, title] becomes [id, title].
	 */
	@NotNull
	private Collection<String> filterFields(@Nullable final IPObject pObject, @NotNull Collection<String> keys) {
		if (fieldFilter != null) {
			keys = new ArrayList<String>(keys);
			Iterator<String> iter = keys.iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				if (!fieldFilter.accepts(pObject, key)) {
					iter.remove();
				}
			}
			return keys;
		} else {
			return keys;
		}
	}

	private boolean isProto(@NotNull String proto) {
		return prototype.getName().equals(proto);
	}

	private interface IFieldFilter {

		boolean accepts(@Nullable IPObject pObject, @NotNull String key);
	}

	private class ExcludedKeysFilter implements IFieldFilter {

		@NotNull
		private Collection<String> excludedKeys;

		public ExcludedKeysFilter(@NotNull Collection<String> excludedKeys) {
			this.excludedKeys = excludedKeys;
		}

		public boolean accepts(@Nullable IPObject pObject, @NotNull String key) {
			return !excludedKeys.contains(key);
		}
	}
}
