/*
 * Builds a dialog page where the user picks a destination for selected work items: out of their
 * document, into a document chosen by space, into an entry from the null-keyed list, or to a
 * position inside the given document's structure. The constructor only starts an RPC, and the
 * widgets are built in modulesLoaded once the maps arrive, so combos and containers stay null
 * until then. Four radio handlers set the shared mode field, which both updateModes and the OK
 * callback read to decide what is enabled and what is reported to the callback.
 */
package com.cydevia.portal.js.editors.richtext.sidebar;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.tracker.web.js.internal.rmw.ReuseModuleDetailsDelegate;
import com.cydevia.alm.tracker.web.js.internal.rmw.ReuseModuleSelectorDTO;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.alm.ui.client.tracker.MoveInStructureType;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.js.internal.SelectModuleDialog;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JRadioGroupItem;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SelectDocumentDialogPage extends AbstractDialogPage {

   public enum Mode {
      MOVE_OUT,
      MOVE_TO_DOCUMENT,
      MOVE_TO_MODULE,
      MOVE_INSIDE_MODULE
   }

   /**
    * Shared placeholder whose data is null; it is shown alone in the document combo when no space
    * is selected, so pressing OK in document mode hits the null check and alerts.
    */
   private static final JComboBox.ComboBoxItem<JSModule> NOT_SELECTED = new JComboBox.ComboBoxItem<JSModule>(
         Localization.getString("definition.notSelected"), null, null, null, null, null);
   private boolean alsoOldModules;
   private java.util.List<String> types;
   private SelectModuleDialog.ICallback callback;
   /**
    * Starts as MOVE_OUT to match the move-out radio, which is created checked.
    */
   private Mode mode = Mode.MOVE_OUT;

   private final ModulesDataServiceAsync service = (ModulesDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ModulesDataService.class));
   private HTMLRPCAwareContainer mainContainer;
   private HTMLComposite detailsContainer;
   private JRadioGroupItem moveOutItem;
   private JRadioGroupItem moveToDocumentItem;
   private JComboBox<String> spacesCombo;
   private JComboBox<JSModule> documentCombo;
   private JRadioGroupItem moveToModuleItem;
   private JComboBox<JSModule> moduleCombo;
   /**
    * Keyed by space path; the null key holds the list offered in the module combo. Set only by the
    * RPC callback, so it is null before the result arrives.
    */
   protected Map<String, List<JSModule>> data;
   /**
    * Uses the same keys as data and supplies the label and reference for each space item;
    * setUpSpacesCombo expects an entry for every non-null key with a non-empty list.
    */
   protected Map<String, SharedModelEntityItem<SpaceReference>> spaceData;
   private boolean hideOutOfModuleAction;
   private JRadioGroupItem moveInsideDocumentItem;
   private JComboBox<MoveInStructureType> positionCombo;
   private DSPathScope moduleScope;
   private DocumentTreeSelector treeSelector;
   private HashSet<String> urisToMove;
   private boolean supportMoveInside;

   public SelectDocumentDialogPage(String projectId, DSPathScope moduleScope, HashSet<String> urisToMove, boolean alsoOldModules, java.util.List<String> types, boolean hideOutOfModuleAction, boolean supportMoveInside, SelectModuleDialog.ICallback callback) {
      this.alsoOldModules = alsoOldModules;
      this.types = types;
      this.callback = callback;
      this.hideOutOfModuleAction = hideOutOfModuleAction;
      this.moduleScope = moduleScope;
      this.urisToMove = urisToMove;
      this.supportMoveInside = supportMoveInside;
      if (hideOutOfModuleAction) {
         // With the move-out radio hidden, the document radio is created checked instead, so mode
         // must start there too.
         mode = Mode.MOVE_TO_DOCUMENT;
      }

      mainContainer = new HTMLRPCAwareContainer();
      // Closing the dialog reports a cancel just like the Cancel button.
      setCloseCallBack(new IJSCallback() {
         @Override
         public void callBack() {
            callback.canceled();
         }
      });

      // The result arrives asynchronously and modulesLoaded builds every widget only then, so
      // nothing may touch the combos before this callback runs.
      service.getModulesForMovingWIs(projectId, alsoOldModules, new RPCWidgetCallback<ReuseModuleSelectorDTO>(null, mainContainer, false) {
         @Override
         public void callback(ReuseModuleSelectorDTO result) {
            SelectDocumentDialogPage.this.data = result.getSpaceModulesMap();
            SelectDocumentDialogPage.this.spaceData = result.getSpaceToFolderMap();
            modulesLoaded();
         }
      });
   }

   /**
    * Lays out a two-column grid where headings and radios span both columns and each label sits
    * beside its widget; the call order sets the visual order. someOldModules decides whether the
    * module section exists and which move-out label is used.
    */
   private void createContent(boolean someOldModules) {
      GridLayout.Data labelStyleLayoutData = new GridLayout.Data(ReuseModuleDetailsDelegate.css().LabelStyleClass());
      GridLayout.Data colspanLayoutData = new GridLayout.Data(ReuseModuleDetailsDelegate.css().TextOnThePage());
      colspanLayoutData.colspan = 2;

      detailsContainer = new HTMLComposite();
      detailsContainer.setLayout(new GridLayout(2, "5", null, "width:100%"));
      HTMLTextWidget prefix = new HTMLTextWidget(Localization.getString("dialog.moveWorkItems.label.moveSelectedWorkItem") + Localization.getString("definition.colon"));
      detailsContainer.addChild(prefix, colspanLayoutData);

      if (!hideOutOfModuleAction) {
         addMoveOutPart(labelStyleLayoutData, colspanLayoutData, alsoOldModules && someOldModules);
      }
      addMoveToDocumentPart(labelStyleLayoutData, colspanLayoutData);

      if (alsoOldModules && someOldModules) {
         addMoveToModulePart(labelStyleLayoutData, colspanLayoutData);
      }
      if (moduleScope != null && supportMoveInside) {
         addMoveInsideDocumentPart(labelStyleLayoutData, colspanLayoutData);
      }
      mainContainer.setContent(detailsContainer);
   }

   /**
    * Enables only the widgets of the current mode. The space and document combos always exist
    * after createContent, but the module and position combos exist only if their sections were
    * added, hence the null checks. treeSelector is created together with positionCombo, so one
    * check covers both.
    */
   protected void updateModes() {
      spacesCombo.setDisabled(mode != Mode.MOVE_TO_DOCUMENT);
      documentCombo.setDisabled(mode != Mode.MOVE_TO_DOCUMENT);
      if (moduleCombo != null) {
         moduleCombo.setDisabled(mode != Mode.MOVE_TO_MODULE);
      }
      if (positionCombo != null) {
         positionCombo.setDisabled(mode != Mode.MOVE_INSIDE_MODULE);
         treeSelector.setDisabled(mode != Mode.MOVE_INSIDE_MODULE);
      }
   }

   private void addMoveOutPart(GridLayout.Data labelStyleLayoutData, GridLayout.Data colspanLayoutData, boolean alsoOldModulesAndExist) {
      String label = alsoOldModulesAndExist ? Localization.getString("dialog.moveWorkItems.label.outOfDocumentOrModule") : Localization.getString("dialog.moveWorkItems.label.outOfDocument");
      // All radios share the group name "move_mode", so checking one unchecks the others; mode
      // changes only for the checked target, but enabled state is refreshed either way.
      moveOutItem = new JRadioGroupItem(label, "move_mode", "", true, new IJSEventHandler() {
         @Override
         public void handleEvent(Event event, Node target) {
            if (((InputElement) target).isChecked()) {
               mode = Mode.MOVE_OUT;
            }
            updateModes();
         }
      }, false);

      detailsContainer.addChild(moveOutItem, colspanLayoutData);
   }

   private void addMoveToDocumentPart(GridLayout.Data labelStyleLayoutData, GridLayout.Data colspanLayoutData) {
      String label = HTMLBuilder.escape2(Localization.getString("dialog.moveWorkItems.label.intoDocument"));
      // Checked at start exactly when move-out is hidden, so exactly one radio is always
      // pre-checked and agrees with the initial mode.
      moveToDocumentItem = new JRadioGroupItem(label, "move_mode", "", hideOutOfModuleAction, new IJSEventHandler() {
         @Override
         public void handleEvent(Event event, Node target) {
            if (((InputElement) target).isChecked()) {
               mode = Mode.MOVE_TO_DOCUMENT;
            }
            updateModes();
         }
      }, false);
      detailsContainer.addChild(moveToDocumentItem, colspanLayoutData);

      spacesCombo = new JComboBox<String>("", null, 200, false, false);
      // Disabled because the default mode is MOVE_OUT; when move-out is hidden, modulesLoaded
      // calls updateModes to enable these.
      spacesCombo.setDisabled(true);
      detailsContainer.addChild(new HTMLTextWidget(Localization.getString("definition.space") + ":"), labelStyleLayoutData);
      detailsContainer.addChild(spacesCombo, null);

      documentCombo = new JComboBox<JSModule>("", null, 200, false, false);
      documentCombo.setDisabled(true);
      detailsContainer.addChild(new HTMLTextWidget(Localization.getString("definition.document") + ":"), labelStyleLayoutData);
      detailsContainer.addChild(documentCombo, null);
   }

   private void addMoveToModulePart(GridLayout.Data labelStyleLayoutData, GridLayout.Data colspanLayoutData) {
      String label = HTMLBuilder.escape2(Localization.getString("dialog.moveWorkItems.label.intoModule"));
      moveToModuleItem = new JRadioGroupItem(label, "move_mode", "", false, new IJSEventHandler() {
         @Override
         public void handleEvent(Event event, Node target) {
            if (((InputElement) target).isChecked()) {
               mode = Mode.MOVE_TO_MODULE;
            }
            updateModes();
         }
      }, false);
      detailsContainer.addChild(moveToModuleItem, colspanLayoutData);

      // Entries come from the null key of data, filtered by types; this list is fixed and does not
      // follow the space selection.
      List<JSModule> list = data != null ? data.get(null) : null;
      List<? extends JComboBox.Item<JSModule>> items = createModuleItems(list, types);
      moduleCombo = new JComboBox<JSModule>("", items, 200, false, false);
      moduleCombo.setDisabled(true);
      detailsContainer.addChild(new HTMLTextWidget(Localization.getString("definition.module") + ":"), labelStyleLayoutData);
      detailsContainer.addChild(moduleCombo, null);
   }

   private void addMoveInsideDocumentPart(GridLayout.Data labelStyleLayoutData, GridLayout.Data colspanLayoutData) {
      String label = HTMLBuilder.escape2(Localization.getString("dialog.moveWorkItems.label.inDocumentStructure"));
      moveInsideDocumentItem = new JRadioGroupItem(label, "move_mode", "", false, new IJSEventHandler() {
         @Override
         public void handleEvent(Event event, Node target) {
            if (((InputElement) target).isChecked()) {
               mode = Mode.MOVE_INSIDE_MODULE;
            }
            updateModes();
         }
      }, false);
      // Both the position choice and the tree stay disabled until MOVE_INSIDE_MODULE is chosen;
      // the tree receives the scope and the URIs being moved.
      positionCombo = new JComboBox<MoveInStructureType>(null, getPositionItems(), 100, false, false);
      positionCombo.setDisabled(true);
      treeSelector = new DocumentTreeSelector(moduleScope, urisToMove);
      treeSelector.setDisabled(true);

      detailsContainer.addChild(moveInsideDocumentItem, colspanLayoutData);
      // The right-floated position combo fills the first grid column, so it sits directly beside
      // the tree selector in the second.
      HTMLSimpleContainer cont = new HTMLSimpleContainer();
      cont.setStyles("float:right");
      cont.setContent(positionCombo);
      detailsContainer.addChild(cont, null);
      detailsContainer.addChild(treeSelector, null);
   }

   /**
    * Offers After, Before, AsFirstChild and AsLastChild in that order; the selected enum value is
    * passed unchanged to moveItemInsideDocument.
    */
   private List<? extends JComboBox.Item<MoveInStructureType>> getPositionItems() {
      ArrayList<JComboBox.ComboBoxItem<MoveInStructureType>> result = new ArrayList<JComboBox.ComboBoxItem<MoveInStructureType>>();
      result.add(new JComboBox.ComboBoxItem<MoveInStructureType>(Localization.getString("dialog.moveWorkItems.label.after"), null, null, null, MoveInStructureType.After, null));
      result.add(new JComboBox.ComboBoxItem<MoveInStructureType>(Localization.getString("dialog.moveWorkItems.label.before"), null, null, null, MoveInStructureType.Before, null));
      result.add(new JComboBox.ComboBoxItem<MoveInStructureType>(Localization.getString("dialog.moveWorkItems.label.asFirstChild"), null, null, null, MoveInStructureType.AsFirstChild, null));
      result.add(new JComboBox.ComboBoxItem<MoveInStructureType>(Localization.getString("dialog.moveWorkItems.label.asLastChild"), null, null, null, MoveInStructureType.AsLastChild, null));
      return result;
   }

   /**
    * someOldModules is true only when the null key maps to a non-empty list; for example {null:
    * [], "s": [m]} gives false, so the module section is omitted and the shorter move-out label is
    * used. createContent must run first because the next two calls use the combos. Explicit
    * updateModes is only needed when move-out is hidden, since the MOVE_OUT default already
    * matches the disabled widgets.
    */
   protected void modulesLoaded() {
      boolean someOldModules = (data != null && data.get(null) != null && data.get(null).size() > 0);
      createContent(someOldModules);
      setUpSpacesCombo();
      spacesComboSelectionChanged();
      if (hideOutOfModuleAction) {
         updateModes();
      }
   }

   private void setUpSpacesCombo() {
      List<JComboBox.ComboBoxItem<String>> spaceItems = new ArrayList<JComboBox.ComboBoxItem<String>>();
      // Skips the null key, which belongs to the module combo, and spaces with empty lists; the
      // emptiness test runs before type filtering, so a listed space can still yield an empty
      // document combo.
      for (String space : data.keySet()) {
         if (space != null) {
            List<JSModule> list = data.get(space);
            if (!list.isEmpty()) {
               SharedModelEntityItem<SpaceReference> folder = spaceData.get(space);
               // The item data is the space path, which spacesComboSelectionChanged uses as the
               // key into data.
               spaceItems.add(new JComboBox.ComboBoxItem<String>(folder.getLabel(), null, null, null, folder.getReference().spacePath(), null));
            }
         }
      }
      spacesCombo.setItems(spaceItems);
      // The listener is attached after the items are set, so modulesLoaded fills the document
      // combo for the initial selection by calling spacesComboSelectionChanged itself.
      spacesCombo.addListener(new JComboBox.Listener() {
         @Override
         public void selectionChanged() {
            spacesComboSelectionChanged();
         }

         @Override
         public void openChanged() {
         }
      });
   }

   /**
    * Refills the document combo from the selected space's list, or shows only NOT_SELECTED when no
    * space is selected.
    */
   private void spacesComboSelectionChanged() {
      String space = spacesCombo.getSelectedItemData();
      if (space != null) {
         List<JSModule> list = data.get(space);
         documentCombo.setItems(createModuleItems(list, types));
      } else {
         List<JComboBox.ComboBoxItem<JSModule>> moduleItems = new ArrayList<JComboBox.ComboBoxItem<JSModule>>();
         moduleItems.add(NOT_SELECTED);
         documentCombo.setItems(moduleItems);
      }
   }

   /**
    * A null list yields an empty list; null entries are skipped and each remaining one is kept
    * only if it allows every requested type.
    */
   private List<JComboBox.ComboBoxItem<JSModule>> createModuleItems(List<JSModule> list, java.util.List<String> types) {
      List<JComboBox.ComboBoxItem<JSModule>> items = new ArrayList<JComboBox.ComboBoxItem<JSModule>>();
      if (list != null) {
         for (JSModule module : list) {
            if (module != null && passesAllTypes(module, types)) {
               items.add(new JComboBox.ComboBoxItem<JSModule>(module.getTitleOrName(), null, "/cydevia/ria/images/details/document.png", null, module, null));
            }
         }
      }
      return items;
   }

   /**
    * A null types list rejects every module, which leaves both combos without entries, while an
    * empty list accepts all. Example: types [a, b] and a module allowing only a gives false. The
    * loop checks every type rather than stopping at the first failure.
    */
   private boolean passesAllTypes(JSModule module, List<String> types) {
      if (types == null) {
         return false;
      }
      boolean result = true;
      for (String type : types) {
         if (!module.isAllowedType(type)) {
            result = false;
         }
      }
      return result;
   }

   @Override
   protected IHTMLJsWidget getContent() {
      return mainContainer;
   }

   @Override
   protected IJSCallback getOkCallBack() {
      return new IJSCallback() {
         @Override
         public void callBack() {
            JSModule selectedItemData = null;
            // MOVE_OUT reports a null path. The document and module branches alert and return
            // without calling finished when nothing is selected, otherwise they report the dsPath.
            // In MOVE_INSIDE_MODULE, validate returns null when the choice is acceptable and a
            // message to show otherwise.
            switch (mode) {
               case MOVE_OUT:
                  callback.finished(null);
                  break;
               case MOVE_TO_DOCUMENT:
                  selectedItemData = documentCombo.getSelectedItemData();
                  if (selectedItemData == null) {
                     JSSharedUtil.alert(Localization.getString("dialog.moveWorkItems.message.pleaseSelectDocument"));
                     return;
                  }
                  callback.finished(selectedItemData.dsPath);
                  break;
               case MOVE_TO_MODULE:
                  selectedItemData = moduleCombo.getSelectedItemData();
                  if (selectedItemData == null) {
                     JSSharedUtil.alert(Localization.getString("dialog.moveWorkItems.message.pleaseSelectModule"));
                     return;
                  }
                  callback.finished(selectedItemData.dsPath);
                  break;
               case MOVE_INSIDE_MODULE:
                  String validate = treeSelector.validate();
                  if (validate == null) {
                     callback.moveItemInsideDocument(treeSelector.getValue(), positionCombo.getSelectedItemData());
                  } else {
                     JSSharedUtil.alert(validate);
                  }
                  break;
            }
         }
      };
   }

   @Override
   protected IJSCallback getSaveCallBack() {
      return null;
   }

   @Override
   protected String getTitle() {
      return Localization.getString("form.workitem.message.moveWorkItems");
   }

   @Override
   protected String getTitleImage() {
      return "/cydevia/ria/images/wizards/module_left_arrow.gif";
   }

   @Override
   public IJSCallback getCancelCallBack() {
      // The inherited cancel behaviour is captured first, then wrapped so the caller is told of
      // the cancel before it runs.
      final IJSCallback cancelCallBack = super.getCancelCallBack();
      return new IJSCallback() {
         @Override
         public void callBack() {
            callback.canceled();
            cancelCallBack.callBack();
         }
      };
   }

   @Override
   protected boolean showCancelButton() {
      return true;
   }
}
