/*
 * Holds the client-side model of one work item: most field values live in the key-to-value map
 * inherited from JSWorkflowObject and are read and written under the KEY_ constants, while
 * document, voting, linking and URL data sit in public fields filled alongside the map. Getters
 * such as getId and getProjectId fall back to parsing the object URI when a value is absent, and
 * the label, URL and reference helpers build on those getters. The render methods write HTML
 * through an IHTMLBuilder for plain labels, simple tables, outline trees and a two-row multi-edit
 * layout, and they share the label-decorating, tree-cell and renderField helpers. Shared static
 * state is the showOutlineNumberBeforeTitle flag and the table header markup cached on first use.
 * Static helpers convert between work item URIs, object ids and WorkItemReference values.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.portal.web.shared.layouts.PDIPlaceHolder;
import com.cydevia.alm.projects.web.shared.JSHat;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.HasReference;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.rt.attachments.SingleModelObjectAttachments;
import com.cydevia.alm.shared.tracker.linking.ExtemporaryIdsManager;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.DefaultIconProvider;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSRevisionObjectId;
import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.portal.shared.Styles;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSIconLabelTooltipRenderer;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A work item view object that also exposes itself as a WorkItemReference through getReference;
 * PROTO is the prototype name the URI helpers use to recognise and parse work item URIs.
 */
public class JSWorkItem extends JSWorkflowObject implements HasReference<WorkItemReference> {

    private static final long serialVersionUID = 1L;

    /**
     * Passed to the JSUIObject id, project and URI builders below and compared by isWorkItemUri,
     * so it must match the prototype segment of work item URIs.
     */
    public static final String PROTO = "WorkItem";

    /**
     * Keys into the inherited value map; the getters cast whatever they find under them, so a
     * value stored under a key must have the type its getter expects, for example a JSProject
     * under KEY_PROJECT or a String under KEY_TITLE.
     */
    public static final String KEY_PROJECT = "project";
    public static final String KEY_DOCUMENT = "_document";
    public static final String KEY_SPACE = "_space";
    public static final String KEY_TITLE = "title";
    public static final String KEY_ID = "id";
    public static final String KEY_OUTLINE_NUMBER = "outlineNumber";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_RESOLUTION = "resolution";
    public static final String KEY_CATEGORIES = "categories";
    public static final String KEY_TIME_POINT = "timePoint";
    public static final String KEY_APPROVALS = "approvals";
    public static final String KEY_LINKED_REVISIONS = "linkedRevisions";
    public static final String KEY_ASSIGNEES = "assignee";
    public static final String KEY_AUTHOR = "author";
    public static final String KEY_COMMENTS = "comments";
    public static final String KEY_WORK_RECORDS = "workRecords";
    public static final String KEY_ATTACHMENTS = "attachments";
    public static final String KEY_LINKED_WORK_ITEMS = "linkedWorkItems";
    public static final String KEY_EXTERNALLY_LINKED_WORK_ITEMS = "externallyLinkedWorkItems";
    public static final String KEY_LINKED_OSLC_RESOURCES = "linkedOslcResources";
    public static final String KEY_AUTOSUSPECT = "autoSuspect";
    public static final String KEY_HYPERLINKS = "hyperlinks";
    public static final String KEY_PLANNING_CONSTRAINTS = "planningConstraints";
    public static final String KEY_RESOLVED_ON = "resolvedOn";
    public static final String KEY_SEVERITY = "severity";
    public static final String KEY_PRIORITY = "priority";
    public static final String KEY_PREVIOUS_STATUS = "previousStatus";
    public static final String KEY_DUE_DATE = "dueDate";
    public static final String KEY_INITIAL_ESTIMATE = "initialEstimate";
    public static final String KEY_TIME_SPENT = "timeSpent";
    public static final String KEY_REMAINING_ESTIMATE = "remainingEstimate";
    public static final String KEY_CREATED = "created";
    public static final String KEY_UPDATED = "updated";
    public static final String KEY_PLANNED_START = "plannedStart";
    public static final String KEY_PLANNED_END = "plannedEnd";
    public static final String KEY_PLANNED_TO = "plannedTo";
    public static final String KEY_PLANNED_IN = "plannedIn";
    public static final String KEY_VOTES = "votes";
    public static final String KEY_WATCHES = "watches";
    public static final String KEY_MOVETO = "moveto";
    public static final String KEY_FAKE_TESTSTEPS = "_internal_testSteps";
    public static final String KEY_VARIANT_DOCUMENTS = "variantDocuments";

    @NotNull
    public static final String ENUM_ID_STATUS = "status";
    @NotNull
    public static final String ENUM_ID_OSLC_ROLE = "oslc-link-role";

    public static final String NEW_WI_URI_PREFIX = "NEW_WI:";
    public static final String LIVEDOC_WORD = "word";
    public static final String LIVEDOC_EXCEL = "excel";

    /**
     * Builds the path of a tree image from its icon id; the ME_ constants below are computed with
     * it once, at class initialisation.
     */
    private static String multiEditIconUrl(String iconId) {
        return "/cydevia/ria/images/tree/" + iconId + ".gif";
    }

    /**
     * Images for the multi-edit outline tree: the vertical line image is tiled as a cell
     * background by renderWithBackground, while the node and blank images are placed as cell
     * content.
     */
    public static final String ME_VERTICAL_LINE_TREE_ICON_URL = multiEditIconUrl("TI2");
    public static final String ME_BLANK_TREE_ICON_URL = multiEditIconUrl("none");
    public static final String ME_CLEANER_TREE_ICON_URL = multiEditIconUrl("cleaner");
    public static final String ME_EXPANDED_NODE_WITH_SIBLING_TREE_ICON_URL = multiEditIconUrl("T-");
    public static final String ME_EXPANDED_NODE_WITHOUT_SIBLING_TREE_ICON_URL = multiEditIconUrl("L-");
    public static final String ME_FOLDED_NODE_WITH_SIBLING_TREE_ICON_URL = multiEditIconUrl("T");
    public static final String ME_FOLDED_NODE_WITHOUT_SIBLING_TREE_ICON_URL = multiEditIconUrl("L3");
    public static final String ME_FIRST_CHILD_NODE_TREE_ICON_URL = multiEditIconUrl("L2");
    /**
     * A fixed 16px width with no padding keeps every tree cell exactly one image wide, so the
     * connector columns of consecutive rows line up.
     */
    public static final String ME_TREE_ICON_CONTAINER_STYLE = "width: 16px; min-width: 16px; height: 100%; padding: 0;";

    /**
     * Default column ids in display order for generic rendering; it is only handed out as a fresh
     * copy by getFieldIdsForRenderingStatic, so callers cannot change the shared list.
     */
    private static final List<String> renderingIds    = new ArrayList<String>();
    static {
        renderingIds.add(KEY_ID);
        renderingIds.add("type");
        renderingIds.add(KEY_TITLE);
        renderingIds.add("status");
        renderingIds.add(KEY_SEVERITY);
        renderingIds.add(KEY_RESOLUTION);
        renderingIds.add(KEY_PROJECT);
        renderingIds.add(KEY_DOCUMENT);
        renderingIds.add(KEY_SPACE);
    }
    /**
     * Filled by addTestStepsFieldId; getTestStepsFieldIds returns this live list, and being a list
     * it keeps duplicates.
     */
    private List<String> testStepsFieldIds = new ArrayList<String>();
    private String featureSelectionId;

    /**
     * Live document link data carried with the item; copyValuesTo passes these three on to copies.
     */
    public String liveDocURL = null;
    public String liveDocWebDavURL = null;
    public String liveDocType = null;
    // module-related
    public String documentURI = null;
    /**
     * While moduleURI is null, getModuleInMultiEditUrlHash and getNewModuleOpenLink return null;
     * moduleDSPath separately decides frame targets in renderForModule and whether
     * renderDocumentName shows a name.
     */
    public String moduleURI = null;
    public String moduleRoleId = null;
    public String moduleDSPath = null;
    public boolean isOldModule;
    public boolean canModifyModule;
    @Nullable
    public SingleModelObjectAttachments<DocumentReference> moduleAttachemnts;
    public IScope scope = null; //document or tracker(wi?) scope
    //
    public String projectId = null;
    /**
     * Plain id field: getObjectId prefers it, getWorkItemUrlHash and getModuleInMultiEditUrlHash
     * use it as is, while getId reads the value map and the URI instead, so the two can differ.
     */
    public String id = null;
    public boolean hasVoted;
    public boolean canVote;
    public boolean canUnvote;
    public boolean isVotingEnabled;
    public boolean hasWatched;
    public boolean canWatch;
    public boolean canCreate;
    public boolean isExternalLinkingEnabled;
    public String duplicateWIUri = null;
    public String duplicateWIUriImages = null;
    public boolean fromDerivedModule = false;
    //
    public ArrayList<JSCreateLinkWIMenuItem> createLinkingMenuItems;
    public ArrayList<JSCreateLinkWIMenuItem> createLinkedMenuItems;
    public ArrayList<JSCreateLinkWIMenuItem> createSiblingMenuItems;

    /**
     * External linking modules with their titles and work item revisions keyed by DSPathScope; the
     * LinkedHashMaps keep insertion order, and the Head list and map hold a parallel set of
     * modules and revisions.
     */
    public ArrayList<DSPathScope> externalLinkingModules = new ArrayList<DSPathScope>();
    @NotNull
    public Map<DSPathScope, String> externalLinkingModulesTitle = new LinkedHashMap<DSPathScope, String>();
    public Map<DSPathScope, String> externalLinkingModulesWIRevision = new LinkedHashMap<DSPathScope, String>();
    public ArrayList<DSPathScope> externalLinkingModulesHead = new ArrayList<DSPathScope>();
    public Map<DSPathScope, String> externalLinkingModulesWIRevisionHead = new LinkedHashMap<DSPathScope, String>();

    //work flow state stuff
    public boolean typeChangeResetedWF;
    //
    public PDIPlaceHolder pdiPlaceHolder; // not null if the item is created by program data importer
    //
    public String uniqueKey;
    /**
     * Work records dated on or before this date count as closed in isWorkRecordClosedDate; null
     * closes none.
     */
    public JSDateOnly lockWorkRecordsDate;
    //
    public String safeUrl;
    public String updated;
    /**
     * When set, getWIUrl and getWIUrlWithoutRevision use this value in place of getId(); it is
     * separate from the private getLocalId method, which derives its result from getId.
     */
    public String localId;
    public String updatedAgo;
    /**
     * Revision the item is shown at; null keeps the revision out of URL hashes, references and
     * getUriWithRevision.
     */
    public String revision;
    /** The repositories the work item's linked revisions can come from: name by id. */
    public Map<String, String> repositories = new LinkedHashMap<String, String>();
    /**
     * Marked transient, so standard Java serialization leaves it out of a serialized item.
     */
    public transient Map addedModuleAttachments;
    /**
     * When true, getNewModuleOpenLink hands a null object id to the hash builder instead of this
     * item's id.
     */
    public boolean unreferenced;
    /**
     * siblingReference - temporary reference to the same WI that differs only in version
     */
    public JSWorkItem siblingReference;
    //
    public static final int TREEDIT_MIN_TITLE_WIDTH = 400;

    public static final String UPDATED_DURING_SAVE = "$$updated##during%%save$$";

    public static final String KEY_MOVEOUT = "moveout";

    //--------------------------------------------------
    // constructors {}
    //--------------------------------------------------

    public JSWorkItem() {
    }

    /**
     * Builds the item from its object URI and field map; the URI is what getId, getProjectId and
     * getReference fall back to when the map or fields lack a value.
     */
    public JSWorkItem( String uri, Map values ) {
        super( uri, values );
    }

    @NotNull
    @Override
    protected JSWorkflowObject createInstance() {
        // Lets inherited code create instances of this subclass, so copyValuesTo below can
        // recognise its target as a JSWorkItem.
        return new JSWorkItem();
    }

    protected void copyValuesTo( JSUIListObject other ) {
        // The superclass copies the map values first; the fields below live outside the map, so
        // each must be assigned here to survive a copy, and a new field of that kind needs a line
        // here too. Attachments and the placeholder are shared by reference, not cloned.
        super.copyValuesTo( other );
        if( other instanceof JSWorkItem ) {
            JSWorkItem result = (JSWorkItem)other;
            result.pdiPlaceHolder = this.pdiPlaceHolder;
            result.lockWorkRecordsDate = this.lockWorkRecordsDate;
            result.liveDocType = this.liveDocType;
            result.liveDocURL = this.liveDocURL;
            result.liveDocWebDavURL = this.liveDocWebDavURL;
            result.restrictedBulkEditMode = this.restrictedBulkEditMode;
            result.moduleAttachemnts = this.moduleAttachemnts;
        }
    }

    //--------------------------------------------------
    // standard getters and setters {}
    //--------------------------------------------------

    public String getId() {
        // The map value comes first; the URI fallback below applies only when it is null, not when
        // it is an empty string.
        String id = (String)this.getValue( KEY_ID );
        // unsaved work items do not have an id, we get it from uri for them
        if( id == null && this.uri != null ) {
            id = getIDFromSubteraURI( uri );
        }
        return id;
    }

    public List<JSAttachment> getAttachments() {
        // A missing list is created and stored on first access, so callers can add to the returned
        // list and the change is visible in the map.
        @SuppressWarnings("unchecked")
        List<JSAttachment> attachments = (List<JSAttachment>)getValue( KEY_ATTACHMENTS );
        if( attachments == null ) {
            attachments = new ArrayList<JSAttachment>();
            this.setValue( KEY_ATTACHMENTS, attachments );
        }
        return attachments;
    }

    public void addAttachment( JSAttachment attachment ) {
        // Unlike getAttachments, a missing list is only stored after the attachment is added, and
        // setValue runs every time, also for an existing list.
        @SuppressWarnings("unchecked")
        List<JSAttachment> attachments = (List<JSAttachment>)getValue( KEY_ATTACHMENTS );
        if( attachments == null ) {
            attachments = new ArrayList<JSAttachment>();
        }
        attachments.add( attachment );
        this.setValue( KEY_ATTACHMENTS, attachments );
    }

    public void setId( String id ) {
        this.setValue( KEY_ID, id );
    }

    public JSProject getProject() {
        return (JSProject)this.getValue( KEY_PROJECT );
    }

    public void setProject( JSProject project ) {
        this.setValue( KEY_PROJECT, project );
    }

    public String getTitle() {
        return (String)this.getValue( KEY_TITLE );
    }

    public void setTitle( String title ) {
        this.setValue( KEY_TITLE, title );
    }

    public JSEnumOption getType() {
        return (JSEnumOption)this.getValue( "type" );
    }

    @Nullable
    public String getTypeId() {
        JSEnumOption type = getType();
        return type != null ? type.getId() : null;
    }

    public JSText getDescription() {
        return (JSText)this.getValue( KEY_DESCRIPTION );
    }

    public void setType( JSEnumOption type ) {
        this.setValue( "type", type );
    }

    @NotNull
    public WorkItemIdTitleIconRenderer idTitleIconRenderer( @NotNull IHTMLBuilder builder ){
        // A new renderer on each call; callers chain options such as withLink and withTitle before
        // render, as render(IHTMLBuilder, boolean, boolean) does.
        return new WorkItemIdTitleIconRenderer( this, builder );
    }

    @NotNull
    public WorkItemLinkCreator linkCreator( @NotNull UiContext context ){
        // A new link creator on each call; render with a style and renderForModule use it for
        // their link targets.
        return new WorkItemLinkCreator( this, context );
    }

    public void renderOutlineNumberAndTitle( IHTMLBuilder builder, boolean withLink, boolean openLinkInNewWindow ){
        // Same label as renderIconOutlineNumberAndTitle but with a null icon; the link is the
        // getWIUrl hash, or none when withLink is false.
        JSIconLabelTooltipRenderer.render( builder, null, getOutlineNumberAndTitleHTML( builder ), true, getTooltip(), getStyleForUnresolvable(), withLink ? getWIUrl() : null, openLinkInNewWindow, false, null );
    }

    public void renderIconOutlineNumberAndTitle( IHTMLBuilder builder, boolean withLink, boolean openLinkInNewWindow ){
        JSIconLabelTooltipRenderer.render( builder, getIconUrl(), getOutlineNumberAndTitleHTML( builder ), true, getTooltip(), getStyleForUnresolvable(), withLink ? getWIUrl() : null, openLinkInNewWindow, false, null );
    }

    /**
     * Without an outline number, or with showOutlineNumberBeforeTitle off, returns the title alone
     * in a span; with both, outline 1.2 and title Intro give a span with text 1.2 Intro. An
     * outline number with a null title comes back as the raw number without a span.
     */
    private String getOutlineNumberAndTitleHTML( IHTMLBuilder builder ) {
        String outlineNumber = getOutlineNumber();
        if( ( outlineNumber == null ) || ! showOutlineNumberBeforeTitle ) {
            final IHTMLBuilder build = builder.createNewBuilder();
            build.appendElementStart( "span", null, "", null );
            build.appendText( getTitle() );
            build.appendElementEnd( "span" );
            return build.toString();
        } else {
            String result = outlineNumber;
            if( getTitle() != null ) {
                final IHTMLBuilder build = builder.createNewBuilder();
                build.appendElementStart( "span", null, "", null );
                build.appendText( result + " " );
                build.appendText( getTitle() );
                build.appendElementEnd( "span" );
                result = build.toString();
            }
            return result;
        }
    }

    /**
     * Plain-text counterpart: outline 1.2 and title Intro give 1.2 Intro when the static flag is
     * on; otherwise the title alone, which may be null.
     */
    public String getOutlineNumberAndTitle() {
        String outlineNumber = getOutlineNumber();
        if( ( outlineNumber == null ) || ! showOutlineNumberBeforeTitle ) {
            return this.getTitle();
        } else {
            String result = outlineNumber;
            if( this.getTitle() != null ) {
                result += " " + this.getTitle();
            }
            return result;
        }
    }

    String getIdAndTitleHTML( IHTMLBuilder builder, boolean strikeThroughID ) {
        // The decorated id label comes first, then a dash and the outline/title span, which is
        // left off when that HTML is blank after trimming.
        String result      = this.handleLabel( null, strikeThroughID );
        String outlineNumberAndTitleHTML = this.getOutlineNumberAndTitleHTML(builder);
        if( !JSSharedUtil.isEmptyStringTrimmed( outlineNumberAndTitleHTML ) ) {
            result += " - " + outlineNumberAndTitleHTML;
        }
        return result;
    }

    public String getIdAndTitle() {
        // Uses the local form of the id; with a null id but a title the result is the title alone,
        // and with a blank title part the result is the id alone, possibly null. For example id
        // X-7 and title Login give X-7 - Login.
        String result      = this.getLocalId();
        String outlineNumberAndTitle = this.getOutlineNumberAndTitle();
        if( !JSSharedUtil.isEmptyStringTrimmed( outlineNumberAndTitle ) ) {
            if( result != null ){
                result += " - ";
            }else{
                result = "";
            }
            result += outlineNumberAndTitle;
        }
        return result;
    }

    //--------------------------------------------------
    // links {}
    //--------------------------------------------------
    public  String getWorkItemUrlHash(){
        // Reads the projectId, id and revision fields directly rather than the getters that fall
        // back to the map or URI.
        return PortalService.getPortal().createWorkItemUrlHash( projectId, id, revision );
    }

    public String getWorkItemOpenLink(){
        // A null hash from the portal is passed on as null instead of a bare hash sign.
        String hash = getWorkItemUrlHash();
        if( hash != null ){
            return "#" + hash;
        }
        return null;
    }

    public String getModuleInMultiEditUrlHash(){
        if (moduleURI == null) {
            return null;
        }

        // Uses the plain id field, so an item whose id is only in the value map or URI is passed
        // with a null id.
        return PortalService.getPortal().createWorkItemInModuleMultieditHash( projectId, moduleDSPath, id);
    }

    public String getNewModuleOpenLink( Map<String, String> params, boolean correctEncoding, String baseline, boolean includeRevision){
        // Null when the item is not in a module; the object id is left out for unreferenced items
        // and the revision unless includeRevision is true, which the three-argument overload below
        // passes.
        if( moduleURI == null ){
            return null;
        }
        return getExternalLinkedModuleOpenLink(  projectId, moduleDSPath, unreferenced ? null : getObjectId(), params, correctEncoding, baseline, includeRevision ? revision : null );
    }

    public String getNewModuleOpenLink( Map<String, String> params, boolean correctEncoding, String baseline){
      return getNewModuleOpenLink( params, correctEncoding, baseline, true );
  }

    public String getExternalLinkedModuleOpenLink(String projectId, String moduleDSPath, Map<String, String> params, boolean correctEncoding, String baseline){
       // Instance shortcut that targets this item, at its own revision, inside another module's
       // hash.
       return getExternalLinkedModuleOpenLink( projectId,  moduleDSPath,  this.getObjectId(),  params, correctEncoding, baseline, revision);
    }

    public static String getExternalLinkedModuleOpenLink(String projectId, String moduleDSPath, JSObjectId objectId, Map<String, String> params, boolean correctEncoding, String baseline, String revision){
        // Prefixes the hash sign to the portal's hash; a null hash yields null rather than a bare
        // sign.
        String hash = PortalService.getPortal().createWorkItemInModuleHash( projectId, moduleDSPath, objectId, revision, params, baseline, correctEncoding );
        if( hash != null ){
            return "#" + hash;
        }
        return null;
    }

    public String handleLabel( String style, boolean strikeThroughID ) {
        // The label is the local-id based one from getLabel, then decorated by resolution and
        // severity.
        String result = getLabel();
        return decoreateLabel( result, style, strikeThroughID );
    }

    private String decoreateLabel( String result, String style, boolean strikeThroughID ) {
        // Builds an inline style: line-through only when a resolution is set and strikeThroughID
        // is true, then the severity's status colour, then the caller's style. With none of these
        // the label is returned unwrapped; a severity colour C and no resolution wrap it in a span
        // whose style is color:C;.
        final JSEnumOption resolution = (JSEnumOption)this.getValue( KEY_RESOLUTION );
        String s = "";
        if( resolution != null ) {
            if( strikeThroughID ) {
                s = "text-decoration:line-through;";
            }
        }
        JSEnumOption severity = (JSEnumOption) this.getValue( KEY_SEVERITY );
        if(severity != null) {
            s += "color:" + severity.statusColor + ";";
        }
        if( !s.equals( "" ) || style != null ) {
            result = "<span style=\"" + s + ( style == null ? "" : style ) + "\">" + result + "</span>";
        }
        return result;
    }

    public String handleLabel( String style ) {
        // The one-argument form always strikes through resolved items.
        return handleLabel( style, true );
    }
    //--------------------------------------------------
    // respect to ID label format preference {}
    //--------------------------------------------------

    /**
     * Whether the Work Item outline number is displayed before the Title.
     */
    public static boolean showOutlineNumberBeforeTitle = false;

    /**
     * @return array list of JSHat objects
     */
    public ArrayList<JSHat> projectHats = new ArrayList<JSHat>();

    @Nullable
    public String moduleTitle;

    public boolean restrictedBulkEditMode;

    //--------------------------------------------------
    // Renderable {}
    //--------------------------------------------------

    public void renderIconAndOutlineNumber( IHTMLBuilder builder, boolean withLink, boolean decorate ) {
        // An empty string replaces a null outline number so the renderer still gets a label;
        // decorate adds the resolution strike-through and severity colour.
        String label = StringUtils.getNotNull( getOutlineNumber() );
        if( decorate ) {
            label = decoreateLabel( label, null, true );
        }
        JSIconLabelTooltipRenderer.render( builder, getIconUrl(), label, true, getTooltip(), getStyleForUnresolvable(), withLink ? getWIUrl() : null, false, true, null );
    }

    public void renderIconAndGlobalId( IHTMLBuilder builder, boolean withLink, boolean strikeThroughID, boolean openLinkInNewWindow ) {
    	renderIconAndGlobalId(builder, withLink, strikeThroughID, openLinkInNewWindow, null);
    }

    public void renderIconAndGlobalId( IHTMLBuilder builder, boolean withLink, boolean strikeThroughID, boolean openLinkInNewWindow, String iconImageParams ) {
        // Typed, non-String id values go to the generic renderer factory, which draws them its own
        // way; String or null ids get the icon, decorated label, tooltip and optional link.
        Object idValue = this.getValue( KEY_ID );
        if( idValue != null && ! (idValue instanceof String) ){
            JSRendererFactory.getInstance().render(builder, idValue, withLink, true);
        }else{
            String label = decoreateLabel( (String)idValue, null, strikeThroughID );
            JSIconLabelTooltipRenderer.render( builder, getIconUrl(), label, true, getTooltip(), getStyleForUnresolvable(), withLink ? getWIUrl() : null, openLinkInNewWindow, true, null, iconImageParams);
        }
    }

    @Override
    public String getIconUrl(){
        // Falls back to the default type icon when the type or its icon URL is missing or blank
        // after trimming.
        String result = getType() != null ? getType().getIconUrl() : null;
        if( result == null || result.trim().length() == 0 ) {
            result = DefaultIconProvider.getDefaultIcon( "type" );
        }
        return result;
    }

    HtmlLink getIconLink() {
        return HtmlLinkFactory.fromEncodedUrl( getIconUrl() );
    }

    @Override
    public String getLabel() {
        // Built from the local id with a generic object name, so extemporary ids show in their
        // local form.
        return getLabel( null, getLocalId(), "Work Item" );
    }

    private String getLocalId() {
        // Only ids that ExtemporaryIdsManager recognises are converted; others, and null, pass
        // through unchanged.
        String result = this.getId();
        if (result != null && ExtemporaryIdsManager.isExtemporaryId(result)) {
            result = ExtemporaryIdsManager.getLocalId(result);
        }
        return result;
    }

    @Override
    public String getTooltip(){
        // Same text as getIdAndTitle, so tooltips carry the outline number whenever the static
        // flag is on.
        return this.getIdAndTitle();
    }

    @Override
    public void render( IHTMLBuilder builder, boolean withLink, boolean withTooltip ) {
        // New-style builders get the WorkItemIdTitleIconRenderer without a title; withTooltip only
        // takes effect on the legacy path.
        if (builder.canUseNewBuilder()) {
            idTitleIconRenderer( builder ).withLink( withLink ).withTitle( false ).render();
        } else {
            JSIconLabelTooltipRenderer.render( builder, getIconUrl(), handleLabel( null ), true, withTooltip ?  getTooltip() : null, getStyleForUnresolvable(), withLink ? getWIUrl() : null, false, true, null );
        }
    }

    public void render( IHTMLBuilder builder, boolean withLink, String customTooltip ) {
        // The caller's tooltip is used as given, even when null.
        JSIconLabelTooltipRenderer.render( builder, getIconUrl(), handleLabel( null ), true, customTooltip, getStyleForUnresolvable(), withLink ? getWIUrl() : null, false, false, null );
    }

    public void renderForModule( IHTMLBuilder builder, String fromModuleDSPart, boolean isFilteredOut, boolean hasRevision, LinkedHashMap<String, String> params) {
        // Frame target: filtered-out rows open in a new window, a row from the same module path
        // with no revision opens in the current frame, other rows in a module open in a frame
        // named by their module path, and rows without a module path keep the new-window default.
        String frameTarget = "_blank";
        if (isFilteredOut) {
            frameTarget = "_blank";
        } else if (fromModuleDSPart != null && moduleDSPath != null && fromModuleDSPart.equals(moduleDSPath) && !hasRevision) {
            frameTarget = "_self";
        } else if (moduleDSPath != null) {
            frameTarget = moduleDSPath;
        }

        PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        // The baseline of the current navigation context, if there is one, goes into the module
        // link.
        String baseline = (context != null) ? context.getBaseline() : null;
        String newModuleOpenLink = null;
        // Only saved items get a link; an item with a null or temporary id is rendered without
        // one, and a module link that cannot be built falls back to the link creator's anchor.
        if (getId() != null && !(JSObjectId.isTemporaryWorkItemId(getId()))) {
            newModuleOpenLink = getNewModuleOpenLink(params, false, baseline);
            if (newModuleOpenLink == null) {
                // fallback
                newModuleOpenLink = "#" + linkCreator( ClientUiContext.getInstance() ).create().toEncodedAnchor();
            }
        }

        JSIconLabelTooltipRenderer.render(builder, getIconUrl(), getIdAndTitleHTML(builder, true), true, getTooltip(), getStyleForUnresolvable(), newModuleOpenLink, false, true, frameTarget);
    }

    public void render( IHTMLBuilder builder, boolean withLink, boolean targetBlank, int style ) {

        // style picks the layout: 1, 3 and 4 drop the title part, 2 and 3 drop the icon. For
        // example style 0 gives icon plus id - title, style 2 gives id - title without icon, and
        // style 3 gives the bare id.
        String label = this.handleLabel( null );

        if( style != 3 &&
            style != 1 &&
            style != 4 &&
            this.getOutlineNumberAndTitle() != null ) {
            label += " - " + this.getOutlineNumberAndTitleHTML(builder);
        }
        final boolean withIcon = style != 2 && style != 3;
        // New builders get a decorated label linked through linkCreator; the legacy path links to
        // getWIUrl.
        if (builder.canUseNewBuilder()) {
            HtmlDecoratedLabelBuilder labelBuilder = builder.appendDecoratedLabel();
            labelBuilder.tooltip( this.getTooltip());
            if( withLink ) {
                labelBuilder.link(linkCreator(builder.getContext()).create(), targetBlank);
            }
            if( withIcon ) {
                labelBuilder.icon( this.getIconLink() );
            }
            labelBuilder.append().html(label);
            labelBuilder.finished();
        } else {
            final String iconUrl = withIcon ? this.getIconUrl() : null;
            JSIconLabelTooltipRenderer.render(builder, iconUrl, label, true, this.getTooltip(), getStyleForUnresolvable(), withLink ? getWIUrl() : null, targetBlank,  false, null);
        }
    }
    //--------------------------------------------------
    // JSUIObject overrides {}
    //--------------------------------------------------

    public List getFieldIdsForRendering() {
        return getFieldIdsForRenderingStatic();
    }

    public static List getFieldIdsForRenderingStatic() {
        // A new list each call, so callers may change it without affecting the shared defaults.
        return new ArrayList<String>( renderingIds );
    }

    //--------------------------------------------------

    public String getPrototypeName() {
        return PROTO;
    }

    //--------------------------------------------------

    public Collection getLinkedWorkItemsStructsDirect() {
    	// Entries whose backLink is false; null when the field holds no list.
    	return filterLinkedWI( false );
    }

    private Collection filterLinkedWI( boolean back ) {
        // Keeps entries whose backLink equals back; every element must be a JSLinkedWorkItem or
        // the cast fails. No match gives an empty list, while a missing field gives null.
        List lst                = (List)this.getValue( KEY_LINKED_WORK_ITEMS );
        if( lst != null ) {
            List result = new ArrayList();
            Iterator iter = lst.iterator();
            while( iter.hasNext() ) {
                JSLinkedWorkItem item = (JSLinkedWorkItem)iter.next();
                if( back == item.backLink ) {
                    result.add( item );
                }
            }
            return result;
        } else {
        	return null;
        }
    }

    public Collection getLinkedWorkItemsStructsBack() {
    	// Entries whose backLink is true; null when the field holds no list.
    	return filterLinkedWI( true );
    }

    //--------------------------------------------------

    @Override
    public void renderTableStart(IHTMLBuilder builder) {
        builder.appendTable("0", "0", null, "width:100%;border-collapse:collapse");
    }

    @Override
    public void renderTableEnd(IHTMLBuilder builder) {
        builder.appendElementEnd("table");
    }

    private static void prepareHTML(IHTMLBuilder mainBuilder) {
        // Builds the three-column header once and caches it with the cell opening in static
        // fields, so the localized labels are fixed at the first call. The same builder is cleared
        // and reused for the cell markup, so html0 is set whenever headerHTML is.
        if (headerHTML == null) {
            final IHTMLBuilder builder = mainBuilder.createNewBuilder();
            builder.appendHTML("<tr>");
            builder.appendElementStart("th", null, Styles.TABLE_HEADER_STYLE, null);
            builder.appendText( Localization.getString( "definition.id" ) );
            builder.appendHTML("</th>");
            builder.appendElementStart("th", null, "width:100%;" + Styles.TABLE_HEADER_STYLE, null);
            // title is translatable
            builder.appendText( Localization.getString( "definition.title" ) );
            builder.appendHTML("</th>");
            builder.appendElementStart("th", null, Styles.TABLE_HEADER_STYLE, null);
            builder.appendText( Localization.getString( "definition.project" ) );
            builder.appendHTML("</th></tr>");
            headerHTML = builder.toString();
            builder.clear();
            builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
            html0 = builder.toString();
        }
    }

    /**
     * Null until prepareHTML has run; it serves as the built flag for both cached strings.
     */
    private static String headerHTML = null;
    private static String html0;


    
    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap) {
        // With no keys this writes the fixed id, title and project row that matches
        // renderTableHeaderRow; prepareHTML must run first because html0 opens every cell.
        if (keys == null) {
            prepareHTML(builder);

            builder.appendHTML("<tr>");

            // id column
            builder.appendHTML(html0);
            renderIconAndGlobalId(builder, withLinks, false, false);
            builder.appendHTML("</td>");

            // title column
            builder.appendHTML(html0);
            JSRendererFactory.getInstance().render(builder, this.getOutlineNumberAndTitle(), false, true);
            builder.appendHTML("</td>");

            // project column
            builder.appendHTML(html0);
            JSRendererFactory.getInstance().render(builder, this.getProject(), false, true);
            builder.appendHTML("</td>");

            builder.appendHTML("</tr>");
        } else {
            // Explicit keys go to the generic row renderer.
            super.renderTableDataRow(builder, keys, withLinks, wrap);
        }
    }

    /**
     * Position of a row in an outline tree, queried by the tree and multi-edit renderers: getDepth
     * gives the number of ancestor columns and isParentBranchOpen(i) whether column i carries a
     * vertical line.
     */
    public interface ITreeNodeDescriptor {
        boolean isTreeNode();
        int getDepth();

        boolean hasPrecedingSibling();
        boolean hasFollowingSibling();

        boolean hasChildren();
        boolean isParentBranchOpen(int ld);
    }

    /**
     * Every method throws UnsupportedOperationException, so a subclass overrides only the queries
     * its renderer calls, and any query left out fails at render time.
     */
    public static class TreeNodeDescriptorAdaptor implements ITreeNodeDescriptor {
        @Override
        public int getDepth() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasChildren() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasFollowingSibling() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasPrecedingSibling() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isTreeNode() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isParentBranchOpen(int ld) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Writes one tree-table row: for the outlineNumber key a nested table draws a spacer, one cell
     * per ancestor level, a connector, then the icon and outline number; every other key gets a
     * plain wrapped cell through renderField. An unreadable item gets a single cell spanning
     * keys.size() columns. keys and tnd must not be null.
     */
    public void renderTreeTableDataRow(IHTMLBuilder builder, final ITreeNodeDescriptor tnd, boolean isEndNode, List keys, boolean withLinks, boolean outlineNumbering) {

        builder.appendElementStart("tr", null, null, null);

        if (!cannotRead()) {
            for (Iterator i = keys.iterator(); i.hasNext();) {
                String key = (String) i.next();
                if ("outlineNumber".equals(key)) {
                    builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE + "height: auto; padding: 0;", null);
                    builder.appendTable("0", "0", null, "height: 100%;");
                    builder.appendHTML("<tr>");
                    builder.appendHTML("<td>&nbsp;</td>");
                    // Depth 2, for example, writes two blank cells, each with a vertical line only
                    // if that ancestor's branch is open.
                    for (int i1 = 0; i1 < tnd.getDepth(); i1++) {
                        int lineStyle = tnd.isParentBranchOpen(i1) ? VerticalLineStyle.FULL_LINE : VerticalLineStyle.NO_LINE;
                        renderWithBackground("/cydevia/ria/images/tree/none.gif", lineStyle, builder);
                    }
                    // The connector image depends on whether a sibling follows; only then is the
                    // vertical line kept behind it.
                    if (!tnd.hasFollowingSibling()) {
                        renderWithBackground("/cydevia/ria/images/tree/L.gif", VerticalLineStyle.NO_LINE, builder);
                    } else {
                        renderWithBackground("/cydevia/ria/images/tree/T.gif", VerticalLineStyle.FULL_LINE, builder);
                    }

                    // Nodes with children get BOTTOM_HALF_LINE, which renderWithBackground draws
                    // with the same tiled background as FULL_LINE.
                    int lineStyle = tnd.hasChildren() ? VerticalLineStyle.BOTTOM_HALF_LINE : VerticalLineStyle.NO_LINE;
                    renderWithBackground(lineStyle, new Runnable() {

                        @Override
                        public void run() {
                            // A leaf with no following sibling gets a plain margin; otherwise the
                            // icon div is raised above the background with relative positioning
                            // and z-index, and the cleaner image is pulled up 16px after it.
                            boolean b = !tnd.hasFollowingSibling() && !tnd.hasChildren();
                            if (b) {
                                builder.appendElementStart("div", null, "white-space:nowrap; margin-top: 2px;", null);
                            } else {
                                builder.appendElementStart("div", null, "white-space:nowrap; position: relative; top: 2px; z-index: 10;", null);
                            }
                            renderIconAndOutlineNumber(builder, false, false);
                            if (b) {
                                builder.appendElementEnd("div");
                            } else {
                                builder.appendElementEnd("div");
                                builder.appendImage(ME_CLEANER_TREE_ICON_URL, null, "position: relative; top: -16px;", null);
                            }
                        }
                    }, builder);

                    builder.appendHTML("</tr></table>");
                } else {
                    builder.appendElementStart("td", null, Styles.TABLE_CELL_WRAP_STYLE + "height: auto;", null);
                    renderField(builder, key);
                }
                builder.appendElementEnd("td");
            }
        } else {
            builder.appendCellStart(keys.size() + "", "1", null, null, null, Styles.TABLE_CELL_STYLE);
            builder.appendText(Localization.getString( "security.cannotview" ));
            builder.appendElementEnd("td");
        }

        builder.appendElementEnd("tr");
    }

    public void renderMultieditTableDataRow(IHTMLBuilder builder, ITreeNodeDescriptor treeNodeDescriptor, List<String> fieldIDs, boolean isFlat, boolean outlineMode, boolean moduleStructure) {
        // Flat lists use level 2, 17px; tree rows use their depth and non-tree rows level 0, 21px.
        final int titleFontSize = isFlat ? getTitleFontSize( 2 ) : getTitleFontSize( treeNodeDescriptor.isTreeNode() ? treeNodeDescriptor.getDepth() : 0 );
        // Row height follows the font, for example 21px gives 28px.
        final int valueRowHeight = titleFontSize + 7;

        builder.appendElementStart("tr", null, "height:" + valueRowHeight + "px;", null);
        if (!cannotRead()) {
            // Counts the columns the description must span: the id cell nets zero because it is
            // decremented here and incremented below while its rowspan covers the second row, the
            // title and every other field add one, and description and linked work items add
            // nothing. For example id, title, status, description gives 2.
            int colSpan = 0;
            for (String key : fieldIDs) {
                if (KEY_DESCRIPTION.equals(key) || KEY_LINKED_WORK_ITEMS.equals(key)) {
                    // these fields are rendered separately
                    continue;
                } else if (KEY_ID.equals(key)) {
                    // ID cell spans two rows
                    builder.appendCellStart(null, "2", null, "top", null, Styles.TABLE_CELL_WRAP_STYLE + "height:auto; border-left: 1px #D2D7DA solid;");
                    colSpan--;
                } else if (KEY_TITLE.equals(key)) {
                    renderMultiEditTitle(builder, titleFontSize, treeNodeDescriptor, outlineMode, moduleStructure);
                    colSpan++;
                    continue; // skip builder.appendElementEnd("td") at bottom
                } else {
                    builder.appendElementStart("td", null, Styles.TABLE_CELL_WRAP_STYLE, null);
                }

                renderField(builder, key);
                builder.appendElementEnd("td");
                colSpan++;
            }
            // The linked work items cell is appended last whatever its position in fieldIDs,
            // matching renderMultieditTableHeaderRow, and spans both rows.
            if (fieldIDs.contains(KEY_LINKED_WORK_ITEMS)) {
                builder.appendCellStart(null, "2", null, "top", null, Styles.TABLE_CELL_WRAP_STYLE + "height:auto; width: 10%; overflow: visible;");
                renderField(builder, KEY_LINKED_WORK_ITEMS);
                builder.appendHTML("</td>");
            }
            builder.appendHTML("</tr>");
            builder.appendHTML("<tr>");

            renderMultiEditDescription(builder, valueRowHeight, colSpan, treeNodeDescriptor, outlineMode);
        } else {
            builder.appendCellStart(fieldIDs.size() + "", "1", null, null, null, Styles.TABLE_CELL_WRAP_STYLE);
            builder.appendText(Localization.getString( "security.cannotview" ));
            builder.appendElementEnd("td");
        }

        builder.appendElementEnd("tr");
    }

    /**
     * Title sizes by level with index 0 at the top; getTitleFontSize clamps deeper levels to the
     * last entry, so level 7 still gets 13px.
     */
    private static int[] fontSizes = new int[] { 21, 19, 17, 15, 13 };

    private int getTitleFontSize(int level) {
        final int fontIndex = Math.min(level, fontSizes.length - 1);
        return fontSizes[fontIndex];
    }

    private String shiftMultiEditCell(int depth) {
        // Depth 0 gives 4px and depth 2 gives 36px, one 16px step per level.
        return "padding-left:" + (4 + (depth * 16)) + "px;";
    }

    private void renderMultiEditTitle(IHTMLBuilder builder, int titleFontSize, final ITreeNodeDescriptor tnd, boolean outlineMode, boolean moduleStructure) {
        // In outline mode the indentation comes from tree cells and the title style goes to the
        // inner value cell; otherwise the outer cell itself is bold, sized and indented by depth.
        String cellStyle = Styles.TABLE_CELL_WRAP_STYLE + "padding: 0px;";
        final String titleCellStyle = "font-size:" + titleFontSize + "px; font-weight:bold; padding: 4px;";
        if (!outlineMode) {
            cellStyle += titleCellStyle;
            cellStyle += shiftMultiEditCell(tnd.isTreeNode() ? tnd.getDepth() : 0);
        }
        builder.appendCellStart(null, null, null, "middle", null, cellStyle);

        if (outlineMode) {
            renderWithTreeElements(builder, tnd, KEY_TITLE, titleCellStyle, true);
        } else {
            // Module-structured items with an outline number show icon, number and title; others
            // go through renderField, which for the title key also prepends the number when the
            // static flag is on.
            if( this.getOutlineNumber() != null && moduleStructure ) {
                renderIconOutlineNumberAndTitle( builder, false, false );
            }else {
                renderField(builder, KEY_TITLE);
            }
        }

        builder.appendHTML("</td>");
    }

    private void renderMultiEditDescription(IHTMLBuilder builder, int valueRowHeight, int colSpan, ITreeNodeDescriptor tnd, boolean outlineMode) {
        // The second multi-edit row: indented like the title unless outline mode draws tree cells
        // instead.
        String descCellStyle = Styles.TABLE_CELL_WRAP_STYLE + "padding: 0;";
        if (!outlineMode) {
            descCellStyle += shiftMultiEditCell(tnd.isTreeNode() ? tnd.getDepth() : 0);
        }
        // linked WIs have auto-calculated height
        Object value = getValue(KEY_LINKED_WORK_ITEMS);
        // A linked list of n items makes the height 16n minus the title row height, for example 5
        // links and a 28px row give 52px, so the two rows together come to 16px per link.
        if (value instanceof List) {
            @SuppressWarnings("unchecked")
            List<JSLinkedWorkItem> linkedWIs = (List<JSLinkedWorkItem>) value;
            descCellStyle += "height:" + ((linkedWIs == null) ? 23 : (16 * linkedWIs.size() - valueRowHeight)) + "px; overflow:visible;";
        } else {
            // make cell not less than title one
            descCellStyle += "height:auto;min-height:23px;";
        }
        // colSpan comes from the caller; the id and linked cells of the row above cover the
        // remaining columns through their rowspan.
        builder.appendCellStart(colSpan + "", null, null, "top", null, descCellStyle);

        if (outlineMode) {
            renderWithTreeElements(builder, tnd, KEY_DESCRIPTION, "padding: 4px; vertical-align: top;", false);
        } else {
            renderField(builder, KEY_DESCRIPTION);
        }

        builder.appendHTML("</td>");
    }

    private void renderWithTreeElements(IHTMLBuilder builder, final ITreeNodeDescriptor tnd, String valueKey, String valueCellStyle, boolean hasConnectors) {
        builder.appendTable("0", "0", null, "height: 100%;");
        builder.appendHTML("<tr>");
        builder.appendHTML("<td>&nbsp;</td>");
        // render trails of ancestors' connecting lines
        for (int i = 0; i < tnd.getDepth(); i++) {
            int lineStyle = tnd.isParentBranchOpen(i) ? VerticalLineStyle.FULL_LINE : VerticalLineStyle.NO_LINE;
            renderWithBackground(ME_BLANK_TREE_ICON_URL, lineStyle, builder);
        }
        // Title row: a connector image chosen by sibling and children, shifted 3px down when a
        // sibling follows, then a cell with the short type rendering.
        if (hasConnectors) {
            String icon;
            int lineStyle;
            if (tnd.hasFollowingSibling()) {
                icon = tnd.hasChildren() ? ME_EXPANDED_NODE_WITH_SIBLING_TREE_ICON_URL : ME_FOLDED_NODE_WITH_SIBLING_TREE_ICON_URL;
                lineStyle = VerticalLineStyle.FULL_LINE;
            } else {
                icon = tnd.hasChildren() ? ME_EXPANDED_NODE_WITHOUT_SIBLING_TREE_ICON_URL : ME_FOLDED_NODE_WITHOUT_SIBLING_TREE_ICON_URL;
                lineStyle = VerticalLineStyle.NO_LINE;
            }
            renderWithBackground(icon, lineStyle,builder, tnd.hasFollowingSibling());
            int lineStyleForType = tnd.hasChildren() ? VerticalLineStyle.BOTTOM_HALF_LINE : VerticalLineStyle.NO_LINE;
            renderWithBackground(lineStyleForType, new Runnable() {

                @Override
                public void run() {
                    boolean b = !tnd.hasFollowingSibling() && !tnd.hasChildren();
                    if (b) {
                        builder.appendElementStart("div", null, "margin-top: 6px;", null);
                        JSRendererFactory.getInstance().renderShort(builder, getValue("type"), false);
                        builder.appendElementEnd("div");
                    } else {
                        builder.appendElementStart("div", null, "position: relative; top: 6px; z-index: 10;", null);
                        JSRendererFactory.getInstance().renderShort(builder, getValue("type"), false);
                        builder.appendElementEnd("div");
                        builder.appendImage(ME_CLEANER_TREE_ICON_URL, null, "position: relative; top: -16px;", null);
                    }
                }
            }, builder);

        } else {
            // Description row: two blank cells stand where the title row has its connector and
            // type cells, continuing the sibling line and the child line so the columns line up.
            int lineStyle = tnd.hasFollowingSibling() ? VerticalLineStyle.FULL_LINE : VerticalLineStyle.NO_LINE;
            renderWithBackground(ME_BLANK_TREE_ICON_URL, lineStyle, builder);
            lineStyle = tnd.hasChildren() ? VerticalLineStyle.FULL_LINE : VerticalLineStyle.NO_LINE;
            renderWithBackground(ME_BLANK_TREE_ICON_URL, lineStyle, builder);
        }
        builder.appendCellStart(null, null, null, "middle", null, valueCellStyle);
        renderField(builder, valueKey);
        builder.appendHTML("</td>");
        builder.appendHTML("</tr></table>");
    }

    /**
     * Plain int constants used as switch labels in renderWithBackground; only their being distinct
     * matters there.
     */
    private class VerticalLineStyle {
        public static final int FULL_LINE = 0;
        public static final int NO_LINE = 1;
        public static final int BOTTOM_HALF_LINE = 3;
    }

    private void renderWithBackground(final String iconUrl, int verticalLine, final IHTMLBuilder builder) {
      renderWithBackground(iconUrl, verticalLine, builder, false);
    }
    /**
     * shiftImageDown only moves the image 3px; the background line is unaffected.
     */
    private void renderWithBackground(final String iconUrl, int verticalLine, final IHTMLBuilder builder, final boolean shiftImageDown) {
        renderWithBackground(verticalLine, new Runnable() {

            @Override
            public void run() {
                String imgStyle=null;
                if (shiftImageDown) {
                   imgStyle = "position: relative; top: 3px;";
                }
                builder.appendImage(iconUrl, null, imgStyle, null);
            }
        }, builder);
    }

    private void renderWithBackground(int verticalLine, Runnable contentRenderer, IHTMLBuilder builder) {
        // FULL_LINE and BOTTOM_HALF_LINE both tile the vertical line image down the cell; NO_LINE
        // and any other value leave it without a background. The content runs inside the cell, so
        // it must write balanced markup.
        String containerStyle = ME_TREE_ICON_CONTAINER_STYLE;

        switch (verticalLine) {
            case VerticalLineStyle.FULL_LINE:
            case VerticalLineStyle.BOTTOM_HALF_LINE:
                containerStyle += "background-image: url('" + ME_VERTICAL_LINE_TREE_ICON_URL + "'); background-repeat: repeat-y; background-position: -2px 0;";
                break;
        }

        builder.appendCellStart(null, null, null, "top", null, containerStyle);
        contentRenderer.run();
        builder.appendHTML("</td>");
    }

    /**
     * Overrides for the id, outlineNumber and title keys, each drawn without a link; other keys go
     * to the inherited renderer.
     */
    @Override
    protected void renderField(IHTMLBuilder builder, String key) {
        if (KEY_ID.equals(key) && (this.getValue(KEY_ID) instanceof String)) { // some of WIs have typed fields types as the first column, for these ID column should be displayed provided by JSUIObject
            renderIconAndGlobalId(builder, false, false, false);
        } else if (KEY_OUTLINE_NUMBER.equals(key)) {
            renderIconAndOutlineNumber(builder, false, true);
        } else if (KEY_TITLE.equals(key)) {
            renderOutlineNumberAndTitle(builder, false, false);
        } else {
            super.renderField(builder, key);
        }
    }

    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap) {
        // With no keys this writes the cached three-column header that renderTableDataRow's fixed
        // row matches.
        if (keys == null) {
            prepareHTML(builder);

            builder.appendHTML(headerHTML);
        } else {
            super.renderTableHeaderRow(builder, keys, wrap);
        }
    }

    private void renderColumnLabel(IHTMLBuilder builder, String label) {
        builder.appendElementStart("th", null, Styles.TABLE_HEADER_WRAP_STYLE, null);
        builder.appendText(label);
        builder.appendHTML("</th>");
    }

    /**
     * Mirrors renderMultieditTableDataRow: the title column is labelled title / description,
     * description and linked work items are skipped in order, and linked work items are added last
     * at 25% width.
     */
    public void renderMultieditTableHeaderRow(IHTMLBuilder builder, List<String> fieldIDs) {
        builder.appendHTML("<tr>");
        for (String fieldId : fieldIDs) {
            if (fieldId.equals(KEY_TITLE)) {
                renderColumnLabel(builder, JSSharedUtil.getFieldLabel(KEY_TITLE) + " / " + JSSharedUtil.getFieldLabel(KEY_DESCRIPTION));
            } else if( KEY_DESCRIPTION.equals(fieldId) || KEY_LINKED_WORK_ITEMS.equals(fieldId) ){
                // multiedit mode does not renders description's label
            } else {
                renderColumnLabel(builder, JSSharedUtil.getFieldLabel(fieldId));
            }
        }
        if (fieldIDs.contains(KEY_LINKED_WORK_ITEMS)) {
            builder.appendElementStart("th", null, Styles.TABLE_HEADER_WRAP_STYLE + "width:25%", null);
            builder.appendText(JSSharedUtil.getFieldLabel( KEY_LINKED_WORK_ITEMS ));
            builder.appendHTML("</th>");

        }
        builder.appendHTML("</tr>");
    }

    //--------------------------------------------------
    // readonly {}
    //--------------------------------------------------

    @Override
    public boolean isModified() {
        // Always false for this type, whatever setValue has changed.
        return false;
    }

    @Override
    public boolean isReadOnly (String key) {
        // Fields the pdiPlaceHolder lists as read-only are read-only regardless of the inherited
        // check; otherwise the superclass decides.
        if (
                pdiPlaceHolder != null &&
                pdiPlaceHolder.readOnlyFields != null &&
                pdiPlaceHolder.readOnlyFields.contains(key)
        ){
            return true;
        }
        return super.isReadOnly( key );
    }

    //--------------------------------------------------
    // url's {}
    //--------------------------------------------------
    public String getWIUrl(){
        // Needs the projectId field; the localId field wins over getId(), and the revision field
        // is included, which is the only difference from getWIUrlWithoutRevision.
        if( projectId != null ) {
            String id = localId != null ? localId : getId();
            String hashWithoutPath = PortalService.getPortal().createWorkItemUrlHash( projectId, id, revision );
            return "#" + hashWithoutPath;
        }else{
            return null;
        }
    }

    public String getWIUrlWithoutRevision(){
        if( projectId != null ) {
            String id = localId != null ? localId : getId();
            String hashWithoutPath = PortalService.getPortal().createWorkItemUrlHash( projectId, id, null );
            return "#" + hashWithoutPath;
        }else{
            return null;
        }
    }

    public boolean isWorkRecordClosedDate(JSDateOnly data) {
        // A lock date of the 10th, for example, closes records dated the 10th or earlier; a null
        // lock date closes none.
        if( lockWorkRecordsDate != null && lockWorkRecordsDate.compareTo( data ) >= 0) {
            return true;
        }
        return false;
    }

    public String getSafeUrl() {
        return safeUrl;
    }

    @Override
    public String getRevision() {
        return revision;
    }

    public String getOutlineNumber() {
        return (String)this.getValue( KEY_OUTLINE_NUMBER );
    }

    @NotNull
    public static JSObjectId getObjectIDFromSubterraURI( String uri ) {
        // Null is rejected here with IllegalArgumentException before either part is parsed.
        if( uri == null ) {
            throw new IllegalArgumentException( "uri is null" );
        }
        String projectId  = getProjectIdFromSubteraURI( uri );
        String id = getIDFromSubteraURI( uri );
        return JSObjectId.fromIds( projectId, id );
    }

    @NotNull
    public static JSRevisionObjectId getRevisionObjectIDFromSubterraURI( String uri ) {
        // Same parsing as above plus the revision read from the URI.
        String projectId = getProjectIdFromSubteraURI( uri );
        String id = getIDFromSubteraURI( uri );
        String revision = getRevisionFromSubteraURI(uri); // from JSUIObject
        return new JSRevisionObjectId( JSObjectId.fromIds( projectId, id ), revision);
    }

    public static String getIDFromSubteraURI( String uri ) {
        // Delegates to the JSUIObject parser with this class's prototype name.
        return JSUIObject.getIDFromSubteraURI( uri, PROTO );
    }

    public static String getProjectIdFromSubteraURI( String uri ) {
        return JSUIObject.getProjectIdFromSubteraURI( uri, PROTO );
    }

    public static String getSubteraURI( String projectId, String wiId ) {
        // Builders for work item URIs; the revision forms and the reference form carry a revision
        // along, the JSObjectId form has none.
        return JSUIObject.getSubteraURI( projectId, wiId, PROTO );
    }

    public static String getSubteraURI( String projectId, String wiId, String revision ) {
        return JSUIObject.getSubteraURI( projectId, wiId, PROTO, revision );
    }

    public static String getSubteraURI( @NotNull WorkItemReference reference ) {
        return JSWorkItem.getSubteraURI( reference.projectId(), reference.id(), reference.requestedRevision() );
    }

    public static String getSubteraURI( JSObjectId id ) {
        return getSubteraURI( id.getProjectId(), id.getId() );
    }

    public static String getSubteraURI( JSRevisionObjectId id ) {
        return JSUIObject.getSubteraURI( id.getProjectId(), id.getId(), PROTO, id.getRevision() );
    }

    public static boolean isTemporary( JSObjectId id ){
        // Ids without a hyphen count as temporary: X-7 is saved, 123 is temporary.
        return ! id.getId().contains( "-" );
    }

    public static boolean isTemporary( String uri ){
        return isTemporary( JSWorkItem.getObjectIDFromSubterraURI( uri ) );
    }

    //--------------------------------------------------
    // names {}
    //--------------------------------------------------

    public void renderProjectName( IHTMLBuilder builder ){
        // Writes nothing when no project is set; the project description goes into an escaped
        // title attribute.
        JSProject project = (JSProject)this.getValue( KEY_PROJECT );
        if( project != null ){
            builder.appendElementStart( "span", null, "white-space: nowrap;", "title=\"" + builder.escapeForAttribute( project.getDescription() ) + "\"" );
            builder.appendText( project.getLabel() );
            builder.appendElementEnd( "span");
        }
    }

    public void renderDocumentName( IHTMLBuilder builder ){
        // The name comes from the map under KEY_DOCUMENT but is shown only when moduleDSPath is
        // set.
        if (moduleDSPath != null) {
            builder.appendElementStart( "span", null, "white-space: nowrap;", null);
            builder.appendText( (String)this.getValue( KEY_DOCUMENT ) );
            builder.appendElementEnd( "span");
        } else { // work item outside of a document: explicitly empty name
            builder.appendElementStart( "span", null, "white-space: nowrap;", null);
            builder.appendText( "" );
            builder.appendElementEnd( "span");
        }
    }

    public void renderSpaceName( IHTMLBuilder builder ){
        builder.appendElementStart( "span", null, "white-space: nowrap;", null);
        builder.appendText( (String)this.getValue( KEY_SPACE ) );
        builder.appendElementEnd( "span");
    }

    public Map<String, IJSUIValue> getValues() {
        // Returns the inherited map itself, so changes made through it change the item.
        return values;
    }

    @NotNull
    public JSObjectId getObjectId() {
        // Prefers the id field and falls back to getId(), which may parse the URI.
        return JSObjectId.fromIds( this.getProjectId(), this.id == null ? this.getId() : this.id );
    }

    public String getProjectId() {
        // Precedence: the projectId field; if it is null, the project from the map, but a non-null
        // uri then overrides that with the URI's project id, because the second check tests the
        // field rather than result.
        String result = this.projectId;
        if( projectId == null && this.getProject() != null ) {
            result = this.getProject().getId();
        }
        if( projectId == null && uri != null ) {
            result = getProjectIdFromSubteraURI( uri );
        }
        return result;
    }

    public static String getFieldIcon(String fieldId) {
        // A fixed icon per field key; unknown keys and null get the generic icon.
        if (KEY_DESCRIPTION.equals(fieldId)) {
            return "/cydevia/ria/images/fields/description.png";
        } else if (KEY_ATTACHMENTS.equals(fieldId)) {
            return "/cydevia/ria/images/fields/attachments.png";
        } else if (KEY_LINKED_WORK_ITEMS.equals(fieldId)) {
            return "/cydevia/ria/images/fields/linkedWorkItems.png";
        } else if (KEY_LINKED_REVISIONS.equals(fieldId)) {
            return "/cydevia/ria/images/fields/linkedRevision.png";
        } else if (KEY_WATCHES.equals(fieldId)) {
            return "/cydevia/ria/images/fields/watches.png";
        } else if (KEY_VOTES.equals(fieldId)) {
            return "/cydevia/ria/images/fields/votes.png";
        } else if (KEY_HYPERLINKS.equals(fieldId)) {
            return "/cydevia/ria/images/fields/hyperlinks.png";
        } else if (KEY_COMMENTS.equals(fieldId)) {
            return "/cydevia/ria/images/fields/comments.png";
        } else if (KEY_WORK_RECORDS.equals(fieldId)) {
            return "/cydevia/ria/images/fields/workRecords.png";
        } else if (KEY_APPROVALS.equals(fieldId)) {
            return "/cydevia/ria/images/fields/approvals.png";
        } else if (KEY_VARIANT_DOCUMENTS.equals(fieldId)) {
            return "/cydevia/ria/images/fields/documentBig.png";
        }
        return "/cydevia/ria/images/fields/generic.png";
    }

    public String getUriWithRevision() {
        // Rebuilds the URI from its own project and id with the current revision field, so a
        // revision already in the URI is replaced.
        String uri = this.getUri();
        if (uri == null) {
            return null;
        }

        String revision = this.getRevision();
        JSObjectId objectId = JSWorkItem.getObjectIDFromSubterraURI(uri);
        JSRevisionObjectId revObjectId = new JSRevisionObjectId(objectId, revision);
        return JSWorkItem.getSubteraURI(revObjectId);
    }

    public static boolean isWorkItemUri( String uri ) {
        // True only for a non-null URI whose prototype equals PROTO.
        if( uri != null && PROTO.equals( JSUIObject.getPrototype( uri ) ) ) {
            return true;
        }
        return false;
    }

    @NotNull
    public static Set<String> getWorkItemUris( @Nullable Set<String> uris ) {
        // A new set holding only the work item URIs; null input gives an empty set.
        final Set<String> result = new HashSet<String>();
        if( uris != null ) {
            for( String uri : uris ) {
                if( JSWorkItem.isWorkItemUri( uri ) ) {
                    result.add( uri );
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    @Override
    public WorkItemReference getReference() {
        // A URI takes precedence over the id and project values; without one, a blank or missing
        // id is replaced by a fixed placeholder so an unsaved item still yields a reference.
        if( uri != null ) {
            return new WorkItemReference( getProjectIdFromSubteraURI( uri ), getIDFromSubteraURI( uri ), revision, null );
        } else {
            String id = getId();
            if( StringUtils.isEmptyTrimmed( id ) ) {
                id = "__new_wi__";
            }
            return new WorkItemReference( getProjectId(), id, revision, null );
        }
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static WorkItemReference getReferenceFromUri( @Nullable String uri ) {
        if( uri != null ) {
            // Temporary items yield null, so getReferencesFromUris leaves them out.
            if( !isTemporary( uri ) ) {
                return new WorkItemReference( getProjectIdFromSubteraURI( uri ), getIDFromSubteraURI( uri ), getRevisionFromSubteraURI( uri ), null );
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public static StrictHashSet<WorkItemReference> getReferencesFromUris( @Nullable Iterable<String> uris ) {
        // Null input and URIs that give no reference leave the set empty or smaller.
        final StrictHashSet<WorkItemReference> result = new StrictHashSet<WorkItemReference>();
        if( uris != null ) {
            for( String uri : uris ) {
                final WorkItemReference reference = getReferenceFromUri( uri );
                if( reference != null ) {
                    result.add( reference );
                }
            }
        }
        return result;
    }

    @NotNull
    public static LinkedHashSet<String> getUrisFromReferences( @Nullable Iterable<WorkItemReference> references ) {
        // Insertion-ordered set: the order of the references is kept and duplicate URIs collapse.
        final LinkedHashSet<String> result = new LinkedHashSet<String>();
        if( references != null ) {
            for( WorkItemReference reference : references ) {
                final String uri = getSubteraURI( reference );
                if( uri != null ) {
                    result.add( uri );
                }
            }
        }
        return result;
    }

    public void addTestStepsFieldId( String fieldId ) {
        testStepsFieldIds.add( fieldId );
    }

    public List<String> getTestStepsFieldIds() {
        return testStepsFieldIds;
    }

    @NotNull
    public Set<String> getWorkItemReadOnlyFields(){
        // readOnlyFields is inherited; null is exposed as the shared immutable empty set, so
        // callers must not add to the result.
        return readOnlyFields == null ? Collections.EMPTY_SET : readOnlyFields;
    }

    @NotNull
    private Map<String, String> editorProperties = new HashMap<String, String>();

    public void setEditorProperties(@NotNull Map<String, String> editorProperties) {
        // Merges into the existing map: keys in the argument overwrite, others are kept.
        this.editorProperties.putAll(editorProperties);
    }

    @NotNull
    public Map<String, String> getEditorProperties() {
        // The live map is returned, so callers' changes reach this item.
        return editorProperties;
    }

    @Nullable
    public String getFeatureSelectionId() {
        return featureSelectionId;
    }

    public void setFeatureSelectionId(@NotNull String featureSelectionId) {
      this.featureSelectionId = featureSelectionId;
    }
}
