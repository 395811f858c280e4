/*
 * Page widget for managing project templates: a toolbar row above a manage area that holds a
 * fixed-width topic column and a workplace. render registers three topic views (an AllTopicView
 * that is given the shared view list, a CydeviaTemplatesTopicView and a UserDefinedTopicView),
 * adds a link button and selects the AllTopicView. The views call back through TopicViewListener:
 * topicSelected hides the other views, restyles the labels, shows the chosen view in the workplace
 * and disables the item actions, while onItemSelected stores the item, re-enables the actions and
 * passes the selection to the shown view. The toolbar handlers open ProjectTemplatesDialogPage
 * dialogs or a download window, using selectedView and selectedItem. The constructor must run
 * before render, because render adds labels to the topic column built in createManageArea.
 */
package com.cydevia.alm.ui.shared.wiki.template;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.http.client.URL;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.cydevia.alm.projects.web.shared.JSProjectTemplate;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedList;
import java.util.List;

public class WRProjectTemplates extends JSPageWidget implements AbstractTopicView.TopicViewListener {

  /**
   * Created on the first css2 call and shared by every instance, so the stylesheet is injected
   * only once.
   */
  private static CssBundle CSSB;
  
  /**
   * Registration order sets the order of labels in the topic column; the list stays empty until
   * render runs.
   */
  private List<AbstractTopicView> views = new LinkedList<AbstractTopicView>();
  private HTMLComposite topics;
  private HTMLContainer workplace;
  
  private HTMLComposite rootHolder;
  
  /**
   * Null until the first onItemSelected; topicSelected does not clear it, it only disables the
   * buttons that read it.
   */
  private HTMLTopicViewItem selectedItem;
  private AbstractTopicView selectedView;
  
  private ToolbarButton edit;
  private ToolbarButton duplicate;
  private ToolbarButton uploadTemplate;
  private ToolbarButton downloadTemplate;
  private HTMLContainer topicWindow;
  /**
   * Read once from the workbench init data; it gates duplicate and the upload button and is passed
   * to every dialog page.
   */
  private boolean hasModifyPermission;

  public static final CSS css2() {
    if (CSSB == null) {
      CSSB = GWT.create(CssBundle.class);
      CSSB.css().ensureInjected();
    }
    return CSSB.css();
  }

  public WRProjectTemplates(JSPageWidgetEnum widgetEnum) {
    super(widgetEnum);

    hasModifyPermission = Workbench.getInstance().getInitData().hasModifyPermission;

    rootHolder = new HTMLComposite();
    rootHolder.setLayout(new RowLayout(true, "0", css2().widthheight100percent(), null));

    
    RowLayout.Data toolbarLayout = new RowLayout.Data(css2().toolbarCell());
    JSToolbar toolbar = createToolbar();
    rootHolder.addChild(toolbar, toolbarLayout);

    RowLayout.Data manageAreaLayout = new RowLayout.Data(css2().viewAreaCell());
    HTMLComposite manageArea = createManageArea();
    rootHolder.addChild(manageArea, manageAreaLayout);
    
    // Each resize event schedules its own timer, so updateViewSize runs 500 ms after every event.
    Window.addResizeHandler(new ResizeHandler() {
      @Override
      public void onResize(ResizeEvent event) {
        new CydeviaTimer() {
          @Override
          public void run() {
            updateViewSize();
          }
        }.schedule(500);
      }
    });
  }

  @Override
  public void render(IHTMLJsBuilder builder) {
    // The AllTopicView is handed the same list object that the registerView calls below fill,
    // itself included.
    AllTopicView defaultView = new AllTopicView(this, views);
    registerView(defaultView);
    registerView(new CydeviaTemplatesTopicView(this));
    registerView(new UserDefinedTopicView(this));
    
    JButton POPLink = new JButton(Localization.getString("administration.project.cydeviaPOPTemplates"), "/cydevia/ria/images/actions/start_link.gif", Localization.getString("administration.project.getMoreCydeviaPOPTemplates"), new IJSEventHandler() {
      public void handleEvent(Event event, Node target) {
        JSUtil.openInNewWindow("http://extensions.example/searches?category=1-templates&utm_source=product&utm_medium=link&utm_campaign=administration", null);
      }
    }, false, AbstractTopicView.css().POPLink());
    // Added after the three topic labels, so the link sits below them in the topic column.
    topics.addChild(POPLink, null);
    
    // Selecting the default view here calls its onShow and puts its content into the workplace
    // before the root is rendered.
    topicSelected(defaultView);
   
    registerChild(rootHolder);
    rootHolder.render(builder);
  }

  /**
   * topics must already exist, which the constructor ensures through createManageArea.
   */
  private void registerView(AbstractTopicView view) {
    topics.addChild(view.getTopicLabel(), null);
    views.add(view);
  }

  private HTMLComposite createManageArea() {
    HTMLComposite manageArea = new HTMLComposite();
    manageArea.setLayout(new RowLayout(false, "0", css2().widthheight100percent(), null));

    topicWindow = new HTMLContainer();
    // The topic column is 210 px wide and scrolls vertically when the labels do not fit.
    topicWindow.setStyles("width: 210px;overflow-y: auto;overflow-x: hidden;");
   
    topics = new HTMLComposite();
    topics.setLayout(new RowLayout(true, "10", null, "width: 100%;"));
    topicWindow.setContent(topics);
    manageArea.addChild(topicWindow, null);
    
    workplace = new HTMLContainer();
    workplace.setCssClass(css2().overflowAuto());

    RowLayout.Data layoutData  = new RowLayout.Data(css2().widthheight100percent());
    manageArea.addChild(workplace, layoutData);

    return manageArea;
  }
  
  private JSToolbar createToolbar() {
    JSToolbar toolbar = new JSToolbar();
    edit = new ToolbarButton(Localization.getString("administration.project.button.properties"),
          "/cydevia/ria/images/actions/edit.gif",
          Localization.getString("administration.project.showTemplateProperties.tooltip"),
          new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
              ProjectTemplatesDialogPage.ProjectTemplatesAction editAction;
              // Default templates open with SHOW and all others with EDIT, so the dialog page gets
              // the mode from the template.
              if(selectedItem.getTemplate().defaultTemplate) {
                editAction = ProjectTemplatesDialogPage.ProjectTemplatesAction.SHOW;
              } else {
                editAction = ProjectTemplatesDialogPage.ProjectTemplatesAction.EDIT;
              }
              // The dialog is registered as a child of the page before it is shown.
              Dialog<ProjectTemplatesDialogPage> dialog = new Dialog<ProjectTemplatesDialogPage>(new ProjectTemplatesDialogPage(selectedView, selectedItem, editAction, hasModifyPermission), Localization.getString("administration.project.projectTemplateProperties"), true);
              dialog.setWidth(570);
              dialog.setHeight(500);
              registerChild(dialog);
              dialog.show();
            }
          },
          true);
    toolbar.addControl(edit);

    duplicate = new ToolbarButton(Localization.getString("administration.project.button.duplicate"),
                                 null,
                                 Localization.getString("administration.project.duplicateExistingTemplate.title"),
                                 new IJSEventHandler() {
                                   public void handleEvent(Event event, Node target) {
                                     // The selected view and item are passed with DUPLICATE, so
                                     // the dialog works from whatever item was last selected.
                                     Dialog<ProjectTemplatesDialogPage> dialog = new Dialog<ProjectTemplatesDialogPage>(new ProjectTemplatesDialogPage(selectedView, selectedItem, ProjectTemplatesDialogPage.ProjectTemplatesAction.DUPLICATE, hasModifyPermission), Localization.getString("administration.project.duplicateProjectTemplate"), true);
                                     dialog.setWidth(500);
                                     dialog.setHeight(300);
                                     registerChild(dialog);
                                     dialog.show();
                                   }
                                 },
                                 true);
    toolbar.addControl(duplicate);
    
    HTMLContainer divider = new HTMLContainer();
    divider.setStyles("height: 20px; width: 0px; border-right: 1px dotted #7EAAC7; border-left: 1px dotted #ECF6FF;");
    toolbar.addControl(divider);
    
    downloadTemplate = new ToolbarButton(Localization.getString("definition.download"),
                                     "/cydevia/ria/images/actions/save.gif",
                                     Localization.getString("administration.project.downloadProjectTemplate.title"),
                                     new IJSEventHandler() {
                                       public void handleEvent(Event event, Node target) {
                                           // The id and default flag are joined first and the
                                           // whole string is encoded; for example, an id of "a b"
                                           // with a default template gives
                                           // "id=a%20b&default=true".
                                           String url = "/cydevia/template-download?id=" + selectedItem.getTemplate().id +
                                                   "&default=" + selectedItem.getTemplate().defaultTemplate;
                                           JSUtil.openInNewWindow(URL.encode(url), null);
                                       }
                                     },
                                     true);
    toolbar.addControl(downloadTemplate);
    
    uploadTemplate = new ToolbarButton(Localization.getString("definition.upload"),
                                              null,
                                              Localization.getString("administration.project.tooltip.uploadProjectTemplate"),
                                              new IJSEventHandler() {
                                                public void handleEvent(Event event, Node target) {
                                                  // Upload does not read selectedItem: it builds a
                                                  // fresh item around an empty template (all fields
                                                  // null, default false) with no listener, so it works
                                                  // with nothing selected.
                                                  HTMLTopicViewItem newItem = new HTMLTopicViewItem(new JSProjectTemplate(null, null, null, null, false, null), null);
                                                  Dialog<ProjectTemplatesDialogPage> dialog = new Dialog<ProjectTemplatesDialogPage>(new ProjectTemplatesDialogPage(selectedView, newItem, ProjectTemplatesDialogPage.ProjectTemplatesAction.UPLOAD, hasModifyPermission), Localization.getString("administration.project.tooltip.uploadProjectTemplate"), true);
                                                  dialog.setWidth(500);
                                                  dialog.setHeight(300);
                                                  registerChild(dialog);
                                                  dialog.show();
                                                }
                                              },
                                              !hasModifyPermission);
    toolbar.addControl(uploadTemplate);
    
    return toolbar;
  }

  /**
   * The first loop hides every other view that reports itself selected; the chosen view is left
   * alone here and shown in the second loop.
   */
  public void topicSelected(final AbstractTopicView selectedView) {
    this.selectedView = selectedView;
    for (AbstractTopicView view : views) {
      if(selectedView != view && view.isSelected()) {
        view.onHide();
      }
    }
    
    // The item buttons are disabled because the last selected item may belong to the view being
    // left; upload is not touched.
    edit.setEnabled(false);
    duplicate.setEnabled(false);
    downloadTemplate.setEnabled(false);
    for (AbstractTopicView view : views) {
      if(view==selectedView) {
        view.getTopicLabel().setCssClass(AbstractTopicView.css().topicSelected());
        view.getTopicLabel().setIconUrl("/cydevia/ria/images/documents/template_topic_open.gif");
        // onShow runs before the content widget is placed, so a view that loads asynchronously
        // shows its progress state when it appears.
        view.onShow();
        workplace.setContent(view.getContentWidget());
      } else {
        view.getTopicLabel().setCssClass(AbstractTopicView.css().topic());
        view.getTopicLabel().setIconUrl("/cydevia/ria/images/documents/template_topic_closed.gif");
      }
    }
  }

  @Override
  public void onItemSelected(HTMLTopicViewItem item) {
    selectedItem = item;
    edit.setEnabled(true);
    // Duplicate depends on the modify permission, while properties and download become available
    // whenever an item is selected.
    duplicate.setEnabled(hasModifyPermission);
    downloadTemplate.setEnabled(true);
    // The selection goes to every view that reports itself selected, which after topicSelected is
    // normally just the shown view.
    for (AbstractTopicView view : views) {
      if(view.isSelected()) {
        view.selectItem(item);
      }      
    }
  }

  /**
   * Each view keeps the dto it loaded itself, so a late load of another view leaves the selected
   * view's dto alone.
   */
  public void onViewLoaded(AbstractTopicView view) {
    // Re-fits the workplace height once a view has put its loaded content in place.
    updateViewSize();
  }
  
  // Sizes the workplace to the pixel height of the nearest ancestor with an explicit height.
  private void updateViewSize() {
    Element workEl = workplace.getJDOM();
    Element parentWithHeightSet = findParentWithHeightSet(workEl);
    // The null checks come after the search, because findParentWithHeightSet already returns null
    // for a null element.
    if(workEl == null || parentWithHeightSet == null) {
      return;
    }
    // The ancestor's inline height has "px" stripped before parsing; for example, "640px" becomes
    // 640.0 and is set as 640 px on the workplace.
    workEl.getStyle().setHeight(Double.parseDouble(parentWithHeightSet.getStyle().getHeight().replaceAll("px", "")), Style.Unit.PX);
  }
  
  /**
   * Climbs recursively through parent elements and returns the first one with a non-empty inline
   * height style; it returns null once it runs out of parents.
   */
  private Element findParentWithHeightSet(Element child) {
    if(child == null) {
      return null;
    }
    Element parentElement = child.getParentElement();
    if(parentElement == null) {
      return null;
    }
    String height = parentElement.getStyle().getHeight();
    if(height == null || "".equals(height)) {
      return findParentWithHeightSet(parentElement);
    } else {
      return parentElement;
    }
  }

  /**
   * Class names resolved from ProjectTemplates.css through the bundle below; they are reached
   * through css2.
   */
  public interface CSS extends CssResource {
    String width100percent();
    String height100percent();
    String widthheight100percent();
    String toolbarCell();
    String viewAreaCell();
    String overflowAuto();
  }
  
  protected static interface CssBundle extends ClientBundle {
    @Source("ProjectTemplates.css")
    CSS css();

  }

}
