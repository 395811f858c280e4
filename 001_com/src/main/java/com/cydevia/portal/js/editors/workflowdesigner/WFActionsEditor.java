/*
 * Provides the table editor for the actions of a workflow prototype, with one row per WFActionInfo
 * and columns for id, name, required roles, required and cleared fields, the initial flag,
 * signatures, and counts of conditions and functions. Each column builds its widget for an action
 * lazily on first render and caches it in a per-column map keyed by that action, so later renders
 * reuse the same widget. Widget handlers write the edited value straight back into the action and
 * call fireElementChanged. Conditions and functions are edited in one WFActionDetailsEditor
 * created in the constructor, which the count buttons, the edit icon and the Edit link all open.
 */
package com.cydevia.portal.js.editors.workflowdesigner;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.WorkflowData;
import com.cydevia.portal.shared.workflowdesigner.WFActionInfo;
import com.cydevia.portal.shared.workflowdesigner.WFOperationInfo;
import com.cydevia.portal.shared.workflowdesigner.WFPrototype;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WFActionsEditor extends JSListEditor<WFActionInfo> {
  /**
   * Builds the client bundle on the first call and injects its stylesheet then, so later calls
   * only return the cached CSS resource.
   */
  public static final WFActionsEditor.CSS css2() {
    if (cssBundle == null) {
      cssBundle = GWT.create(WFActionsEditor.CssBundle.class);
      cssBundle.css().ensureInjected();
    }

    return cssBundle.css();
  }

  /**
   * Static, so every instance of this editor shares one bundle and the stylesheet is injected at
   * most once.
   */
  private static WFActionsEditor.CssBundle cssBundle;

  @NotNull
  private WFPrototype prototype;
  /**
   * The one details editor for this table; every row opens it with its own action.
   */
  private WFActionDetailsEditor detailsEditor;
  /**
   * The checkbox of the action last marked initial, kept so that checking another action's box can
   * uncheck this one.
   */
  private JSCheckBox lastInitialCheckBox;

  /**
   * Raw maps from action to JTextBox, one per text column; lookups cast the value back to
   * JTextBox.
   */
  private Map idTextboxes = new HashMap<>();
  private Map nameTextboxes = new HashMap<>();
  private Map roleTextboxes = new HashMap<>();
  private Map fieldsTextboxes = new HashMap<>();
  private Map clearedFieldsTextboxes = new HashMap<>();
  /**
   * Holds one initial-flag checkbox per action, reused across renders.
   */
  private Map<WFActionInfo, JSCheckBox> initialCheckboxes = new HashMap<WFActionInfo, JSCheckBox>();
  /**
   * Holds one signatures sub-editor per action, created on its first render in the signatures
   * column.
   */
  @NotNull
  private Map<WFActionInfo, WFActionSignaturesEditor> signaturesEditors =
    new HashMap<WFActionInfo, WFActionSignaturesEditor>();

  /**
   * Holds the button per action showing how many functions the action has; the conditions map
   * below works the same way.
   */
  @NotNull
  private Map<WFActionInfo, JButton> functions = new HashMap<>();
  @NotNull
  private Map<WFActionInfo, JButton> conditions = new HashMap<>();

  /**
   * Copied from workflowData and applied to every text box and checkbox it creates, which are made
   * read-only when it is false.
   */
  private final boolean canModify;
  @NotNull
  private WorkflowData workflowData;

  /**
   * prototype and workflowData are assigned before init() runs, while canModify is assigned after
   * it.
   */
  public WFActionsEditor(@NotNull WFPrototype prototype, @NotNull WorkflowData workflowData) {
    super(false);
    this.prototype = prototype;
    this.workflowData = workflowData;

    init();

    this.canModify = workflowData.canModify;

    // The details editor gets this table and the workflow data and is registered as a child widget
    // like the per-row widgets.
    detailsEditor = new WFActionDetailsEditor(this, workflowData);
    registerChild(detailsEditor);
  }

  @Override
  protected boolean hasWrapStyle() {
    return true;
  }

  @NotNull
  WFPrototype getPrototype() {
    return prototype;
  }

  @NotNull
  WorkflowData getWorkflowData() {
    return workflowData;
  }

  @Override
  protected boolean areRequiredFieldsFilled(WFActionInfo data, boolean isLastItem) {
    if ((isLastItem) && (data.isModified())) {
      if (JSSharedUtil.isEmptyString(data.id) && JSSharedUtil.isEmptyString(data.label)) {
        return true;
      }
    }

    if (isLastItem && (!data.isModified())) {
      return true;
    }

    if (data.id == null || data.id.length() == 0) {
      return false;
    }

    if (data.label == null || data.label.length() == 0) {
      return false;
    }

    return true;
  }

  @Override
  protected void createColumnModels() {
    addIdColumn();
    addNameColumn();
    addRolesColumn();
    addRequiredFieldsColumn();
    addClearedFieldsColumn();
    addInitialColumn();
    addRequiresSignatureColumn();
    addConditionsColumn();
    addFunctionsColumn();
  }

  private void addIdColumn() {
    // The fifth constructor argument is the column width, as the signatures column passes its
    // computed width in the same place.
    columnsModel.columns().add(new JSTableColumnModel<WFActionInfo>(columnsModel, true, false, true, 140, false,
      "left") {

      @Override
      public String getId() {
        return "id";
      }

      @Override
      public void renderColumnHeader(IHTMLJsBuilder builder) {
        builder.appendText(Localization.getString("definition.id"));
      }

      @Override
      public void renderColumnValue(IHTMLJsBuilder builder, final WFActionInfo data, IHTMLJsContainerWidget container) {
        // The box is created once per action and seeded from data.id only then, so a re-render
        // shows what the box holds rather than re-reading data.id.
        JTextBox box = (JTextBox) idTextboxes.get(data);

        if (box == null) {
          box = new JTextBox("", data.id, false, true, null);
          box.setStyle("width:96%");
          box.setReadOnly(!canModify);
          idTextboxes.put(data, box);

          // Copied into a final local because the anonymous handler must capture a variable that
          // is never reassigned, and box is.
          final JTextBox finalBox = box;
          IJSEventHandler handler = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
              data.id = finalBox.getValue();
              fireElementChanged(data);
            }
          };

          // The DOM change event fires when the user commits the value, not on each keystroke, so
          // data.id is updated once per edit.
          box.setHandler("change", handler, false);
          registerChild(box);
        }

        box.render(builder);
      }
    });
  }

  private void addNameColumn() {
    columnsModel.columns().add(new JSTableColumnModel<WFActionInfo>(columnsModel, true, false, true, 140, false,
      "left") {

      @Override
      public String getId() {
        return "name";
      }

      @Override
      public void renderColumnHeader(IHTMLJsBuilder builder) {
        builder.appendText(Localization.getString("definition.name"));
      }

      @Override
      public void renderColumnValue(IHTMLJsBuilder builder, final WFActionInfo data, IHTMLJsContainerWidget container) {
        // Same lazy, cached pattern as the id column, bound to data.label.
        JTextBox box = (JTextBox) nameTextboxes.get(data);

        if (box == null) {
          box = new JTextBox("", data.label, false, true, null);
          box.setStyle("width:96%");
          box.setReadOnly(!canModify);
          nameTextboxes.put(data, box);

          final JTextBox finalBox = box;
          IJSEventHandler handler = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
              data.label = finalBox.getValue();
              fireElementChanged(data);
            }
          };

          box.setHandler("change", handler, false);
          registerChild(box);
        }

        box.render(builder);
      }
    });
  }

  private void addRolesColumn() {
    columnsModel.columns().add(new JSTableColumnModel<WFActionInfo>(columnsModel, true, false, true, 140, false,
      "left") {

      @Override
      public String getId() {
        return "roles";
      }

      @Override
      public void renderColumnHeader(IHTMLJsBuilder builder) {
        builder.appendText(Localization.getString("administration.workflow.label.requiredRoles"));
      }

      @Override
      public void renderColumnValue(IHTMLJsBuilder builder, final WFActionInfo data, IHTMLJsContainerWidget container) {
        JTextBox box = (JTextBox) roleTextboxes.get(data);

        if (box == null) {
          // Roles are shown as one comma-joined string and split on commas when the box changes;
          // for example the list [dev, qa] shows as "dev,qa".
          box = new JTextBox("", JSUtil.joinListToString(data.roles, ","), false, true, null);
          box.setStyle("width:96%");
          box.setReadOnly(!canModify);
          roleTextboxes.put(data, box);

          final JTextBox finalBox = box;
          IJSEventHandler handler = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
              data.roles = JSUtil.splitStringToList(finalBox.getValue(), ",");
              fireElementChanged(data);
            }
          };

          box.setHandler("change", handler, false);
          registerChild(box);
        }

        box.render(builder);
      }
    });
  }

  private void addRequiredFieldsColumn() {
    columnsModel.columns().add(new JSTableColumnModel<WFActionInfo>(columnsModel, true, false, true, 140, false,
      "left") {

      @Override
      public String getId() {
        return "fields";
      }

      @Override
      public void renderColumnHeader(IHTMLJsBuilder builder) {
        builder.appendText(Localization.getString("administration.workflow.label.requiredFields"));
      }

      @Override
      public void renderColumnValue(IHTMLJsBuilder builder, final WFActionInfo data, IHTMLJsContainerWidget container) {
        // Same comma-joined round trip as the roles column, applied to requiredFields.
        JTextBox box = (JTextBox) fieldsTextboxes.get(data);

        if (box == null) {
          box = new JTextBox("", JSUtil.joinListToString(data.requiredFields, ","), false, true, null);
          box.setStyle("width:96%");
          box.setReadOnly(!canModify);
          fieldsTextboxes.put(data, box);

          final JTextBox finalBox = box;
          IJSEventHandler handler = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
              data.requiredFields = JSUtil.splitStringToList(finalBox.getValue(), ",");
              fireElementChanged(data);
            }
          };

          box.setHandler("change", handler, false);
          registerChild(box);
        }

        box.render(builder);
      }
    });
  }

  private void addClearedFieldsColumn() {
    columnsModel.columns().add(new JSTableColumnModel<WFActionInfo>(columnsModel, true, false, true, 140, false,
      "left") {

      @Override
      public String getId() {
        return "cfields";
      }

      @Override
      public void renderColumnHeader(IHTMLJsBuilder builder) {
        builder.appendText(Localization.getString("administration.workflow.label.clearedFields"));
      }

      @Override
      public void renderColumnValue(IHTMLJsBuilder builder, final WFActionInfo data, IHTMLJsContainerWidget container) {
        // Same comma-joined round trip as the roles column, applied to clearedFields.
        JTextBox box = (JTextBox) clearedFieldsTextboxes.get(data);

        if (box == null) {
          box = new JTextBox("", JSUtil.joinListToString(data.clearedFields, ","), false, true, null);
          box.setStyle("width:96%");
          box.setReadOnly(!canModify);
          clearedFieldsTextboxes.put(data, box);

          final JTextBox finalBox = box;
          IJSEventHandler handler = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
              data.clearedFields = JSUtil.splitStringToList(finalBox.getValue(), ",");
              fireElementChanged(data);
            }
          };

          box.setHandler("change", handler, false);
          registerChild(box);
        }

        box.render(builder);
      }
    });
  }

  private void addInitialColumn() {
    columnsModel.columns().add(new JSTableColumnModel<WFActionInfo>(columnsModel, true, false, true, 50, false,
      "left") {

      @Override
      public String getId() {
        return "initial";
      }

      @Override
      public void renderColumnHeader(IHTMLJsBuilder builder) {
        builder.appendText(Localization.getString("administration.workflow.label.initial"));
      }

      @Override
      public void renderColumnValue(IHTMLJsBuilder builder, final WFActionInfo data, IHTMLJsContainerWidget container) {
        // The checkbox is seeded from data.isInitial only when it is first created.
        JSCheckBox checkBox = initialCheckboxes.get(data);

        if (checkBox == null) {
          checkBox = new JSCheckBox("", data.isInitial, !canModify);
          checkBox.addClass("cydevia-WorkflowDesigner-actions-checkboxContainer");
          initialCheckboxes.put(data, checkBox);

          final JSCheckBox finalCheckBox = checkBox;
          checkBox.setValueChangedCallback(new IJSCallback() {
            @Override
            public void callBack() {
              // Example: with A initial and the user checking B, B's action gets isInitial true
              // and is fired as changed, A's box is set unchecked, and B becomes
              // lastInitialCheckBox. Unchecking a box only clears its own action's flag and leaves
              // lastInitialCheckBox as it was.
              boolean isChecked = finalCheckBox.isChecked();
              data.isInitial = isChecked;
              fireElementChanged(data);

              // only one action can be initial: uncheck the previously checked one
              if (isChecked) {
                if (lastInitialCheckBox != null && finalCheckBox != lastInitialCheckBox) {
                  lastInitialCheckBox.setChecked(false);
                }

                lastInitialCheckBox = finalCheckBox;
              }
            }
          });

          // Seeds the tracker while rendering an action that is already initial, so the first user
          // check can uncheck it; if several rendered actions are initial, the last rendered one
          // is tracked.
          if (data.isInitial) {
            lastInitialCheckBox = checkBox;
          }

          registerChild(checkBox);
        }

        checkBox.render(builder);
      }
    });
  }
  
  private void addRequiresSignatureColumn() {
    // The column is 290 wide when the prototype's signatures mode is ON and 130 otherwise.
    int width = (prototype.getSignaturesMode() == WFPrototype.WFSignaturesMode.ON) ? 290 : 130;
    
    columnsModel.columns().add(new JSTableColumnModel<WFActionInfo>(columnsModel, true, false, true, width, false, "left") {

      @Override
      public String getId() {
        return "requiresSignature";
      }

      @Override
      public void renderColumnHeader(IHTMLJsBuilder builder) {
        builder.appendText(Localization.getString("administration.workflow.label.requiresSignature"));
      }

      @Override
      public void renderColumnValue(IHTMLJsBuilder builder, final WFActionInfo data, IHTMLJsContainerWidget container) {
        WFActionSignaturesEditor editor = signaturesEditors.get(data);
        
        if (editor == null) {
          // The sub-editor works on the action's signatures list and calls back through the
          // Runnable so that signature edits mark the action as changed.
          editor = new WFActionSignaturesEditor(WFActionsEditor.this, data.signatures, new Runnable() {
            public void run() {
              fireElementChanged(data);
            }
          });
          signaturesEditors.put(data, editor);
          // The wrapped widget, not the sub-editor object, is registered as the child and
          // rendered.
          registerChild(editor.getWidget());
        }

        editor.getWidget().render(builder);
      }
    });
  }

  private void addConditionsColumn() {
    columnsModel.columns().add(new JSTableColumnModel<WFActionInfo>(columnsModel, true, false, true, 80, false,
      "center") {

      @Override
      public String getId() {
        return "conditions";
      }

      @Override
      public void renderColumnHeader(IHTMLJsBuilder builder) {
        builder.appendText(Localization.getString("administration.workflow.label.conditions"));
      }

      @Override
      public void renderColumnValue(IHTMLJsBuilder builder, final WFActionInfo data, IHTMLJsContainerWidget container) {
        JButton button = conditions.get(data);

        if (button == null) {
          // The button starts with no label; its count, tooltip and visibility are set by
          // updateConditionsAndFunctionsCountLabel.
          button = new JButton(null, null, null, new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
              openDetailsEditor(data);
            }
          }, false, null);

          // The button must be in the map before the update call, because that method finds the
          // button through the map, not through a parameter.
          conditions.put(data, button);
          updateConditionsAndFunctionsCountLabel(data);
          registerChild(button);
        }

        button.render(builder);
      }
    });
  }

  private void addFunctionsColumn() {
    columnsModel.columns().add(new JSTableColumnModel<WFActionInfo>(columnsModel, true, false, true, 80, false,
      "center") {

      @Override
      public String getId() {
        return "functions";
      }

      @Override
      public void renderColumnHeader(IHTMLJsBuilder builder) {
        builder.appendText(Localization.getString("administration.workflow.label.functions"));
      }

      @Override
      public void renderColumnValue(IHTMLJsBuilder builder, final WFActionInfo data, IHTMLJsContainerWidget container) {
        JButton button = functions.get(data);

        // Mirrors the conditions column: each button opens the same details editor and shows only
        // a count.
        if (button == null) {
          button = new JButton(null, null, null, new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
              openDetailsEditor(data);
            }
          }, false, null);

          functions.put(data, button);
          updateConditionsAndFunctionsCountLabel(data);
          registerChild(button);
        }

        button.render(builder);
      }
    });
  }

  /**
   * Either button can still be absent if its column has not rendered this action yet; the helper
   * skips a null button.
   */
  private void updateConditionsAndFunctionsCountLabel(@NotNull WFActionInfo data) {
    JButton conditionsButton = conditions.get(data);
    JButton functionsButton = functions.get(data);

    updateConditionsAndFunctionsLabel(conditionsButton, data.conditions);
    updateConditionsAndFunctionsLabel(functionsButton, data.functions);
  }

  /**
   * Counts operations that are not removed and have a non-null name, joining those names with
   * newlines into the tooltip. Example: [a, removed b, unnamed c, d] gives label "2" and tooltip
   * "a\nd"; a count of zero hides the button.
   */
  private void updateConditionsAndFunctionsLabel(@Nullable JButton button, @NotNull ArrayList<WFOperationInfo> data) {
    if (button == null) {
      return;
    }

    int count = 0;
    String tooltipText = "";

    for (WFOperationInfo info : data) {
      if (info.isRemoved()) {
        continue;
      }

      if (info.name != null) {
        tooltipText += ((count == 0) ? "" : "\n") + info.name;
        count++;
      }
    }

    button.setVisible(count != 0);
    button.setLabel("" + count);
    button.setTooltip(tooltipText);
  }

  @Override
  protected void handleElementChanged(IJSListItem element) {
    WFActionInfo data = (WFActionInfo) element;
    updateConditionsAndFunctionsCountLabel(data);
  }

  @Override
  protected WFActionInfo createEmptyDataInstance() {
    WFActionInfo result = new WFActionInfo();
    result.conditions = new ArrayList<WFOperationInfo>();
    result.functions = new ArrayList<WFOperationInfo>();

    return result;
  }

  @Override
  protected String getRemoveConfirmationMessage() {
    return Localization.getString("administration.workflow.message.doYouWantRemoveThisAction");
  }

  @Override
  protected void renderActions(IHTMLJsBuilder builder, final WFActionInfo data) {
    super.renderActions(builder, data);
    builder.appendHTML("&nbsp;");

    // Unlike the column widgets, a new icon is created and registered on every call to this
    // method.
    JIconAction editIcon = new JIconAction("/cydevia/ria/images/control/edit.gif", new IJSEventHandler() {
      public void handleEvent(Event event, Node target) {
        openDetailsEditor(data);
      }
    }, css2().IconEdit(), Localization.getString("administration.workflow.iconTitle.editConditionsAndFunctions"),
      true);
    registerChild(editIcon);
    editIcon.render(builder);

    // The span carries the localized tooltip in a title attribute built by string concatenation,
    // and its click handler is registered through registerEventHandler and passed in.
    builder.appendElementStart("span", CssFonts.css().basic(), "cursor:pointer",
      "title=\"" + Localization.getString("administration.workflow.iconTitle.editConditionsAndFunctions") + "\"",
      false, registerEventHandler("click", new IJSEventHandler() {
        public void handleEvent(Event event, Node target) {
          openDetailsEditor(data);
        }
      }, false), null, null);
    builder.appendText(Localization.getString("definition.edit"));
    builder.appendElementEnd("span");
  }

  /**
   * The single entry point from the count buttons, the icon and the Edit text into the shared
   * details editor.
   */
  private void openDetailsEditor(@NotNull WFActionInfo data) {
    detailsEditor.editAction(data);
  }

  /**
   * Exposes the IconEdit class name from the stylesheet, used for the row edit icon.
   */
  public interface CSS extends CssResource {
    String IconEdit();
  }

  /**
   * Binds the CSS resource to WFActionsEditor.css, which css2 loads through GWT.create.
   */
  protected interface CssBundle extends ClientBundle {
    @Source("WFActionsEditor.css")
    WFActionsEditor.CSS css();
  }
}
