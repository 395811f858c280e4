/*
 * Client side of an activity stream wiki macro. It shows a filter bar, requests rendered activity
 * HTML from the activity service, and layers behaviour on top of that HTML. process takes the
 * macro element's last child as the content element, installs one delegated listener on it and
 * loads the first page. Each refresh first tears down open comment editors and dots labels, then
 * replaces the content and rescans it for a "show_more" div and for overflowing
 * "activity_item_content" divs. Activities are recognised by ids starting with "activity:";
 * hovering one highlights it and may add an "add comment" label, and clicking one expands it and
 * may open an ActivityStreamAddCommentHandler.
 */
package com.cydevia.alm.ui.client.activity;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.EventListener;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RootPanel;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.tracker.ActivityDataService;
import com.cydevia.alm.ui.client.tracker.ActivityDataServiceAsync;
import com.cydevia.alm.ui.client.widgets.base.SearchBox;
import com.cydevia.alm.ui.client.wiki.AbstractMacroClient;
import com.cydevia.alm.ui.shared.wiki.activity.ActivityStreamMacroConfiguration;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActivityStreamMacroClient extends AbstractMacroClient {
    /**
     * getActivityId strips this prefix, so an element id of "activity:42" yields the activity id
     * "42".
     */
    private static final String ACTIVITY_ID_PREFIX = "activity:";
    /**
     * Static, so every macro instance and every comment handler sends its requests through this
     * one proxy.
     */
    protected static final ActivityDataServiceAsync activityService = (ActivityDataServiceAsync)CydeviaRPCRB.setTo(GWT.create(ActivityDataService.class));
    private final WikiMacro macro;
    private ActivityStreamMacroConfiguration configuration;
    private Element contentElement;

    private SearchBox searchBox;
    private Label showMoreButton;
    /**
     * Number of show-more clicks since the last filter or refresh-button action. refresh requests
     * top*(showMoreCount+1) items.
     */
    private int showMoreCount;
    /**
     * The currently highlighted activity, compared by identity so repeated mousemove events inside
     * it do nothing.
     */
    private Element lastOverActivity;
    private Element showMoreElement;
    /**
     * Open comment editors. An entry leaves this list when its comment is saved, when it is empty
     * and another activity is clicked, or on any refresh.
     */
    private ArrayList<ActivityStreamAddCommentHandler> lastCommentHandlers = new ArrayList<ActivityStreamAddCommentHandler>();
    /**
     * Dots labels now in the content. An entry is removed when its activity is clicked or when the
     * content is reloaded.
     */
    private ArrayList<ActivityStreamDots> dotsReferences = new ArrayList<ActivityStreamDots>();
    private Label lastCommentButton;
    private Label filterButton;
    private Label refreshButton;
    private Label progressLoader ;
    /**
     * Last text reported by the search box. It stays null until the box first reports a value and
     * is passed to the service as is.
     */
    private String filter;
    
    public ActivityStreamMacroClient(Element element, WikiMacro macro) {
        super(element);
        this.macro=macro;
        this.configuration=new ActivityStreamMacroConfiguration(macro);
    }

    /**
     * Called before every reload. All editors are detached, including ones holding unsaved text,
     * because their elements are about to be replaced. Errors from removing dots labels are
     * ignored.
     */
    private void cleanReferences() {
        showMoreElement=null;
        for(ActivityStreamAddCommentHandler commentHandler:lastCommentHandlers) {
            commentHandler.detach();
        }
        lastCommentHandlers.clear();
        for (ActivityStreamDots dots:dotsReferences) {
            try {
                dots.removeFromParent();
            } catch (Exception e) {
            }
        }
        dotsReferences.clear();
    }
    
    @Override
    public void process() {
        super.process();
        // The content area is taken to be the macro element's last child.
        contentElement=Element.as(element.getLastChild());
        // The listener sits on the container rather than on each activity, so content replaced
        // later by setInnerHTML needs no rebinding. It is installed before the first refresh.
        addContentEventHandler();
        refresh();
    }

    @Override
    @NotNull
    protected Panel createPanel() {
        return createFilterPanel();
    }
    
    @NotNull
    private Panel createFilterPanel() {
        createFilterBox();
        createRefreshButton();
        createProgressLoader();
        HorizontalPanel filterPanel = new HorizontalPanel();
        filterPanel.add(searchBox);
        filterPanel.add(progressLoader);
        filterPanel.add(refreshButton);
        // The search box takes half the row, the loader cell takes the rest, and the refresh icon
        // gets a fixed width of 16.
        filterPanel.setCellWidth(searchBox, "50%");
        filterPanel.setCellWidth(progressLoader, "100%");
        filterPanel.setCellVerticalAlignment(progressLoader, HasVerticalAlignment.ALIGN_MIDDLE);
        filterPanel.setCellWidth(refreshButton, "16");
        filterPanel.setCellVerticalAlignment(refreshButton, HasVerticalAlignment.ALIGN_MIDDLE);
        return filterPanel;
    }

    protected void createFilterButton() {
        filterButton=new Label();
        filterButton.setStylePrimaryName("activity_stream_filterbutton");
        filterButton.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                handleFilter();
            }
        });
        ImageElement filterIcon=Document.get().createImageElement();
        filterIcon.setSrc("/cydevia/ria/images/control/filter.gif");
        filterIcon.setTitle(Localization.getString("macro.activity-stream.filter"));
        filterButton.getElement().appendChild(filterIcon);
    }

    protected void createRefreshButton() {
        refreshButton=new Label();
        refreshButton.setStylePrimaryName("activity_stream_filterbutton");
        // The refresh icon runs handleFilter, so it reloads with the current filter and also drops
        // back to the first page.
        refreshButton.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                handleFilter();
            }
        });
        ImageElement filterIcon=Document.get().createImageElement();
        filterIcon.setSrc("/cydevia/ria/images/actions/refreshActivity.png");
        filterIcon.setTitle(Localization.getString("definition.refresh"));
        refreshButton.getElement().appendChild(filterIcon);
    }

    protected void createProgressLoader() {
        progressLoader=new Label();
        progressLoader.setStylePrimaryName("activity_stream_progress");
        ImageElement filterIcon=Document.get().createImageElement();
        filterIcon.setSrc("/cydevia/ria/images/loading16.gif");
        progressLoader.getElement().appendChild(filterIcon);
        // Hidden until refresh starts a request.
        progressLoader.setVisible(false);
    }

    protected void createFilterBox() {
        // A value change and Enter both store the new filter and reload from the first page.
        // Shift+Enter is ignored.
        searchBox = new SearchBox(-1, new  SearchBox.Listener(){

            public void valueChanged(String value) {
                filter=value;
                handleFilter();
            }

            public void enterPressed(String value) {
                filter=value;
                handleFilter();
            }

            public void shiftEnterPressed(String value) {
                // nothing
            }}, Localization.getString("macro.activity-stream.filter"), new Image("/cydevia/ria/images/control/filtericon.gif"));
    }

    protected void addContentEventHandler() {
        // DOM.setEventListener and DOM.sinkEvents take the older user.client Element type, hence
        // the cast.
        com.google.gwt.user.client.Element element = (com.google.gwt.user.client.Element)contentElement;
        DOM.setEventListener(element, new EventListener() {

            public void onBrowserEvent(Event event) {
                handleEventOnContent(event);
            }

        });
        // Only these three event types reach the listener. The switch in handleEventOnContent acts
        // only on click and mousemove.
        DOM.sinkEvents(element, Event.ONCLICK|Event.ONMOUSEMOVE|Event.ONMOUSEOUT);
    }

    protected void handleEventOnContent(Event event) {
        final EventTarget target = event.getEventTarget();
        // Walks from the event target up through its ancestors, handing every element with an
        // activity id to the matching handler. For example, a click on a span inside the element
        // "activity:42" reaches handleClickOnActivityElement with that element. The visitor
        // returns false once the content element itself is reached, and true otherwise.
        CydeviaGWTUtil.visitNodeAndParents(Node.as(target), new CydeviaGWTUtil.IDOMSimpleVisitor() {

            public boolean visit(Node node) {
                if (Element.is(node)) {
                    final Element element = Element.as(node);
                    String id = element.getId();
                    if (isActivityId(id)) {
                        switch (event.getTypeInt()) {
                        case Event.ONCLICK:
                            handleClickOnActivityElement(element);
                            break;
                        case Event.ONMOUSEMOVE:
                            handleOverActivityElement(element);
                            break;

                        default:
                            break;
                        }
                    }
                }
                if (node==contentElement) {
                    return false;
                }
                return true;
            }

        });
    }

    protected boolean isActivityId(String id) {
        // Null, empty, or ids without the "activity:" prefix return false.
        if (!JSSharedUtil.isEmptyString(id)&&id.startsWith(ACTIVITY_ID_PREFIX)) {
            return true;
        }
        return false;
    }

    /**
     * The activity's dots are expanded first, even when the user may not comment. The click then
     * removes the hover label and returns if an editor for this activity is already open.
     * Otherwise it closes empty editors and opens a new one, so editors holding typed text stay
     * open beside it.
     */
    protected void handleClickOnActivityElement(Element activityElement) {
        String activityId = getActivityId(activityElement);
        Iterator<ActivityStreamDots> iterator = dotsReferences.iterator();
        while (iterator.hasNext()) {
            final ActivityStreamDots dots = iterator.next();
            if (dots.isAsociatedToActivity(activityId)) {
                dots.handleClick();
                // Removing through the iterator avoids a ConcurrentModificationException while the
                // list is being walked.
                iterator.remove();
            }
        }
        if (!canUserAddComment(activityElement)) {
            return;
        }
        removeAddComment();
        
        
        if (isActivatedCommenting(activityId)) {
            return;
        }
        removeCommentHandlers();
        lastCommentHandlers.add(new ActivityStreamAddCommentHandler(this, activityElement, activityId));
    }

    private void removeCommentHandlers() {
        Iterator<ActivityStreamAddCommentHandler> iterator = lastCommentHandlers.iterator();
        while (iterator.hasNext()) {
            ActivityStreamAddCommentHandler handler = iterator.next();
            // Only editors with an empty text area are closed; an editor holding a draft keeps its
            // place in the list.
            if (handler.canDetach()) {
                handler.detach();
                iterator.remove();
            }
        }
    }

    public void commentSaved(ActivityStreamAddCommentHandler activityStreamAddCommentHandler) {
        // Called by a handler after its successful save, once it has already detached its own
        // widgets.
        lastCommentHandlers.remove(activityStreamAddCommentHandler);
    }

    protected boolean isActivatedCommenting(String activityId) {
        for (ActivityStreamAddCommentHandler handler :lastCommentHandlers) {
            if (activityId.equals(handler.activityId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This class marker decides whether the current user may open an editor. It is checked on
     * click and when deciding whether the hover label is active.
     */
    private boolean canUserAddComment(Element activityElement) {
        if (activityElement==null) {
            return false;
        }
        String className = activityElement.getClassName();
        if (className!=null && className.contains("activity_stream_user_can_comment_activity")) {
            return true;
        }
        return false;
    }

    /**
     * This class marker decides whether an add-comment label appears at all. Without
     * canUserAddComment the label is shown disabled.
     */
    private boolean canComment(Element activityElement) {
        if (activityElement==null) {
            return false;
        }
        String className = activityElement.getClassName();
        if (className!=null && className.contains("activity_stream_can_comment_activity")) {
            return true;
        }
        return false;
    }
    
    private String getActivityId(Element activityElement) {
        // Assumes the id carries the prefix, which callers check through isActivityId first; for
        // example "activity:42" gives "42".
        String id = activityElement.getId();
        return id.substring(ACTIVITY_ID_PREFIX.length());
    }
    
    protected void handleOverActivityElement(Element activityElement) {
        // Mousemove fires continuously, so the rest runs only when the pointer reaches a different
        // activity. The previous highlight and label are removed before the new ones are applied.
        if (lastOverActivity==activityElement) {
            return;
        }
        handleMouseOut();
        addCommentButton(activityElement);
        lastOverActivity=activityElement;
        lastOverActivity.getStyle().setBackgroundColor("#fff68a");
    }

    private void addCommentButton(Element activityElement) {
        if (!canComment(activityElement)) {
            return;
        }
        // No label is added while an editor is already open for this activity.
        String activityId = getActivityId(activityElement);
        if (isActivatedCommenting(activityId)) {
            return;
        }
        // A new label is made on each hover, since handleMouseOut removed the previous one. The
        // else branch overrides the primary style with the disabled style and adds a tooltip.
        lastCommentButton=new Label(Localization.getString("macro.activity-stream.addComment"));
        lastCommentButton.setStylePrimaryName("activity_stream_addcomment");
        if (canUserAddComment(activityElement)) {
            lastCommentButton.setStylePrimaryName("activity_stream_addcomment");
            lastCommentButton.addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent event) {
                    handleClickOnActivityElement(activityElement);
                }
            });
        } else {
            lastCommentButton.setStylePrimaryName("activity_stream_addcomment_disabled");
            lastCommentButton.setTitle(Localization.getString("macro.activity-stream.addCommentDisabled"));
        }
        // Attaching through the root panel makes the click handler live before the element is
        // moved into the activity.
        RootPanel.get().add(lastCommentButton);
        
        // The label goes into the first element inside the activity with id
        // "activity_stream_comment_cell". Returning false there ends the search.
        CydeviaGWTUtil.visitDOMElements(activityElement, new CydeviaGWTUtil.DefaultDOMVisitor() {
            @Override
            public boolean visit(Node node) {
                if (Element.is(node)) {
                    final Element element = Element.as(node);
                    String id = element.getId();
                    if ("activity_stream_comment_cell".equals(id)) {
                        element.appendChild(lastCommentButton.getElement());
                        return false;
                    }
                }
                return true;
            }
        });
        
    }

    protected void handleMouseOut() {
        // Clears the highlight and removes the hover label. It is reached from
        // handleOverActivityElement whenever the pointer moves to another activity.
        if (lastOverActivity!=null) {
            lastOverActivity.getStyle().clearBackgroundColor();
            lastOverActivity=null;
            removeAddComment();
        }
    }

    protected void removeAddComment() {
        // The reference is kept after removal. Repeated calls are tolerated because exceptions
        // from removeFromParent are ignored.
        if (lastCommentButton!=null) {
            try {
                lastCommentButton.removeFromParent();
            } catch (Exception e) {}
        }
    }
    
    private void procesShowMoreDiv() {
        // A last child div with id "show_more" marks that more items exist. Its content is
        // replaced by the single reused show-more button.
        Node lastChild=contentElement.getLastChild();
        if (Element.is(lastChild)) {
            Element lastElement = Element.as(lastChild);
            if ("show_more".equals(lastElement.getId())) {
                showMoreElement=lastElement;
                createShowMoreButton();
                showMoreElement.setInnerHTML("");
                showMoreElement.appendChild(showMoreButton.getElement());
            }
        }
    }

    protected void processLongContent(Element parentElement) {
        // Matching divs are collected first and measured afterwards. On Internet Explorer the
        // measuring is deferred by a 10 ms timeout.
        final ArrayList<Element> elementsToProcess = new ArrayList<Element>();
        NodeList<Element> divs = parentElement.getElementsByTagName("div");
        for (int i = 0; i < divs.getLength(); i++) {
            Element div = divs.getItem(i);
            String id = div.getId();
            if ("activity_item_content".equals(id)) {
                elementsToProcess.add(div);
            }
        }
        if (JSUtil.isMSIE) {
            JSContext.setJSTimeout(new IJSCallback() {
                @Override
                public void callBack() {
                    processElementsWithLongContent(elementsToProcess);
                }
            }, 10);
        } else {
            processElementsWithLongContent(elementsToProcess);
        }
    }

    protected void processElementsWithLongContent(ArrayList<Element> elementsToProcess) {
        for (Element div : elementsToProcess) {
            int scrollHeight = div.getScrollHeight();
            int offsetHeight = div.getOffsetHeight();
            // A 5 px tolerance applies. For example, an offsetHeight of 100 with a scrollHeight of
            // 103 gives 98 > 100, which is false, so the height is cleared. A scrollHeight of 120
            // gives 115 > 100, so a dots label is added.
            if (scrollHeight-5>offsetHeight) {
                addDotsResizer(div);
            } else {
                div.getStyle().clearHeight();
            }
        }
        elementsToProcess.clear();
    }

    private void addDotsResizer(final Element element) {
        // Walks up from the content div to its enclosing activity element to get the id. The dots
        // label is then inserted directly after the content div, inside its parent.
        CydeviaGWTUtil.visitNodeAndParents(element, new CydeviaGWTUtil.IDOMSimpleVisitor() {

            public boolean visit(Node node) {
                if (Element.is(node)) {
                    final Element element2 = Element.as(node);
                    String id = element2.getId();
                    if (isActivityId(id)) {
                        ActivityStreamDots dots = new ActivityStreamDots(getActivityId(element2), element);
                        dotsReferences.add(dots);
                        element.getParentElement().insertAfter(dots.getElement(), element);
                        return false;
                    }
                }
                return true;
            }

        });
    }

    protected void createShowMoreButton() {
        // The button is created once and reused across reloads. Later calls only reset its text
        // and style from the loading state set by a click.
        if (showMoreButton==null) {
            showMoreButton = new Label();
            showMoreButton.setText(Localization.getString("macro.activity-stream.showMore"));
            showMoreButton.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
            showMoreButton.setStylePrimaryName("activity_stream_showmore");
            showMoreButton.addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent event) {
                    showMoreButton.setText(Localization.getString("macro.activity-stream.loading"));
                    showMoreButton.setStylePrimaryName("activity_stream_showmore_loading");
                    // Each click asks for one more page. With a top of 10 and this count going
                    // from 0 to 1, the next request asks for 20 items.
                    showMoreCount++;
                    refresh();
                }
            });
            RootPanel.get().add(showMoreButton);
        } else {
            showMoreButton.setText(Localization.getString("macro.activity-stream.showMore"));
            showMoreButton.setStylePrimaryName("activity_stream_showmore");
        }
    }
    
    private void replaceContent(String content) {
        // The old activity elements are about to be discarded, so the next mousemove treats any
        // activity as new. The show-more div is processed before long content is measured.
        lastOverActivity=null;
        contentElement.setInnerHTML(content);
        procesShowMoreDiv();
        processLongContent(contentElement);
    }

    protected void setTextElementStyle(Element element) {
        element.getStyle().setFontSize(11., Style.Unit.PX);
        element.getStyle().setBorderWidth(1., Style.Unit.PX);
        element.getStyle().setBorderStyle(Style.BorderStyle.SOLID);
        element.getStyle().setBorderColor("#c7c7c7");
    }

    /**
     * References are cleaned before the request, so hover labels, editors and dots never point at
     * replaced content. The loader stays visible until either callback runs. With a top of 10 and
     * no show-more clicks, 10 items are requested.
     */
    protected void refresh() {
        cleanReferences();
        progressLoader.setVisible(true);
        activityService.renderActivities(macro,filter, configuration.getTop()*(showMoreCount+1), getUiRole(),
            new RPCCallback<String>() {

                public void callback(String result) {
                    replaceContent(result);
                    progressLoader.setVisible(false);
                }
                
                @Override
                public boolean handleError(Throwable caught) {
                    progressLoader.setVisible(false);
                    return super.handleError(caught);
                }
            });
    }
    
    /**
     * Reads uiRole from the global CYDEVIA_PAGE object in the host window.
     */
    @Nullable 
    public native static String getUiRole() /*-{
        return $wnd.CYDEVIA_PAGE.uiRole;
    }-*/;


    protected void handleFilter() {
        // Any change of filter, or a click on the refresh icon, starts again from the first page.
        showMoreCount=0;
        refresh();
    }

}
