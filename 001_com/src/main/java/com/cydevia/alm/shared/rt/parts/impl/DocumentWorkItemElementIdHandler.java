/*
 * Reads and edits a work-item element id: a fixed prefix followed by key=value parameters
 * separated by '|'. The parameters are parsed lazily into an ordered map. Until that happens, an
 * id that holds only an id value is answered straight from the string, with defaults for
 * everything else. Setters change the map. toString rebuilds the id from the map in a fixed key
 * order, dropping blank values, or returns the original string if nothing was parsed. The cached
 * WorkItemReference is cleared by the setters for id, project and revision.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DocumentWorkItemElementIdHandler {
	
	/**
	 * An id that does not start with this prefix is invalid, and any call that needs to parse it
	 * throws IllegalStateException.
	 */
	public static final String PREFIX = "cydevia_wiki macro name=module-workitem;params=";

	/**
	 * This is the prefix when the first parameter is the id. It is used to detect the id-only fast
	 * path.
	 */
	private static final String PREFIX_WITH_ONLY_ID = "cydevia_wiki macro name=module-workitem;params=id=";
	private static final int PREFIX_WITH_ONLY_ID_LENGTH = PREFIX_WITH_ONLY_ID.length();
	
	private static final String ID = "id";
	private static final String NEW = "new";
	private static final String LEVEL = "level";
	
	private static final String LAYOUT = "layout";
	private static final String PROJECT = "project";
	private static final String IS_EXTERNAL = "external";
	private static final String REVISION = "revision";
	private static final String LAYOUT_WORKITEM_TYPE = "layout_workitem_type";
	private static final String LAYOUT_CONTENT_TYPE = "layout_content_type";
	private static final String DOCUMENT_REVISION = "document_revision";
	private static final String COPY = "copy";
	private static final String NEW_LAYOUT = "new_layout";
	
	private final String elementId;
	/**
	 * isValid and onlyId stay false when the element id is null.
	 */
	private boolean isValid;
	private boolean onlyId;
	/**
	 * Null until parseParameters runs. Once it is set, the id-only fast paths are skipped and all
	 * reads go through the map.
	 */
	private LinkedHashMap<String, String> parameters;
	/**
	 * Fallback project used when no project parameter is present.
	 */
	private @NotNull String documentProjectId;
	
	private WorkItemReference workItemReference;
	
	public DocumentWorkItemElementIdHandler(@Nullable String elementId, @NotNull String documentProjectId) {
		this.elementId = elementId;
		this.documentProjectId = documentProjectId;
		if (elementId != null) {
			isValid = isValid(elementId);
			// Example: prefix + "id=A1" gives onlyId true. prefix + "id=A1|level=2" has a '|'
			// after the id, so it is false. A bare prefix + "id=" is also false, because nothing
			// follows.
			onlyId = isValid && elementId.startsWith(PREFIX_WITH_ONLY_ID) && elementId.length() > PREFIX_WITH_ONLY_ID_LENGTH
					&& elementId.indexOf('|', PREFIX_WITH_ONLY_ID_LENGTH) < 0;
		}
	}
	
	public static boolean isValid(@Nullable String elementId) {
		return elementId != null && elementId.startsWith(PREFIX);
	}
	
	public @NotNull static DocumentWorkItemElementIdHandler create(@NotNull String documentProjectId) {
		// Starts from the bare prefix, so the handler is valid and its parsed map starts empty.
		return new DocumentWorkItemElementIdHandler(PREFIX, documentProjectId);
	}

	public boolean isValidWorkItemOrHeading() {
		return isValid;
	}
	
	/**
	 * @return workItemId
	 */
	public @NotNull String getId() {
		// Fast path: everything after "id=" is the work-item id.
		if (onlyId && parameters == null) {
			return elementId.substring(PREFIX_WITH_ONLY_ID_LENGTH);
		}
		return parseParameters().get(ID);
	}
	
	/**
	 * @return part id
	 */
	public @NotNull String getPartId() {
		// Example: project P and id 7 give "P/7", or "P/new/7" when new=1.
		if (isNew()) {
			return getProjectId() + "/" + NEW + "/" + getId();
		} else {
			return getProjectId() + "/" + getId();
		}
	}
	
	public @NotNull DocumentWorkItemElementIdHandler setId(@NotNull String value) {
		invalidateWorkItemReference();
		// Forces parsing, so from here on every getter reads the map.
		parseParameters().put(ID, value);
		return this;
	}
	
	private void checkValid() {
		if (!isValid) {
			throw new IllegalStateException("This is not Work Item Or Heading element id.");
		}
	}
	
	private @NotNull LinkedHashMap<String, String> parseParameters() {
		if (parameters != null) {
			return parameters;
		}
		checkValid();
		parameters = new LinkedHashMap<String, String>();
		// Splits the text after the prefix on '|'. A pair is kept only when both key and value are
		// non-empty, so "level=" and "=x" are skipped. A repeated key keeps its last value but
		// stays at its first position.
		for (String parameter : JSSharedUtil.splitStringSimple(elementId.substring(PREFIX.length()), "|")) {
			int idx = parameter.indexOf('=');
			if (idx > 0 && idx + 1 < parameter.length()) {
				String key = parameter.substring(0, idx);
				String value = parameter.substring(idx + 1);
				parameters.put(key, value);
			}
		}
		return parameters;
	}
	
	/**
	 * Merge parameters from client element Id to this object (server).
	 * ! Must checked isValid of source and target before this method.
	 * @param original original server element Id
	 * @param client new client element Id
	 */
	public void mergeFrom(@NotNull DocumentWorkItemElementIdHandler original, DocumentWorkItemElementIdHandler client) {
		// Level and revision always come from client. Layout is taken only when client and
		// original differ, so a layout already set on this object survives when the client left it
		// unchanged.
		setLevel(client.getLevel());
		setRevision(client.getRevision());
		if (client.getLayout() != original.getLayout()) {
			setLayout(client.getLayout());
		}
	}
	
	@Override
	public @NotNull String toString() {
		checkValid();
		if (parameters == null) {
			return elementId;
		}
		// Only the listed names are written back, so any other key read from the id is dropped.
		StringBuilder str = new StringBuilder();
		str.append(PREFIX);
		str.append(ID).append('=').append(parameters.get(ID));
		appendOptionalParameter(str, LAYOUT);
		appendOptionalParameter(str, LEVEL);
		appendOptionalParameter(str, IS_EXTERNAL);
		appendOptionalParameter(str, PROJECT);
		appendOptionalParameter(str, NEW);
		appendOptionalParameter(str, NEW_LAYOUT);
		appendOptionalParameter(str, COPY);
		appendOptionalParameter(str, LAYOUT_WORKITEM_TYPE);
		appendOptionalParameter(str, LAYOUT_CONTENT_TYPE);
		appendOptionalParameter(str, DOCUMENT_REVISION);
		appendOptionalParameter(str, REVISION);
		return str.toString();
	}

	private void appendOptionalParameter(@NotNull StringBuilder str, @NotNull String name) {
		String value = parameters.get(name);
		// Blank values are left out of the rebuilt id.
		if (!StringUtils.isEmptyTrimmed(value)) {
			str.append('|').append(name).append('=').append(value);
		}
	}

	public @NotNull String getProjectId() {
		// With no parsed map, an id-only handler always belongs to the document's project.
		if (onlyId && parameters == null) {
			return documentProjectId;
		}
		String value = parseParameters().get(PROJECT);
		return value != null ? value : documentProjectId;
	}
	
	public @Nullable String getProjectIdFromParameters() {
		if (onlyId && parameters == null) {
			return null;
		}
		String value = parseParameters().get(PROJECT);
		return value;
	}

	public @NotNull DocumentWorkItemElementIdHandler setProjectId(@Nullable String value) {
		invalidateWorkItemReference();
		// An empty value, or the document's own project, removes the parameter, so getProjectId
		// falls back to documentProjectId.
		if (StringUtils.isEmptyTrimmed(value) || documentProjectId.equals(value)) {
			parseParameters().remove(PROJECT);
		} else {
			parseParameters().put(PROJECT, value);
		}
		return this;
	}
	
	public @NotNull WorkItemReference getWorkItemReference() {
		if (workItemReference == null) {
			// Built once from project, id and revision, then reused until a setter clears it.
			workItemReference = new WorkItemReference(this.getProjectId(), this.getId(), this.getRevision(), null);
		}
		return workItemReference;
	}
	
	private void invalidateWorkItemReference() {
		workItemReference = null;
	}

	public @NotNull JSObjectId getObjectId() {
		return JSObjectId.fromIds(getProjectId(), getId());
	}
	
	public int getLayout() {
		if (onlyId && parameters == null) {
			return 0;
		}
		return fastParseNumber(parseParameters().get(LAYOUT));
	}

	private int fastParseNumber(@Nullable String number) {
		// A missing, empty or non-numeric value reads as 0. For example, "abc" gives 0.
		if (StringUtils.isEmpty(number)) {
			return 0;
		}
		try {
			return Integer.parseInt(number);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public @NotNull DocumentWorkItemElementIdHandler setLayout(int value) {
		// Zero or a negative value removes the parameter, which matches the 0 that getLayout
		// returns when it is absent.
		if (value <= 0) {
			parseParameters().remove(LAYOUT);
		} else {
			parseParameters().put(LAYOUT, Integer.toString(value));
		}
		return this;
	}
	
	public @Nullable String getLayoutWorkItemType() {
		// There is no id-only fast path here, so the first call parses the id.
		return parseParameters().get(LAYOUT_WORKITEM_TYPE);
	}

	public @NotNull DocumentWorkItemElementIdHandler setLayoutWorkItemType(@Nullable String workItemTypeId) {
		if (StringUtils.isEmptyTrimmed(workItemTypeId)) {
			parseParameters().remove(LAYOUT_WORKITEM_TYPE);
		} else {
			parseParameters().put(LAYOUT_WORKITEM_TYPE, workItemTypeId);
		}
		return this;
	}
	
	public @Nullable String getLayoutContentType() {
		return parseParameters().get(LAYOUT_CONTENT_TYPE);
	}

	public @NotNull DocumentWorkItemElementIdHandler setLayoutContentType(@Nullable String layoutContentTypeId) {
		if (StringUtils.isEmpty(layoutContentTypeId)) {
			parseParameters().remove(LAYOUT_CONTENT_TYPE);
		} else {
			parseParameters().put(LAYOUT_CONTENT_TYPE, layoutContentTypeId);
		}
		return this;
	}
	
	public @Nullable String getDocumentRevision() {
		return parseParameters().get(DOCUMENT_REVISION);
	}

	public @NotNull DocumentWorkItemElementIdHandler setDocumentRevision(@Nullable String value) {
		if (StringUtils.isEmptyTrimmed(value)) {
			parseParameters().remove(DOCUMENT_REVISION);
		} else {
			parseParameters().put(DOCUMENT_REVISION, value);
		}
		return this;
	}
	
	public @Nullable String getRevision() {
		if (onlyId && parameters == null) {
			return null;
		}
		return parseParameters().get(REVISION);
	}

	public @NotNull DocumentWorkItemElementIdHandler setRevision(@Nullable String value) {
		invalidateWorkItemReference();
		if (StringUtils.isEmptyTrimmed(value)) {
			parseParameters().remove(REVISION);
		} else {
			parseParameters().put(REVISION, value);
		}
		return this;
	}
	
	public boolean isNew() {
		if (onlyId && parameters == null) {
			return false;
		}
		// Only the exact string "1" counts as new.
		return "1".equals(parseParameters().get(NEW));
	}

	public @NotNull DocumentWorkItemElementIdHandler setNew(boolean value) {
		if (value) {
			parseParameters().put(NEW, "1");
		} else {
			parseParameters().remove(NEW);
		}
		return this;
	}
	
	public boolean isCopy() {
		return "1".equals(parseParameters().get(COPY));
	}

	public @NotNull DocumentWorkItemElementIdHandler setCopy(boolean value) {
		if (value) {
			parseParameters().put(COPY, "1");
		} else {
			parseParameters().remove(COPY);
		}
		return this;
	}
	
	public void cleanClipboardParameters() {
		// Removes only copy, the two layout types and the document revision. Id, level, layout,
		// project, new, external and revision stay.
		parseParameters().remove(COPY);
		parseParameters().remove(LAYOUT_WORKITEM_TYPE);
		parseParameters().remove(LAYOUT_CONTENT_TYPE);
		parseParameters().remove(DOCUMENT_REVISION);
	}

	public boolean isExternal() {
		if (onlyId && parameters == null) {
			return false;
		}
		// "true" in any letter case counts as external.
		return "true".equalsIgnoreCase(parseParameters().get(IS_EXTERNAL));
	}

	public @NotNull DocumentWorkItemElementIdHandler setExternal(boolean value) {
		if (value) {
			parseParameters().put(IS_EXTERNAL, "true");
		} else {
			// Turning external off also clears project and revision, so the id falls back to the
			// document's project.
			parseParameters().remove(IS_EXTERNAL);
			this.setProjectId(null);
			this.setRevision(null);
		}
		return this;
	}
	
	public int getLevel() {
		if (onlyId && parameters == null) {
			return 0;
		}
		return fastParseNumber(parseParameters().get(LEVEL));
	}

	public @NotNull DocumentWorkItemElementIdHandler setLevel(int value) {
		if (value <= 0) {
			parseParameters().remove(LEVEL);
		} else {
			parseParameters().put(LEVEL, Integer.toString(value));
		}
		return this;
	}
}
