/*
 * Renders a checkbox as a div that wraps a JIcon, whose image and CSS class follow the checked and
 * readonly flags. A click handler on the div flips the checked state unless the checkbox is
 * read-only, and setChecked runs the value-changed callback only when the state really changes.
 * The div is found later by the id the builder returned and cached; setVisible and setTooltip act
 * on it directly once it exists.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCheckBox extends HTMLJsContainerWidget {

  public interface CSS extends CssResource {
    String IconDisabled();

    String Icon();

    String Css();

    String vAlignMiddle();
  }

  protected interface CssBundle extends ClientBundle {
    @Source("JSCheckBox.css")
    CSS css();
  }

  private static CssBundle CSSB;

  /**
   * The bundle is created and its stylesheet injected on the first call only.
   */
  public static final CSS css() {
    if (CSSB == null) {
      CSSB = GWT.create(CssBundle.class);
      CSSB.css().ensureInjected();
    }
    return CSSB.css();
  }

  private DivElement container;
  private String containerId;
  protected JIcon icon;
  private IJSCallback valueChangedCallback;

  private List<HandlerReference> mainHandlerReferences = new ArrayList<HandlerReference>();
  public String name;
  protected boolean checked;
  protected boolean readonly;
  private boolean cancelBubble;
  private String tooltip;

  /**
   * Holds one extra class; a second addClass call replaces the first. It is read only in render.
   */
  @Nullable
  private String extraClassName;

  public JSCheckBox(String name, boolean checked, boolean readonly) {
    this.name = name;
    this.checked = checked;
    this.readonly = readonly;

    // The empty source is replaced right away by updateIcon at the end of the constructor,
    // according to the checked flag.
    icon = new JIcon("", true);
    icon.setCssClass(css().Icon());
    mainHandlerReferences.add(registerEventHandler("click",
        new IJSEventHandler() {
          public void handleEvent(Event event, Node currentTarget) {
            iconClicked();
            // Propagation is stopped only when setCancelBubble(true) was called, so by default the
            // click also reaches outer handlers.
            if(cancelBubble) {
              JSUtil.stopEventPropagation(event);
            }
          }
        }, false));
    registerChild(icon);

    updateIcon();
  }

  public void addClass(@NotNull String className) {
    extraClassName = className;
  }

  public Element getJDOM() {
    return getContainer();
  }

  public DivElement getContainer() {
    // Unlike the calendar's getters, there is no check that render has run; before then the id is
    // null and the lookup result is cached only if found.
    if(container == null) {
      container = (DivElement)Document.get().getElementById(containerId);
    }
    return container;
  }

  protected void iconClicked() {
    if(!readonly) {
      // Goes through setChecked, so a user click also fires the value-changed callback.
      setChecked(!checked);
      focus();
    }
  }

  public boolean isChecked() {
    return checked;
  }

  protected void updateIcon() {
    if(icon != null) {
      if(checked) {
        icon.setSrc("/cydevia/ria/images/checkbox/checked.png");
      }
      else {
        icon.setSrc("/cydevia/ria/images/checkbox/unchecked.png");
      }
      if(readonly) {
        icon.setCssClass(css().IconDisabled());
      }
      else {
        icon.setCssClass(css().Icon());
      }
    }
  }

  public void setChecked(boolean checked) {
    if(this.checked != checked) {
      // The callback runs for calls from code too, not only for clicks, but never when the value
      // is unchanged.
      this.checked = checked;
      updateIcon();
      fireValueChangedCallback();
    }
  }

  public void setReadOnly(boolean readonly) {
    if(this.readonly != readonly) {
      this.readonly = readonly;
      updateIcon();
    }
  }

  public boolean isReadOnly() {
    return readonly;
  }

  public void focus() {
  }

  public JIcon getIcon() {
    return icon;
  }

  public void setVisible(boolean visible) {
    if(visible) {
      // Needs the rendered div: getContainer returns null before render, and the style call would
      // then fail.
      getContainer().getStyle().setDisplay(Style.Display.BLOCK);
    }
    else {
      getContainer().getStyle().setDisplay(Style.Display.NONE);
    }
  }

  public void setValueChangedCallback(IJSCallback valueChangedCallback) {
    this.valueChangedCallback = valueChangedCallback;
  }

  private void fireValueChangedCallback() {
    if(valueChangedCallback != null) {
      valueChangedCallback.callBack();
    }
  }

  public void setTooltip(String tooltip) {
    this.tooltip = tooltip;
    // getJDOM fills the container field, which is then written directly. Before render, only the
    // field is kept for render to use.
    if(getJDOM() != null) {
      container.setAttribute("title", tooltip);
    }
  }

  public void render(IHTMLJsBuilder builder) {
    container = null;
    // The extra class and the escaped title are added here, so addClass and setTooltip calls made
    // before render take effect in the markup.
    containerId = builder.appendElementStart("div", css().Css()
        + (extraClassName != null ? " " + extraClassName : ""), null,
        tooltip != null ? "title=\"" + builder.escapeForAttribute(tooltip) + "\"" : null, true,
        mainHandlerReferences);
    icon.render(builder);
    builder.appendElementEnd("div");
  }

  public void setCancelBubble(boolean cancelBubble) {
    this.cancelBubble = cancelBubble;
  }
}
