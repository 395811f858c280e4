/*
 * Links a parameter to another page parameter it inherits from, holding both the target's key and
 * its instance, and offers a menu to pick or clear that link. initialize resolves the stored key
 * against the initializer's page parameters and drops the link when the target is missing or not
 * compatible; persist then writes only the key. getMenuItem builds an Editor once, whose sub items
 * toggle the link, refresh the checked icons and notify the callback. breakInheritance and the
 * editor keep those icons in step with the current key.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParameterInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterPersistor;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InheritedParameterProvider<T extends RichPageParameterInternal> implements IsSerializable, Serializable {
  private T parameter;
  private String inheritedPageParameterId;
  private @Nullable T inheritedPageParameter;
  /**
   * Starts as an empty map so an Editor built before initialize simply lists no candidates.
   */
  private @NotNull ReadOnlyStrictMap<String, RichPageParameterInternal> pageParameters = new StrictMapImpl<String, RichPageParameterInternal>();
  /**
   * Transient, so the UI part is never serialized; it exists only after getMenuItem has been
   * called.
   */
  private transient Editor editor;

  public InheritedParameterProvider(@NotNull T parameter) {
    this.parameter = parameter;
  }

  /**
   * GWT RPC serialization creates instances through a no-argument constructor.
   */
  private InheritedParameterProvider() {
    
  }
  
  /**
   * Decides by the key alone; the target instance is not checked.
   */
  public boolean inheritanceExists() {
    if (this.inheritedPageParameterId != null) {
      return true;
    }
    return false;
  }
  
  public @Nullable T inheritedParameter() {
    return inheritedPageParameter;
  }
  
  /**
   * Icons are refreshed only if the menu was already built; otherwise there is nothing to update.
   */
  public void breakInheritance() {
    inheritedPageParameterId = null;
    inheritedPageParameter = null;
    if (editor != null) {
      editor.updateSubItems();
    }
  }

  /**
   * Returns true when an inherited key was written, telling the owning parameter to skip
   * persisting its own value, as IntegerParameterImpl.persist does.
   */
  public boolean persist(@NotNull RichPageParameterPersistor persistor) {
    if (inheritedPageParameterId != null) {
      persistor.inherited(inheritedPageParameterId);
      return true;
    }
    return false;
  }

  public void initialize(@NotNull RichPageParameterInitializer initializer) {
    pageParameters = initializer.getPageParameters();
    inheritedPageParameterId = initializer.getInheritedPageParameterKey();
    if (inheritedPageParameterId != null) {
      final ReadOnlyStrictMap<String, RichPageParameterInternal> pageParameters = initializer.getPageParameters();
      final RichPageParameter pageParameter = pageParameters.get(inheritedPageParameterId);
      // The target must be an internal parameter accepted by canBeInheritedFrom; a missing or
      // incompatible target clears the key, so the link is dropped rather than kept dangling.
      if (pageParameter instanceof RichPageParameterInternal && parameter.canBeInheritedFrom(pageParameter)) {
        inheritedPageParameter = (T)pageParameter;
      } else {
        inheritedPageParameterId = null;
      }
    }
    if (inheritedPageParameter == null) {
      inheritedPageParameterId = null;
    }
  }

  /**
   * The new provider points at the same target instance, not a copy; its page parameter map starts
   * empty and it has no editor.
   */
  public @NotNull InheritedParameterProvider<T> myClone(@NotNull T clonedParameter) {
    final InheritedParameterProvider<T> result = new InheritedParameterProvider<T>(clonedParameter);
    result.inheritedPageParameter = inheritedPageParameter;
    result.inheritedPageParameterId = inheritedPageParameterId;
    return result;
  }

  /**
   * Copies only the link; checked icons of an existing editor are not refreshed here.
   */
  public void copyValuesFrom(@NotNull InheritedParameterProvider<T> other) {
    inheritedPageParameter = other.inheritedPageParameter;
    inheritedPageParameterId = other.inheritedPageParameterId;
  }
  
  /**
   * The editor is built only once, so later calls return the first menu item even with a different
   * context or callback.
   */
  public @NotNull SharedMenuItem getMenuItem(@NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
    if (editor == null) {
      editor = new Editor(context, callback);
    }
    return editor.menuItem;
  }
  
  private class Editor {
    private final @NotNull UiContext context;
    private final @NotNull ParameterEditorCallback callback;
    final @NotNull SharedMenuItem menuItem;
    private final @NotNull StrictMap<String, SharedMenuItem> subItems = new StrictMapImpl<String, SharedMenuItem>();
    
    public Editor(@NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
      this.context = context;
      this.callback = callback;
      menuItem = context.create().button().menuItem(context.localization().getString("richpages.button.pageParameters"));
      init();
      updateSubItems();
    }
    
    /**
     * One sub item per compatible page parameter, then, only if saving is supported, a separator
     * (added only when sub items exist) and the save item.
     */
    private void init() {
      for (Map.Entry<String, RichPageParameterInternal> entry : pageParameters.entrySet()) {
        final RichPageParameter pageParameter = entry.getValue();
        if (parameter.canBeInheritedFrom(pageParameter)) {
          final String id = entry.getKey();
          addSubMenuItem(id, pageParameter);
        }
      }
      if (!callback.isSaveSupported()) {
        return;
      }
      if (!subItems.isEmpty()) {
        menuItem.addSeparator();
      }
      addSaveAsSubMenuItem();
    }

    private void addSaveAsSubMenuItem() {
      final SharedMenuItem subItem = context.create().button()
       .menuItem(context.localization().getString("richpages.widgetParameters.saveParameter"))
       .setSelectionHandler(new Runnable() {
        @Override
        public void run() {
          save();
        }
       });
      menuItem.addMenuItem(subItem);
    }
    
    private void save() {
      callback.saveParameter(parameter);
    }

    private void addSubMenuItem(final @NotNull String id, final @NotNull RichPageParameter pageParameter) {
      final SharedMenuItem subItem = context.create().button().menuItem(pageParameter.label()).setSelectionHandler(new Runnable() {
        @Override
        public void run() {
          // Choosing the current target clears the link; choosing another parameter links to it.
          // Then icons, the callback and, for dependency sources, dependent parameters are updated
          // in that order.
          if (id.equals(inheritedPageParameterId)) {
            inheritedPageParameterId = null;
            inheritedPageParameter = null;
          } else {
            inheritedPageParameterId = id;
            inheritedPageParameter = (T)pageParameters.get(inheritedPageParameterId);
          }
          updateSubItems();
          callback.valueChanged();
          if (parameter.isDependencySource()) {
            callback.processDependencies();
          }
        }
       });
      subItems.put(id, subItem);
      menuItem.addMenuItem(subItem);
    }

    /**
     * At most one item shows the checked icon, the one whose key equals the current id; none when
     * the id is null.
     */
    private void updateSubItems() {
      for (Map.Entry<String, SharedMenuItem> entry : subItems.entrySet()) {
        entry.getValue().setCheckedIcon(entry.getKey().equals(inheritedPageParameterId));
      }
    }
  }

  /**
   * Renames the stored key when it is among the changed keys, e.g. {"a"->"b"} with key "a" gives
   * key "b" and returns true; the target instance is left unchanged.
   */
  public boolean pageParameterIdsChanged(@NotNull StrictMap<String, String> changedIds) {
    final boolean result = changedIds.keySet().contains(inheritedPageParameterId);
    if (result) {
      inheritedPageParameterId = changedIds.get(inheritedPageParameterId);
    }
    return result;
  }

}
