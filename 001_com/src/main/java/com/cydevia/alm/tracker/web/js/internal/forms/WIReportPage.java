/*
 * Base page that reports the outcome of a bulk operation on work items inside the work item
 * preview, with a button to go back to them. Content is built lazily: render calls addContent only
 * once. Subclasses can therefore rely on fields set in their own constructors, which run after
 * this one. display registers the page with the preview once, renders it into fresh HTML and hands
 * the string to the preview; finish removes the registration.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Set;

public class WIReportPage extends HTMLJsContainerWidget {

  protected WorkItemPreview preview;
  /**
   * Root container with a full-width row layout; rows and buttons appear in the order they are
   * added.
   */
  protected HTMLComposite composite;
  protected Set<String> uris;

  private boolean registered;
  private boolean contentAdded;

  public WIReportPage(WorkItemPreview preview, Set<String> uris) {
    this.preview = preview;
    this.uris = uris;

    composite = new HTMLComposite();
    registerChild(composite);
    composite.setLayout(new RowLayout(true, null, null, "width:100%;"));
  }

  /**
   * Default content: an updated-count row without a button, then the continue button with the bulk
   * label.
   */
  protected void addContent() {
    addInfoRow(uris.size(), "form.workitem.message.workItemsWereUpdated", null, null, null);
    addContinueButton(uris, true);
  }

  protected void addInfoRow(String msg, String buttonKey, final String object, final String urlHash) {
    HTMLComposite rowComposite = new HTMLComposite();
    rowComposite.setLayout(new RowLayout());
    HTMLTextWidget message = new HTMLTextWidget(msg);
    rowComposite.addChild(message, null);

    // A button is added only when both a label key and a URL fragment are given. It opens the
    // fragment under the /cydevia/# path in a new window.
    if (buttonKey != null && urlHash != null) {
      IJSEventHandler handler = new IJSEventHandler() {
        public void handleEvent(Event event, Node target) {
          JSUtil.openInNewWindow("/cydevia/#" + urlHash, null);
        }
      };
      String label = Localization.getString(buttonKey, object);
      rowComposite.addChild(new JButton(label, null, null, handler, false, null), null);
    }

    composite.addChild(rowComposite, null);
  }

  protected void addInfoRow(int count, String msgKey, String buttonKey, String object, String urlHash) {
    // Counts of zero or less produce no row. The count goes in as the first message argument and
    // the object name as the second.
    if (count <= 0) {
      return;
    }

    String msg = Localization.getString(msgKey, count + "", object);
    addInfoRow(msg, buttonKey, object, urlHash);
  }

  protected void addContinueButton(final Set<String> uris, boolean bulk) {
    IJSEventHandler handler = new IJSEventHandler() {
      public void handleEvent(Event event, Node target) {
        // The previous request is cleared before the preview shows the same set of items again.
        preview.requestedUris = null;
        preview.display(uris);
      }
    };
    int selectedCount = uris.size();
    String label;
    // The bulk label carries the number of items, such as 5; the single-item label has no count.
    if (bulk) {
      label = Localization.getString("form.workitem.button.continueWithPreviousWorkItems", selectedCount + "");
    } else {
      label = Localization.getString("form.workitem.button.continueWithPreviousWorkItem");
    }
    composite.addChild(new JButton(label, null, null, handler, false, null), null);
  }

  @Override
  public void render(IHTMLJsBuilder builder) {
    // The flag stops repeated renders, such as a second display call, from appending the rows
    // again.
    if (!contentAdded) {
      contentAdded = true;
      addContent();
    }
    composite.render(builder);
  }

  public void display() {
    if (!registered) {
      preview.registerChild(this);
      registered = true;
    }
    IHTMLJsBuilder builder = new HTMLBuilder();
    render(builder);
    preview.displayContent(builder.toString());
  }

  public void finish() {
    if (registered) {
      preview.unRegisterChild(this);
      registered = false;
    }
  }

}
