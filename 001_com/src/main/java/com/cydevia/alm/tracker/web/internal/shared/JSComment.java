/*
 * Models a work item comment and its reply thread as a key-value list object and renders it as
 * HTML. Each comment keeps its replies in a lazily created child list and may point to a parent.
 * The tree can therefore be walked down for rendering, cloning, resolving and change detection,
 * and up for the root, the nesting level and the element id. Rendering starts at level zero and
 * recurses into replies with growing indentation, adding status, id, title, author, date,
 * visibility and text. Flags such as wasResolved and canResolveComment are plain fields, not
 * values set through setValue.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.alm.projects.web.shared.JSHat;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a workitem comment.
 */
public class JSComment extends JSUIListObject {
    private static final long serialVersionUID = 1L;

    public final static String PROTO = "Comment";

    /**
     * Keys into the superclass value map, read and written by the accessors below.
     */
    public final static String KEY_AUTHOR                  = "author";
    public final static String KEY_IMPORTED_AUTHOR         = "importedAuthor";
    public final static String KEY_CREATED                 = "created";
    public final static String KEY_TEXT                    = "text";
    public final static String KEY_PARENT_COMMENT          = "parentComment";
    public final static String KEY_PARENT_COMMENT_ID       = "parentCommentId";
    public final static String KEY_TITLE                   = "title";
    public final static String KEY_VISIBLE_TO              = "visibleTo";
    public final static String KEY_CHILD_COMMENTS          = "childComments";
    public final static String KEY_RESOLVED_COMMENT        = "resolvedComment";

    public String parentUri;
    public JSObjectId refferedWorkItemId;
    
    /**
     * Plain fields, not map values. resolveOnly and canResolveComment are only stored and returned
     * here. wasResolved, when set, makes renderTableDataRow show a resolved or reopened status and
     * skip the replies.
     */
    private boolean resolveOnly;
    private Boolean wasResolved;
    public boolean secure;
    
    /**
     * Added to the id of the root comment in getRootCommentElementId; for id "5" the result is
     * "cydevia-comment:5".
     */
    public final static String COMMENT_ID_PREFIX="cydevia-comment:";
    public final static String COMMENT_ID_PREFIX_WITHOUT_DOUBLE_COLUMN="cydevia-comment";
    
    private boolean canResolveComment;

    public JSComment() {
    }
    
    public JSComment(String uri, Map values) {
        super(uri,values);
    }
    
    /**
     * Deep-copies the thread. Each child is cloned recursively first, then the values are copied
     * and the child list is set to the clones, so the copy holds its own reply objects.
     */
    public Object myClone() {
        ArrayList<JSComment> childs=new ArrayList<JSComment>();
        if ( getChildComments()!=null) {
            for (JSComment element : getChildComments()) {
                childs.add((JSComment)element.myClone());
            }
        }
        JSComment result=new JSComment();
        super.copyValuesTo(result);
        result.setChildComments(childs);
        return result;
    }
    
    private void setChildComments(List<JSComment> childs) {
        setValue(KEY_CHILD_COMMENTS,childs);
    }
    
    public JSUser getAuthor() {
        return (JSUser) getValue(KEY_AUTHOR);
    }
    
    public String getImportedAuthor() {
        return (String) getValue(KEY_IMPORTED_AUTHOR);
    }

    public void setAuthor(JSUser author) {
        setValue(KEY_AUTHOR, author);
    }
        
    /**
     * Accepts either a JSDate or a plain Date in the map, wrapping the latter in a new JSDate on
     * each call; any other value, including a missing one, gives null.
     */
    public JSDate getCreated() {
        Object value=getValue(KEY_CREATED);
        if (value instanceof JSDate) {
            return (JSDate) value;
        }else if (value instanceof Date) {
            return new JSDate((Date) value);
        }else {
            return null;
        }
    }

    public void setCreated(JSDate created) {
        setValue(KEY_CREATED, created);
    }
    
    public void setTitle(String title) {
        setValue(KEY_TITLE, title);
    }

    /**
     * Sets the flag on this comment and, through resolveComment, on every reply below it, so a
     * whole thread is resolved or reopened together.
     */
    public void setResolvedComment(boolean resolved) {
    	resolveComment(resolved, this);
    }
    
    /**
     * Recurses depth first. getChildComments supplies an empty list where none exists, so leaf
     * comments end the recursion and gain an empty child list as a side effect.
     */
    private void resolveComment(boolean resolved, JSComment comment) {
    	comment.setValue(KEY_RESOLVED_COMMENT, resolved);
    	List<JSComment> comments = comment.getChildComments();
    	for (JSComment c : comments) {
    		resolveComment(resolved, c);
    	}
    }

	/**
	 * A missing or non-Boolean value counts as not resolved.
	 */
	public boolean isResolvedComment() {
		Object object = getValue(KEY_RESOLVED_COMMENT);
		return object instanceof Boolean ? (Boolean)object : false;
	}
    
    /**
     * Reads either a JSText, taking its plain text, or a String, then passes it through
     * StringUtils.getNotNullTrimmed; callers rely on the declared non-null result.
     */
    @NotNull
    public String  getText() {
        String text;
        Object value=getValue(KEY_TEXT);
        if (value instanceof JSText) {
            text=((JSText)value).getText();
        }else {
            text=(String) value;
        }
        return StringUtils.getNotNullTrimmed(text);
    }
        
    /**
     * Renders comments text.
     */
    public void renderText(IHTMLBuilder builder) {
        // A JSText renders itself; a plain String is escaped with formatting before it is appended
        // as HTML.
        Object value=getValue(KEY_TEXT);
        if (value instanceof JSText) {
            JSText text=(JSText) value; 
            text.render(builder, false, true);
        }else {
            builder.appendHTML(builder.escapeWithFormatting((String) value));
        }
    }
    
    public void setText(String text) {
        setValue(KEY_TEXT, text);
    }

    
    public String getIconUrl() {
        return null;
    }

    public String getLabel() {
        return null;
    }

    public String getTooltip() {
        return null;
    }
    
    /**
     * Returns an editable list.
     */
    public List<JSComment> getChildComments() {
        // The new empty list is stored in the map, so the list returned is the live one and
        // callers' additions become part of the comment; the result is never null.
        List<JSComment> list=(List<JSComment>) getValue(KEY_CHILD_COMMENTS);
        if (list == null) {
            list = new LinkedList<JSComment>();
            setChildComments(list);
        }
        return list;
    }
    
    public String getTitle() {
        return (String) getValue(KEY_TITLE);
    }

    public List getVisibleTo() {
        return (List) getValue(KEY_VISIBLE_TO);
    }
    
    /**
     * Propagates the added flag to every reply, recursively through each child's own setAdded.
     */
    public void setAdded(boolean value) {
        super.setAdded(value);
        List subComments = getChildComments();
        if (subComments!=null) {
            for (Iterator iter = subComments.iterator(); iter.hasNext();) {
                JSComment child = (JSComment) iter.next();
                child.setAdded(value);
            }
        }
    }

    public String getParentCommentId() {
        return (String)getValue(KEY_PARENT_COMMENT_ID);
    }
    
    public JSComment getParentComment() {
        return (JSComment)getValue(KEY_PARENT_COMMENT);
    }    
    
    /**
     * Removes the first four characters of each non-null id, the "hat:" prefix that
     * renderDedicatedSection matches, so "hat:dev" yields "dev". Null ids are skipped, and a
     * missing list gives an empty result.
     */
    public List getVisibleToParsed() {
        List hats=(List) getValue(KEY_VISIBLE_TO);
        List result=new ArrayList();
        if (hats==null) {
            return result;
        }
        for (Iterator iter = hats.iterator(); iter.hasNext();) {
            String id = (String) iter.next();
            if (id!=null) {
                id=id.substring(4);
                result.add(StringUtils.getNullOrNotEmpty(id));
            }
        }
        return result;
    }
    
    public void setVisibleTo(List ids) {
        setValue(KEY_VISIBLE_TO, ids);
    }

    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip) {
        renderText(builder);
    }
    
    /**
     * Compact rendering: the text in a black span, then on a new line the creation date, a
     * localized "by" and the author. The imported author name is used instead of the user when it
     * is set.
     */
    public void renderForModule(IHTMLBuilder builder) {
        builder.appendElementStart("span", null, "color: black;", null);
        renderText(builder);
        builder.appendElementEnd("span");

        builder.appendHTML("<br />");
        JSRendererFactory.getInstance().render(builder, getCreated(), false, true);
        
        builder.appendText(" " + Localization.getString("richtext.sidebar.comments.by") + " ");                    
        
        if ( getImportedAuthor()!=null) {
            JSRendererFactory.getInstance().render(builder, getImportedAuthor(), false, true);
        }else {
            JSRendererFactory.getInstance().render(builder, getAuthor(), false, true);
        }
    }

    
    public String getId() {
        return (String) getValue("id");
    }    
        
    /**
     * Entry point for list rendering. wrap is ignored and no hats are passed, so the visibility
     * section never appears from here.
     */
    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap) {
        renderTableDataRow(builder, null, keys, withLinks);
    }
    
    /**
     * Starts the recursion at level zero, with this comment's id as the thread id.
     */
    public void renderTableDataRow(IHTMLBuilder builder, List availableHats, List keys, boolean withLinks) {
        renderTableDataRow(builder, 0, getId(), availableHats, keys, withLinks);
    }

    /**
     * Renders a header block (status, id, title, author and date, visibility) and a text block,
     * both indented by level*20 pixels, then recurses into replies at level+1. A reply at level 2
     * gets padding-left:40px. mainThreadId, keys and withLinks are only passed down.
     */
    private void renderTableDataRow(IHTMLBuilder builder, int level, String mainThreadId, List availableHats, List keys, boolean withLinks) {
        String padding="padding-left:"+(level*20)+"px";
        
       
        builder.appendElementStart("div",null,"width:auto;"+padding, null);

        builder.appendElementStart("div",null,"padding-top:4px;background-color:#F2F7FB;", null);

        // An explicit wasResolved puts the resolved or reopened status first.
        if (wasResolved != null) {
            renderCommentStatus(builder, wasResolved);
        }
        // In print output a resolved top-level comment is also labelled as resolved. Replies are
        // not labelled, even though resolving sets their flag too.
        if ( builder.isPrint() && getParentComment()==null && isResolvedComment() ) {
        	renderCommentStatus(builder, isResolvedComment());
        }
        
        
        renderID(builder);
        
        // A missing or empty title still leaves a single space between the id and the author line.
        if (getTitle()!=null && getTitle().length()>0) {
            
            builder.appendElementStart("span",null,"font-weight:bold",null);
            builder.appendText(" "+getTitle()+ " ");
            builder.appendElementEnd("span");
            
            
        }else {
            builder.appendText(" ");
        }

        // Author and date are rendered into separate builders so that their HTML can be passed as
        // the two arguments of the localized message.
        IHTMLBuilder commentedBy = builder.createNewBuilder();
        commentedBy.appendElementStart("span", null, "font-weight:bold", null);

        JSRendererFactory.getInstance().render(commentedBy, getAuthor(), false, true);
        commentedBy.appendElementEnd("span");

        IHTMLBuilder commentedOn = builder.createNewBuilder();
        JSRendererFactory.getInstance().render(commentedOn, getCreated(), false, true);

        builder.appendHTML(Localization.getString("form.workitem.message.commmentedByOn", commentedBy.toString(), commentedOn.toString()));
        
        renderDedicatedSection(builder, availableHats);
        builder.appendElementEnd("div");//close for 	width:auto;

        builder.appendElementEnd("div");//close for previous		

        builder.appendElementStart("div",null,"width:auto;"+padding, null);

        this.renderText(builder);

        builder.appendHTML("</div>");
        // When wasResolved is set, only this comment is shown. Otherwise every reply follows,
        // except any that lacks a creation date or an author.
        List<JSComment> subComments = wasResolved != null ? null : getChildComments();
        
        int levelDown=level+1;
        if (subComments!=null) {
            for (Iterator iter=subComments.iterator();iter.hasNext();) {
                JSComment subComment = (JSComment) iter.next();
                if (subComment.getCreated()!=null && subComment.getAuthor()!=null) {
                    subComment.renderTableDataRow(builder, levelDown, mainThreadId, availableHats, keys, withLinks);
                }
            }
        }
    }
    
    /**
     * Resolved uses grey text and the resolved icon; reopened uses green text and the reopen icon.
     * The label goes both to the image and into the visible text.
     */
    private void renderCommentStatus(IHTMLBuilder builder, boolean wasResolved) {
    	String color = wasResolved? "7C7C7C" : "418F36";
    	String icon = wasResolved? "/cydevia/ria/images/actions/resolved.png" : "/cydevia/ria/images/actions/arrow_reopen.png";
    	String label = wasResolved? Localization.getString("form.workitem.message.comment.resolved") : Localization.getString("form.workitem.message.comment.reopened");
    	
    	builder.appendElementStart("span",null,"font-weight:bold;color:#" + color + ";", null);
    	builder.appendImage(icon, null, "margin-right: 4px;", label);
    	builder.appendText(label);
    	builder.appendElementEnd("span");
    }
    
    /**
     * Gives " #7" for a top-level comment, and for a reply " #7 (<reply-to label> #3 <root
     * title>)", where the root title is left out when it is empty. Nothing is written when the id
     * is empty.
     */
    private void renderID(IHTMLBuilder builder) {
        String id = getId();
        if (id!=null && id.length()>0) {
            builder.appendText(" #");
            builder.appendText(id);
            
            if (getParentComment()!=null) {
                builder.appendText(" (");
                builder.appendText(Localization.getString("form.workitem.message.replyTo"));
                builder.appendText(" #");
                builder.appendText(getParentComment().getId());
                if (getRootComment()!=null && getRootComment().getTitle()!=null && getRootComment().getTitle().length()>0) {
                    builder.appendText(" ");
                    builder.appendElementStart("span",null,"font-weight:bold;", null);
                    builder.appendText(getRootComment().getTitle());
                    builder.appendElementEnd("span");
                    builder.appendText(")");
                }else {
                    builder.appendText(")");
                }
            }
        }
    }
    
    /**
     * Follows parent links up to the comment that has no parent; a top-level comment returns
     * itself.
     */
    public JSComment getRootComment() {
        JSComment root=this;
        JSComment parent=null;
        while ((parent=root.getParentComment())!=null) {
            root=parent;
        }
        return root;
    }
    
    /**
     * Shown only when per-view visibility is enabled in the UI config, the comment is top-level,
     * visibleTo is non-empty and hats are supplied. Each supplied hat whose id appears in
     * visibleTo as "hat:"+id is rendered into its own builder. The results are joined with the
     * localized comma separator. If none match, the message still appears, with an empty list.
     */
    private void renderDedicatedSection(IHTMLBuilder builder, List availableHats) {
        if (!UiContextFactory.getInstance().config().enablePerViewVisbilityOfComments()) {
            return;
        }
        if (getParentComment()!=null) { //don't render info in nested comments
            return;
        }
        if (getVisibleTo()==null || getVisibleTo().size()<=0 || availableHats==null) {
            return;
        }
        builder.appendElementStart("span",null,"", null);
        List<String> renderedHats = new ArrayList<String>();
        for (Iterator iter=availableHats.iterator();iter.hasNext();) {
            JSHat hat = (JSHat) iter.next();
            if (this.getVisibleTo()!=null && this.getVisibleTo().contains("hat:"+hat.getId())) {
                IHTMLBuilder b = builder.createNewBuilder();
                hat.render(b, true, true);
                renderedHats.add(b.toString());
            }
        }
        builder.appendHTML(Localization.getString("form.workitem.message.comment.visibleTo",JSSharedUtil.join(renderedHats, Localization.getString("definition.commaSpace"))));
        builder.appendElementEnd("span");
    }
    
    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap) {
    }

    /**
     * Detects changes only through the reply tree: it returns true as soon as any reply, at any
     * depth, is marked added or reports itself modified. The comment's own values are not checked.
     */
    public boolean isModified() {
        List childComments = getChildComments();
        if (childComments==null) {
            return false;
        }
        
        for (Iterator iter=childComments.iterator();iter.hasNext();) {
            JSComment child = (JSComment) iter.next();
            if (child.isAdded()) {
                return true;
            }
            if (child.isModified()) {
                return true;
            }
        }
        return false;
    }
    
    public void setResolveOnly(boolean resolveOnly) {
        this.resolveOnly = resolveOnly;
    }
 
    public boolean isResolveOnly() {
        return resolveOnly;
    }
    
    public void setWasResolved(Boolean wasResolved) {
        this.wasResolved = wasResolved;
    }

    public List getFieldIdsForRendering() {
        return null;
    }

    public String getPrototypeName() {
        return PROTO;
    }

    public Object cloneForRendering() {
        return null;
    }

    public void renderTableEnd(IHTMLBuilder builder) {
        builder.appendElementEnd("div");
    }

    /**
     * The div opened here and closed by renderTableEnd wraps the rows written by
     * renderTableDataRow.
     */
    public void renderTableStart(IHTMLBuilder builder) {
        builder.appendElementStart("div",null,"width:100%;",null);
    }

    /**
     * Compares the reply lists first, element by element through JSSharedUtil.areEqual, and then
     * defers to the superclass for the remaining values. Calling getChildComments on either side
     * can store an empty child list in that comment.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj==null) {
            return false;
        }
        
        List<JSComment> otherChildComments = ((JSComment) obj).getChildComments();
        if (otherChildComments==null) {
            otherChildComments = Collections.emptyList();
        }
        
        List<JSComment> childComments=this.getChildComments();
        if (childComments==null) {
            childComments = Collections.emptyList();
        }
        
        if (!JSSharedUtil.areEqual(childComments, otherChildComments)) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Recurses up to the top-level comment, so every reply in a thread shares the root's element
     * id; all replies under comment 5 give cydevia-comment:5.
     */
    public String getRootCommentElementId() {        
        return getParentComment()!=null?getParentComment().getRootCommentElementId():COMMENT_ID_PREFIX+getId();
    }

    /**
     * Counts parent links: a top-level comment is level 0, a reply to it 1, and a reply to that
     * reply 2. This matches the indentation level used when rendering starts from the root.
     */
    public int computeLevel() {
        int level = 0;
        JSComment parentComment = this.getParentComment();
        while(parentComment != null) {
            parentComment = parentComment.getParentComment();
            level++;
        }
        return level;
    }

	public void setCanResolveComment(boolean canResolveComment) {
		this.canResolveComment = canResolveComment;
	}

	public boolean canResolveComment() {
		return canResolveComment;
	}
}
