/*
 * Holds the state of one linking session: a source work item, an ordered list of links to target
 * work items (each with a role and a direction flag), a status, a default role and some
 * source-document context. Link and WorkItemData are small value types that each write themselves
 * as ';'-separated fields, in a plain form and a Base64 form, and parse those forms back. The
 * model nests them into a newline-separated block string whose link block joins Links with tabs,
 * and fromserialized64String reads that string back by position. newIdsCreated remaps ids into a
 * copy made by getClone, so the original model's link list is left as it was.
 */
package com.cydevia.alm.shared.tracker.linking;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.util.CookieUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.JSRevisionObjectId;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LinkingModel implements IsSerializable {
	/**
	 * Nothing here enforces transitions: setStatus accepts any value, and a new model starts at
	 * LINKING. The serialized form stores the enum name, which Status.valueOf reads back.
	 */
	public enum Status implements IsSerializable {
		LINKING, DONE, SAVING, SAVED
	}

	
	/**
	 * One link from the source to a target work item, with a role and a direction flag. Only the
	 * constructors set the fields, and setRole returns a new Link, so cloned models can share Link
	 * instances.
	 */
	public static class Link implements IsSerializable {
		
		/**
		 * Both string forms put this after every field, including the last one, so a split with
		 * limit -1 yields one extra empty element at the end.
		 */
		public static final char SEPARATOR = ';';

		private WorkItemData targetWorkItem;
		private JSLinkRoleOpt role;
		private boolean backlink;

		/**
		 * GWT RPC needs a no-argument constructor for IsSerializable types; other code uses the
		 * public constructors.
		 */
		@SuppressWarnings("unused")
		private Link() {
		}

		/**
		 * Builds the target's WorkItemData from its parts, so the title goes through the
		 * shortening in that constructor.
		 */
		public Link(JSRevisionObjectId targetWorkItemId,
				String targetWorkItemTitle, JSEnumOption targetWorkItemType,
				boolean isReadOnly, JSLinkRoleOpt role, boolean backlink) {
			this(new WorkItemData(targetWorkItemId, targetWorkItemTitle,
					targetWorkItemType, isReadOnly), role, backlink);

		}

		public Link(WorkItemData targetWorkItem, JSLinkRoleOpt role,
				boolean backlink) {
			this.targetWorkItem = targetWorkItem;
			this.role = role;
			this.backlink = backlink;
		}

		public WorkItemData getTargetWorkItem() {
			return targetWorkItem;
		}

		public JSRevisionObjectId getId() {
			return targetWorkItem.getId();
		}

		public JSEnumOption getType() {
			return targetWorkItem.getType();
		}

		public JSLinkRoleOpt getRole() {
			return role;
		}
		
		/**
		 * Requires a non-null role, as does the label getter below.
		 */
		public String getOppositeRoleName() {
			return role.getOpositeName();
		}

		public String setOppositeRoleLabel() {
			return role.getOpositeLabel();
		}

		public boolean isReadOnly() {
			return targetWorkItem.isReadOnly();
		}

		public boolean isBacklink() {
			return backlink;
		}
		
		/**
		 * Unlike equals, this compares role ids rather than role objects, and compares targets
		 * with the null-safe equal. Two links whose roles are different instances with the same id
		 * therefore count as duplicates. Both links need a non-null role here.
		 */
		public boolean duplicates(Link link) {
			if (equal(targetWorkItem, link.targetWorkItem)
					&& equal(role.getId(), link.role.getId())
					&& backlink == link.backlink) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Null-safe equality: two nulls are equal, and null never equals a non-null value.
		 */
		private static boolean equal(Object a, Object b) {
			return a != null ? a.equals(b) : b == null;
		}
		
		/**
		 * Plain form, used by the model's human-readable dump. It has ten fields: id, title, type
		 * id, type label, type icon URL, read-only, role id, role label, role opposite name and
		 * backlink, each followed by SEPARATOR. Null parts become empty fields, and read-only is
		 * appended as raw true/false.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(serialize(targetWorkItem.getId().toString()));
			sb.append(SEPARATOR);
			sb.append(serialize(targetWorkItem.getTitle()));
			sb.append(SEPARATOR);
			JSEnumOption type = targetWorkItem.getType();
			sb.append(serialize(type != null ? type.getId() : null));
			sb.append(SEPARATOR);
			sb.append(serialize(type != null ? type.getLabel() : null));
			sb.append(SEPARATOR);
			sb.append(serialize(type != null ? type.getIconUrl() : null));
			sb.append(SEPARATOR);
			sb.append(targetWorkItem.isReadOnly());
			sb.append(SEPARATOR);
			sb.append(serialize(role != null ? role.getId() : null));
			sb.append(SEPARATOR);
			sb.append(serialize(role != null ? role.getLabel() : null));
			sb.append(SEPARATOR);
			sb.append(serialize(role != null ? role.getOpositeName() : null));
			sb.append(SEPARATOR);
			sb.append(serialize(String.valueOf(backlink)));
			sb.append(SEPARATOR);
			return sb.toString();
		}

		/**
		 * Writes the same ten fields as toString, but every field, including both flags, goes
		 * through serialize64. A null stays an empty field and any other value is encoded by
		 * CookieUtils.encodeBase64. The model's serialized string embeds this form.
		 */
		public String toSerialized64String() {
			StringBuilder sb = new StringBuilder();
			sb.append(serialize64(targetWorkItem.getId().toString()));
			sb.append(SEPARATOR);
			sb.append(serialize64(targetWorkItem.getTitle()));
			sb.append(SEPARATOR);
			JSEnumOption type = targetWorkItem.getType();
			sb.append(serialize64(type != null ? type.getId() : null));
			sb.append(SEPARATOR);
			sb.append(serialize64(type != null ? type.getLabel() : null));
			sb.append(SEPARATOR);
			sb.append(serialize64(type != null ? type.getIconUrl() : null));
			sb.append(SEPARATOR);
			sb.append(serialize64(String.valueOf(targetWorkItem.isReadOnly())));
			sb.append(SEPARATOR);
			sb.append(serialize64(role != null ? role.getId() : null));
			sb.append(SEPARATOR);
			sb.append(serialize64(role != null ? role.getLabel() : null));
			sb.append(SEPARATOR);
			sb.append(serialize64(role != null ? role.getOpositeName() : null));
			sb.append(SEPARATOR);
			sb.append(serialize64(String.valueOf(backlink)));
			sb.append(SEPARATOR);
			return sb.toString();
		}


		/**
		 * Parses the plain form by position. Example:
		 * "id;Title;;;;false;parent;Parent;child;true;" splits into eleven parts. Part 2 is empty,
		 * so the type stays null and parts 3 and 4 are ignored. Part 6 is non-blank, so a role is
		 * built from parts 6 and 7, with its opposite name set from part 8. Blank fields come back
		 * as null, and a missing flag reads as false.
		 */
		public static Link fromString(String s) {
			if (JSSharedUtil.isEmptyStringTrimmed(s)) {
				return null;
			}
			// Limit -1 keeps empty fields, so positions stay fixed when the type or role parts are
			// empty.
			String[] args = s.split(String.valueOf(SEPARATOR), -1);
			JSRevisionObjectId id = JSRevisionObjectId.fromString(deserialize(args[0]));
			String title = deserialize(args[1]);
			JSEnumOption type = null;
			if (!JSSharedUtil.isEmptyStringTrimmed(args[2])) {
				type = new JSEnumOption(deserialize(args[2]), deserialize(args[3]), deserialize(args[4]));
			}
			boolean isReadOnly = Boolean.valueOf(deserialize(args[5]));
			JSLinkRoleOpt role = null;
			if (!JSSharedUtil.isEmptyStringTrimmed(args[6])) {
				// The opposite name is not passed to the constructor; it is set afterward from
				// field 8.
				role = new JSLinkRoleOpt(deserialize(args[6]), deserialize(args[7]), null);
				role.setOppositeName(deserialize(args[8]));
			}
			boolean isBacklink = Boolean.valueOf(deserialize(args[9]));
			return new Link(id, title, type, isReadOnly, role, isBacklink);
		}

		/**
		 * Mirror of fromString for the Base64 form. The blank checks on fields 2 and 6 test the
		 * encoded text, which serialize64 leaves empty only for a null value.
		 */
		public static Link fromSerialized64String(String s) {
			if (JSSharedUtil.isEmptyStringTrimmed(s)) {
				return null;
			}
			String[] args = s.split(String.valueOf(SEPARATOR), -1);
			JSRevisionObjectId id = JSRevisionObjectId.fromString(deserialize64(args[0]));
			String title = deserialize64(args[1]);
			JSEnumOption type = null;
			if (!JSSharedUtil.isEmptyStringTrimmed(args[2])) {
				type = new JSEnumOption(deserialize64(args[2]), deserialize64(args[3]), deserialize64(args[4]));
			}
			boolean isReadOnly = Boolean.valueOf(deserialize64(args[5]));
			JSLinkRoleOpt role = null;
			if (!JSSharedUtil.isEmptyStringTrimmed(args[6])) {
				role = new JSLinkRoleOpt(deserialize64(args[6]), deserialize64(args[7]), null);
				role.setOppositeName(deserialize64(args[8]));
			}
			boolean isBacklink = Boolean.valueOf(deserialize64(args[9]));
			return new Link(id, title, type, isReadOnly, role, isBacklink);
		}

	    /**
	     * Compares roles with the role's own equals. Both null counts as equal; a null role on
	     * this side against a non-null one does not.
	     */
	    public boolean roleEquals(Link link){
	    	if (link == null){
	    		return false;	    	
	    	} else if (role == null && link.getRole() == null){
	    		return true;
	    	} else if (role == null) {
	    		return false;
	    	} else {
	    		if (role.equals(link.getRole())){
	    			return true;
	    		} else {
	    			return false;
	    		}
	    	}
	    }
	    
	    /**
	     * Compares only the direction flag; a null link never matches.
	     */
	    public boolean backlinkEquals(Link link){
	    	if (link == null){
	    		return false;	    	
	    	} else {
	    		if (backlink == link.isBacklink()){
	    			return true;
	    		} else {
	    			return false;
	    		}
	    	}
	    }
	    
		/**
		 * Equal when the targets match by WorkItemData.equals (type and id), the roles match and
		 * the direction matches. Title and read-only are not compared. removeLink relies on this
		 * to find the entry to remove.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Link)){
				return false;
			}
			
			Link link = (Link) obj;
			
			if (targetWorkItem.equals(link.targetWorkItem) &&
				roleEquals(link) &&
				backlinkEquals(link)
			){
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Despite the name, returns a new Link to the same target with the given role and
		 * direction; this Link is unchanged.
		 */
		public Link setRole(JSLinkRoleOpt role, boolean isBacklink) {
			return new Link(this.targetWorkItem, role , isBacklink);
		}
	}

	/**
	 * A source or target work item: id, title, type and read-only flag. Its string forms are the
	 * first six fields of a Link's, in the same order.
	 */
	public static class WorkItemData implements IsSerializable {
		
		private static final char SEPARATOR = ';';

		private JSRevisionObjectId id;
		private String title;
		private JSEnumOption type;
		private boolean readOnly;

		@SuppressWarnings("unused")
		private WorkItemData() {
		}

		public WorkItemData(JSRevisionObjectId id, String title,
				JSEnumOption type, boolean isReadOnly) {
			this.id = id;
			// The stored title is the result of StringUtils.getShortened with a limit of 50, not
			// necessarily the text passed in.
			this.title = StringUtils.getShortened(title, 50);
			this.type = type;
			this.readOnly = isReadOnly;
		}

		public JSRevisionObjectId getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public JSEnumOption getType() {
			return type;
		}

		public boolean isReadOnly() {
			return readOnly;
		}

		/**
		 * Looks up this item's object id in the created-ids map. On a hit it returns a copy with
		 * the new object id and the old revision. Otherwise it returns null, which the model takes
		 * as "keep the old item".
		 */
		public WorkItemData newIdsCreated(Map<JSObjectId, JSObjectId> createdIds) {
			JSObjectId created = createdIds.get(id.getJSObjectId());
			return created != null ? new WorkItemData(new JSRevisionObjectId(
					created, id.getRevision()), title, type, readOnly) : null;
		}
		
		/**
		 * Plain form: six fields (id, title, type id, type label, type icon URL, read-only), each
		 * followed by SEPARATOR.
		 */
		@Override
		public String toString() {
			StringBuilder  sb = new StringBuilder();
			sb.append(serialize(id.toString()));
			sb.append(SEPARATOR);
			sb.append(serialize(title));
			sb.append(SEPARATOR);
			sb.append(serialize(type != null ? type.getId() : null));
			sb.append(SEPARATOR);
			sb.append(serialize(type != null ? type.getLabel() : null));
			sb.append(SEPARATOR);
			sb.append(serialize(type != null ? type.getIconUrl() : null));
			sb.append(SEPARATOR);
			sb.append(readOnly);
			sb.append(SEPARATOR);
			return sb.toString();
		}

		/**
		 * Base64 form of the same six fields; the model writes it as block 3 of its serialized
		 * string.
		 */
		public String toSerialized64String() {
			StringBuilder  sb = new StringBuilder();
			sb.append(serialize64(id.toString()));
			sb.append(SEPARATOR);
			sb.append(serialize64(title));
			sb.append(SEPARATOR);
			sb.append(serialize64(type != null ? type.getId() : null));
			sb.append(SEPARATOR);
			sb.append(serialize64(type != null ? type.getLabel() : null));
			sb.append(SEPARATOR);
			sb.append(serialize64(type != null ? type.getIconUrl() : null));
			sb.append(SEPARATOR);
			sb.append(serialize64(String.valueOf(readOnly)));
			sb.append(SEPARATOR);
			return sb.toString();
		}


		/**
		 * Parses the plain form by position and ignores anything after index 5. A Link's plain
		 * string therefore also parses here and yields its target.
		 */
		public static WorkItemData fromString(String s) {

			if (JSSharedUtil.isEmptyStringTrimmed(s)) {
				return null;
			}
			String[] args = s.split(String.valueOf(SEPARATOR), -1);
			JSRevisionObjectId id = JSRevisionObjectId.fromString(deserialize(args[0]));
			String title = deserialize(args[1]);
			JSEnumOption type = null;
			if (!JSSharedUtil.isEmptyStringTrimmed(args[2])) {
				type = new JSEnumOption(deserialize(args[2]), deserialize(args[3]), deserialize(args[4]));
			}
			boolean isReadOnly = Boolean.valueOf(deserialize(args[5]));

			return new WorkItemData(id, title, type, isReadOnly);
		}

		public static WorkItemData fromSerialized64String(String s) {

			if (JSSharedUtil.isEmptyStringTrimmed(s)) {
				return null;
			}
			String[] args = s.split(String.valueOf(SEPARATOR), -1);
			JSRevisionObjectId id = JSRevisionObjectId.fromString(deserialize64(args[0]));
			String title = deserialize64(args[1]);
			JSEnumOption type = null;
			if (!JSSharedUtil.isEmptyStringTrimmed(args[2])) {
				type = new JSEnumOption(deserialize64(args[2]), deserialize64(args[3]), deserialize64(args[4]));
			}
			boolean isReadOnly = Boolean.valueOf(deserialize64(args[5]));
			return new WorkItemData(id, title, type, isReadOnly);
		}

	    /**
	     * False when the other item is null or this id is null; otherwise delegates to
	     * JSRevisionObjectId.equals.
	     */
	    public boolean idEquals(WorkItemData linkSource){
	    	if (linkSource == null || id == null){
	    		return false;	    	
	    	} else {
	    		if (id.equals(linkSource.getId())){
	    			return true;
	    		} else {
	    			return false;
	    		}
	    	}
	    }
	    
		/**
		 * Same pattern for the type: a null type on this side always gives false.
		 */
		public boolean typeEquals(WorkItemData linkSource){
	    	if (linkSource == null || type == null){
	    		return false;	    	
	    	} else {
	    		if (type.equals(linkSource.getType())){
	    			return true;
	    		} else {
	    			return false;
	    		}
	    	}
	    }

		/**
		 * Equal only when both type and id match; title and read-only are ignored. Because
		 * typeEquals is false for a null type, an item without a type equals no item, and this
		 * carries over to Link.equals and removeLink.
		 */
		@Override
		public boolean equals(Object obj){
			if (!(obj instanceof WorkItemData)){
				return false;
			}
			
			WorkItemData data = (WorkItemData) obj;
			
			if (typeEquals(data) &&
				idEquals(data)
			){
				return true;
			} else {
				return false;
			}
		}

	}
	
	/**
	 * Counts an object id with no '-' as new, which is how containsNewId uses it. For example,
	 * "123" is new and "X-123" is not. A null id throws NullPointerException.
	 */
	static boolean isNewId(String id) {
		return !id.contains("-");
	}

	/**
	 * Set by the constructor; newIdsCreated replaces it only on the copy it returns.
	 */
	private WorkItemData sourceWorkItem;
	/**
	 * Kept in insertion order; addLink and addLinks add entries without checking for duplicates.
	 */
	private List<Link> links = new ArrayList<LinkingModel.Link>();;
	private Status status = Status.LINKING;
	private boolean fullSave = false;
	
	/**
	 * Separates the top-level blocks of both the serialized string and the dump;
	 * toSerialized64String fixes the block order.
	 */
	private static final char BLOCK_SEPARATOR = '\n';	
	/**
	 * Separates Links inside the link block; each Link string already ends with its own ';'.
	 */
	private static final char LINK_SEPARATOR = '\t';
	private String defaultRoleId;
	private boolean defaultRoleBacklink;
	/**
	 * Null until createSessionId runs, or until a value is copied in by getClone or
	 * deserialization.
	 */
	private String sessionId;
	private String sourceDocumentLabel;
	private String sourceDocumentStructureRoleId;

	private String sourceProjectId;
	
	
	@SuppressWarnings("unused")
	private LinkingModel(){
		
	}
	
	/**
	 * The source item must be non-null: getSourceWorkItemId, isLinked, toString and
	 * toSerialized64String all dereference it.
	 */
	public LinkingModel(@NotNull WorkItemData sourceWorkItemData, boolean fullSave) {
		this.sourceWorkItem = sourceWorkItemData;
		this.fullSave = fullSave;
	}
	
	/**
	 * Uses the current time in milliseconds as decimal text, so two calls in the same millisecond
	 * give the same id.
	 */
	public void createSessionId() {
		sessionId = String.valueOf(System.currentTimeMillis());
	}
	
	public String getSessionId() {
		return sessionId;
	}


	public WorkItemData getSourceWorkItem() {
		return sourceWorkItem;
	}
		
	public JSRevisionObjectId getSourceWorkItemId() {
		return sourceWorkItem.getId();
	}
		
	public String getDefaultLinkRoleId() {
		return defaultRoleId;
	}
	
	public boolean isDefaultRoleBacklink() {
		return defaultRoleBacklink;
	}
	
	/**
	 * Sets the id and direction together. When the id is null, the serialized form leaves both
	 * blocks empty and the flag reads back as false.
	 */
	public void setDefaultLinkRole(String defaultRoleId, boolean isBacklink) {
		this.defaultRoleId = defaultRoleId;
		this.defaultRoleBacklink = isBacklink;
	}

	@NotNull
	public Status getStatus() {
		return status;
	}
	
	public boolean hasStatus(Status status) {
		if (this.status == status) {
			return true;
		}
		return false;
	}
	
	public void setStatus(Status status) {
		this.status = status;
	}

	public String getSourceDocumentLabel() {
		return sourceDocumentLabel;
	}
	
	public void setSourceDocumentLabel(String label) {
		this.sourceDocumentLabel = label;
	}

	public String getSourceDocumentStructureRoleId() {
		return sourceDocumentStructureRoleId;
	}

	public void setSourceDocumentStructureRoleId(String roleId) {
		this.sourceDocumentStructureRoleId = roleId;
	}

	public String getSourceProjectId() {
		return sourceProjectId;
	}

	public void setSourceProjectId(String sourceProjectId) {
		this.sourceProjectId = sourceProjectId;
	}
	

	/**
	 * Callers get the list wrapped in ImmutableStrictList; changes go through addLink, addLinks,
	 * removeLink and removeLinks.
	 */
	public ImmutableStrictList<Link> getLinks() {
		return new ImmutableStrictList<LinkingModel.Link>(links);
	}

	/**
	 * Returns null when the list is empty.
	 */
	public Link getLastLink() {
		return !links.isEmpty() ? links.get(links.size() - 1) : null;		
	}

	public boolean isFullSave() {
		return fullSave;
	}

	public void addLink(Link link) {
		links.add(link);
	}
	
	/**
	 * Appends in the collection's iteration order; a null collection throws NullPointerException.
	 */
	public void addLinks(Collection<Link> links) {
		this.links.addAll(links);
	}

	/**
	 * Removes the first entry equal by Link.equals (target type and id, role, direction), not by
	 * identity.
	 */
	public void removeLink(Link link) {
		links.remove(link);
	}
	
	public void removeLinks() {
		links.clear();
	}
	
	

	/**
	 * True when the id is the source item's own id or any link target's id; role and direction
	 * play no part.
	 */
	public boolean isLinked(JSRevisionObjectId id) {
		if (! (id.equals(getSourceWorkItemId()) || isLinkedAsTarget(id))) {
			return false;
		}
		return true;
	}
	
	private boolean isLinkedAsTarget(JSRevisionObjectId id) {
		for (Link l : getLinks()) {
			if (id.equals(l.getTargetWorkItem().getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An empty map returns this same model. Otherwise the work happens on getClone's copy, whose
	 * link list is its own, so set replaces entries there without touching this model. Items whose
	 * id is not in the map stay as they are. Example: with map {A→B} and links to A and C, the
	 * result links to B (old revision kept) and to C.
	 */
	public LinkingModel newIdsCreated(Map<JSObjectId, JSObjectId> createdIds) {
		if (createdIds.isEmpty()) {
			return this;
		}

		LinkingModel result = getClone();
		WorkItemData newSourceWorkItem = sourceWorkItem.newIdsCreated(createdIds);
		if (newSourceWorkItem != null) {
			result.sourceWorkItem = newSourceWorkItem;
		}

		for (int i = 0; i < result.links.size(); i++) {
			Link link = result.links.get(i);
			if (link.targetWorkItem != null) {
				WorkItemData newData = link.targetWorkItem.newIdsCreated(createdIds);
				if (newData != null) {
					result.links.set(i, new Link(newData, link.role, link.backlink));
				}
			}
		}

		return result;
	}

	/**
	 * Scans only link targets, not the source item, for ids that isNewId counts as new.
	 */
	public boolean containsNewId() {
		for (Link link : links) {
			if (link.targetWorkItem != null && isNewId(link.targetWorkItem.id.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns null into an empty field. deserialize reverses this, but it also turns any blank
	 * value, such as "  ", into null.
	 */
	private static String serialize(String s) {
		return s != null ? s : "";
	}

	private static String deserialize(String s) {
		return !JSSharedUtil.isEmptyStringTrimmed(s) ? s : null;
	}

	/**
	 * A null becomes an empty field and is never encoded, so an empty field always reads back as
	 * null.
	 */
	@NotNull
	private static String serialize64(@Nullable String s) {
		return s != null ? StringUtils.getNotNull(CookieUtils.encodeBase64(s)) : "";
	}

	/**
	 * Blank text reads back as null without any decoding.
	 */
	@Nullable
	private static String deserialize64(@Nullable String s) {
		return !JSSharedUtil.isEmptyStringTrimmed(s) ? CookieUtils.decodeBase64(s) : null;
	}
	

	/**
	 * Shallow copy: the link list is new, so adding or removing links on the copy leaves this
	 * model alone, but the Links and the source WorkItemData are shared.
	 */
	public LinkingModel getClone() {
		LinkingModel clonedModel = new LinkingModel(sourceWorkItem, fullSave);
		clonedModel.sessionId = sessionId;
		clonedModel.status = status;
		clonedModel.links = new ArrayList<LinkingModel.Link>(links);
		clonedModel.defaultRoleId = defaultRoleId;
		clonedModel.defaultRoleBacklink = defaultRoleBacklink;
		clonedModel.setSourceDocumentLabel(sourceDocumentLabel);
		clonedModel.sourceDocumentStructureRoleId = sourceDocumentStructureRoleId;
		clonedModel.sourceProjectId = sourceProjectId;
		
		return clonedModel;
	}
	

	/**
	 * Covers the same nine fields that equals compares; fullSave is in neither.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((sessionId == null) ? 0 : sessionId.hashCode());
		result = prime * result + ((sourceWorkItem == null) ? 0 : sourceWorkItem.hashCode());
		result = prime * result + ((links == null) ? 0 : links.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + ((defaultRoleId == null) ? 0 : defaultRoleId.hashCode());
		result = prime * result + ((defaultRoleBacklink) ? 0 : 1);
		result = prime * result + ((sourceDocumentLabel == null) ? 0 : sourceDocumentLabel.hashCode());
		result = prime * result + ((sourceDocumentStructureRoleId == null) ? 0 : sourceDocumentStructureRoleId.hashCode());
		result = prime * result + ((sourceProjectId == null) ? 0 : sourceProjectId.hashCode());
		return result;
	}

	/**
	 * Compares field by field with JSSharedUtil.areEqual; fullSave is not compared.
	 */
	@Override
	public boolean equals(Object obj) {

		if (!(obj instanceof LinkingModel)) {
			return false;
		}

		
		LinkingModel other = (LinkingModel) obj;
		if (JSSharedUtil.areEqual(sessionId, other.sessionId) &&
			JSSharedUtil.areEqual(sourceWorkItem, other.sourceWorkItem) &&
			JSSharedUtil.areEqual(links, other.links) &&
			JSSharedUtil.areEqual(status, other.status) &&
			JSSharedUtil.areEqual(defaultRoleId, other.defaultRoleId) &&
			this.defaultRoleBacklink == other.defaultRoleBacklink &&
			JSSharedUtil.areEqual(sourceDocumentLabel, other.sourceDocumentLabel) &&
			JSSharedUtil.areEqual(sourceDocumentStructureRoleId, other.sourceDocumentStructureRoleId) &&
			JSSharedUtil.areEqual(sourceProjectId, other.sourceProjectId)
		){
			return true;
		} else {
			return false;
		}
	}
	
	// serialize / deserialize
	
	public static LinkingModel fromserialized64String(String s) {
		// Blank input returns null. Blocks are read at the positions toSerialized64String writes
		// them: 1 document label, 2 project id, 3 source work item, 4 and 5 default role, 6 links,
		// 7 status, 8 full-save flag, 9 session id, 10 structure role id. A string with fewer than
		// eleven blocks throws ArrayIndexOutOfBoundsException.
		if (JSSharedUtil.isEmptyStringTrimmed(s)) {
			return null;
		}

		// Limit -1 keeps empty blocks, such as the default-role blocks written when no default
		// role is set, so later positions do not shift.
		String[] args = s.split(String.valueOf(BLOCK_SEPARATOR), -1);
		
		String sourceDocumentLabel    = deserialize64(args[1]);
		String sourceProjectId        = deserialize64(args[2]);
		WorkItemData wiData           = WorkItemData.fromSerialized64String(args[3]);
		String defaultLinkRoleId      = deserialize64(args[4]);
		boolean defaultLinkRoleBacklink = Boolean.valueOf(deserialize64(args[5]));
		List<Link> linkList           = deserializeLinkList(args[6]);
		// Status.valueOf needs the enum name exactly as it was written; an empty block reads as
		// null and makes valueOf throw.
		Status status                 = Status.valueOf(deserialize64(args[7]));
		boolean fullSave              = Boolean.valueOf(deserialize64(args[8]));
		String sessionId              = deserialize64(args[9]);
		String sourceDocumentStructureRoleId    = deserialize64(args[10]);
		
		// The constructor runs first because the remaining fields are set on the new instance;
		// addLinks appends to its empty list.
		LinkingModel linkingModel = new LinkingModel(wiData, fullSave);
		linkingModel.setSourceDocumentLabel(sourceDocumentLabel);
		linkingModel.setSourceProjectId(sourceProjectId);
		linkingModel.sessionId = sessionId;
		linkingModel.addLinks(linkList);
		linkingModel.setStatus(status);
		linkingModel.setDefaultLinkRole(defaultLinkRoleId, defaultLinkRoleBacklink);
		linkingModel.setSourceDocumentStructureRoleId(sourceDocumentStructureRoleId);
		return linkingModel;
	}

	
	/**
	 * The timestamp is taken at each call, so two dumps of an unchanged model differ.
	 */
	@Override
	public String toString() {
		// a partial, human-readable dump of the model.
		
		StringBuilder sb = new StringBuilder();
		sb.append("Timestamp: ");
		sb.append(serialize(new Date(System.currentTimeMillis()).toString()));
		sb.append(BLOCK_SEPARATOR);
		sb.append("Source Document: ");
		sb.append(sourceDocumentLabel);
		sb.append(BLOCK_SEPARATOR);
		sb.append("Source Project ID: ");
		sb.append(sourceProjectId);
		sb.append(BLOCK_SEPARATOR);
		sb.append("Source Document structure role: ");
		sb.append(sourceDocumentStructureRoleId);
		sb.append(BLOCK_SEPARATOR);
		sb.append("Source Work Item: ");
		sb.append(sourceWorkItem.toString());
		sb.append(BLOCK_SEPARATOR);
		// When no default role id is set, both default-role lines are left out, but their
		// BLOCK_SEPARATORs are still written.
		if (defaultRoleId != null) {
			sb.append("Default role ID: ");
			sb.append(serialize(defaultRoleId));
		}
		sb.append(BLOCK_SEPARATOR);
		if (defaultRoleId != null) {
			sb.append("Is backlink: ");
			sb.append(serialize(String.valueOf(defaultRoleBacklink)));
		}
		sb.append(BLOCK_SEPARATOR);
		sb.append("Link list: ");
		sb.append(serializeLinkList(links));
		sb.append(BLOCK_SEPARATOR);
		sb.append("Status: ");
		sb.append(serialize(status.toString()));
		sb.append(BLOCK_SEPARATOR);
		sb.append("Perform full save: ");
		sb.append(serialize(String.valueOf(fullSave)));
		sb.append(BLOCK_SEPARATOR);
		sb.append("Browser session ID: ");
		sb.append(serialize(sessionId));
		return sb.toString();
	}
	
	/**
	 * Block 0 is the current time, so two calls on an unchanged model give different strings.
	 */
	public String toSerialized64String() {
		// blocks are read back by position; the first block (timestamp) is not read back.

		StringBuilder sb = new StringBuilder();
		sb.append(serialize64(new Date(System.currentTimeMillis()).toString()));
		sb.append(BLOCK_SEPARATOR);
		sb.append(serialize64(sourceDocumentLabel));
		sb.append(BLOCK_SEPARATOR);
		sb.append(serialize64(sourceProjectId));
		sb.append(BLOCK_SEPARATOR);
		sb.append(sourceWorkItem.toSerialized64String());
		sb.append(BLOCK_SEPARATOR);
		// Without a default role id, blocks 4 and 5 stay empty; after deserialization that gives a
		// null id and a false flag.
		if (defaultRoleId != null) {
			sb.append(serialize64(defaultRoleId));
		}
		sb.append(BLOCK_SEPARATOR);
		if (defaultRoleId != null) {
			sb.append(serialize64(String.valueOf(defaultRoleBacklink)));
		}
		sb.append(BLOCK_SEPARATOR);
		// Every Link in block 6 is followed by LINK_SEPARATOR, so a non-empty block ends with a
		// tab.
		sb.append(serialize64LinkList(links));
		sb.append(BLOCK_SEPARATOR);
		sb.append(serialize64(status.toString()));
		sb.append(BLOCK_SEPARATOR);
		sb.append(serialize64(String.valueOf(fullSave)));
		sb.append(BLOCK_SEPARATOR);
		sb.append(serialize64(sessionId));
		sb.append(BLOCK_SEPARATOR);
		sb.append(serialize64(sourceDocumentStructureRoleId));
		return sb.toString();
	}
	
	
	/**
	 * Used only by the dump; every Link, including the last, is followed by a tab.
	 */
	private static String serializeLinkList(List<Link> links) {
		StringBuilder sb =  new StringBuilder();
		for (Link link : links){
			sb.append(link.toString());
			sb.append(LINK_SEPARATOR);
		}
		return sb.toString();
	}

	private static String serialize64LinkList(List<Link> links) {
		StringBuilder sb =  new StringBuilder();
		for (Link link : links){
			sb.append(link.toSerialized64String());
			sb.append(LINK_SEPARATOR);
		}
		return sb.toString();
	}

	
	/**
	 * Splits on tabs without limit -1, so the empty piece after the trailing tab is dropped:
	 * "L1\tL2\t" gives two Links. A blank block gives an empty list. An empty piece between two
	 * tabs would add a null entry, because fromSerialized64String returns null for blank text.
	 */
	private static List<Link> deserializeLinkList(String s) {
		List<Link> links = new ArrayList<LinkingModel.Link>();

		if (!JSSharedUtil.isEmptyStringTrimmed(s)) {

			String[] args = s.split(String.valueOf(LINK_SEPARATOR));
			
			for (String linkString : args) {
				Link link = Link.fromSerialized64String(linkString);
				links.add(link);
			}
			return links;
		} else {
			return links;
		}
	}

}
