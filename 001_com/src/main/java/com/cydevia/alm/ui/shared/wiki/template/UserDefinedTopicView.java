/*
 * Builds the topic view that lists custom project templates: a localized heading stacked above a
 * wrapper that holds either a progress image or the item panel. onShow shows the progress image
 * and asks the service for project templates with false; when the callback arrives, it refills the
 * flow panel with one HTMLTopicViewItem per template, puts the panel into the wrapper and tells
 * the listener the view has loaded. Item selection, the edit check and ID validation all walk the
 * panel's children, so they see only the templates from the last completed load.
 */
package com.cydevia.alm.ui.shared.wiki.template;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.projects.web.shared.JSProjectTemplate;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

public class UserDefinedTopicView extends AbstractTopicView {
  private HTMLComposite rootHolder = new HTMLComposite();
  private HTMLFlowPanel contentPanel;
  private HTMLContainer contentWrapper;
  private JButton topicLabelButton;

  public UserDefinedTopicView(TopicViewListener listener) {
    super(listener);

    rootHolder.setLayout(new RowLayout(true, "10", null, null));
    
    HTMLContainer  label = new HTMLContainer();
    label.setHTMLContent(Localization.getString("administration.project.customTemplates"));
    label.setCssClass(css().viewLabel());
    
    rootHolder.addChild(label, new RowLayout.Data(css().height30px()));
    
    // The panel is built here but is not attached until refreshContentView puts it into the
    // wrapper, which first happens after a load completes.
    contentPanel  = new HTMLFlowPanel("100%");    
    contentWrapper = new HTMLContainer();
    contentWrapper.setStyles("overflow:visible;");

    rootHolder.addChild(contentWrapper, null);
  }

  @Override
  public IHTMLJsWidget getContentWidget() {
    return rootHolder;
  }

  @Override
  public JButton getTopicLabel() {
    // The button is built once and cached, so the page can call this repeatedly to restyle the
    // same label without creating new buttons.
    if (topicLabelButton == null) {
      topicLabelButton = new JButton(
        Localization.getString("administration.project.customTemplates"),
        "/cydevia/ria/images/documents/template_topic_closed.gif",
        Localization.getString("administration.project.showCustomTemplates"),
        new IJSEventHandler() {
          public void handleEvent(Event event, Node target) {
            // A click only reports this view to the listener; the listener decides what to hide,
            // show and restyle.
            listener.topicSelected(UserDefinedTopicView.this);
          }
      }, false, css().topic());
    }
    return topicLabelButton;
  }

  public void onShow() {
    selected = true;
    showProgress();
    // Until this callback runs, the wrapper shows the progress image set just above.
    service.getProjectTemplates(false, new RPCRegisteredCallback<ProjectTemplatesDTO>() {

      @Override
      public void callback(ProjectTemplatesDTO result) {
        // The view's dto is replaced before the panel is rebuilt.
        dto  = result;

        // The panel is cleared first so that showing the view again replaces its items instead of
        // appending duplicates.
        contentPanel.removeChildren();
        for (final JSProjectTemplate template : result.templates) {
          contentPanel.addChild(new HTMLTopicViewItem(template, UserDefinedTopicView.this));
        }

        refreshContentView();
      }
    });
  }

  private void refreshContentView() {
    contentWrapper.setContent(contentPanel);
    listener.onViewLoaded(this);
  }

  public void onItemSelected(HTMLTopicViewItem item) {
    listener.onItemSelected(item);
  }

  public void selectItem(HTMLTopicViewItem itemSelected) {
    // Every child is cast to HTMLTopicViewItem, which holds because the callback adds only such
    // items; the match is by identity, so exactly the passed item is marked selected.
    for (IHTMLJsWidget widget : contentPanel.children) {
      HTMLTopicViewItem item = (HTMLTopicViewItem) widget;
      if (item != itemSelected) {
        item.select(false);
      } else {
        item.select(true);
      }
    }
  }

  public void showProgress() {
    contentWrapper.setHTMLContent("<img src='/cydevia/ria/images/progress.gif'/>");
  }

  /**
   * Returns true only when the item is one of this view's own items, compared by identity; an item
   * from another view, or a null item, gives false.
   */
  public boolean enableEditButton(HTMLTopicViewItem itemSelected) {
    for (IHTMLJsWidget widget : contentPanel.children) {
      HTMLTopicViewItem item = (HTMLTopicViewItem) widget;
      if (item == itemSelected) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean validateID(String value) {
    // The value must be non-null; a blank or all-space value is rejected, but the id comparison
    // below uses the untrimmed value, so "abc " does not match an existing "abc".
    if("".equals(value.trim())) return false;
    for (IHTMLJsWidget widget : contentPanel.children) {
      HTMLTopicViewItem item = (HTMLTopicViewItem) widget;
      if (item.getTemplate().id.equals(value)) {
        return false;
      }
    }
    return true;
  }

}
