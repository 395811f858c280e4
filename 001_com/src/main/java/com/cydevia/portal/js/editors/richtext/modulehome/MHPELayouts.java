/*
 * Edits the module page layouts and the heading layout. It keeps clones of what was loaded so that
 * isModified and hasMajorChanges can compare them with the current lists. dataLoaded and
 * layoutsModified replace the lists and fire the layouts callback, and layoutsModified also fires
 * the modified callback. The undo/redo state restores layout lists in place. The mediator supplies
 * the work items editor, which receives new templates.
 */
package com.cydevia.portal.js.editors.richtext.modulehome;

import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeData;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeSaveData;
import com.cydevia.alm.ui.shared.tracker.JSModulePageLayouter;
import com.cydevia.alm.ui.shared.tracker.JSModuleRenderingLayout;
import com.cydevia.portal.js.editors.richtext.RichTextUndoRedoHandler;
import com.cydevia.reina.web.js.util.IJSCallback;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MHPELayouts extends AbstractModuleHomePartEditor {
    private ArrayList<JSModuleRenderingLayout> layouts = new ArrayList<JSModuleRenderingLayout>();

    /**
     * Deep snapshot of the loaded layouts, made with myClone, so edits to layouts do not change
     * it.
     */
    private List<JSModuleRenderingLayout> loadedLayouts = new ArrayList<JSModuleRenderingLayout>();

    private List<JSModulePageLayouter> layouters = new ArrayList<JSModulePageLayouter>();

    private String layoutHelpHTML;

    private JSModuleRenderingLayout headingLayout;

    /**
     * Clone of the heading layout as loaded; it is compared against headingLayout.
     */
    private JSModuleRenderingLayout headingLayoutLoaded;

    private ModuleHomeMediatorProxy mediator;

    private transient IJSCallback layoutsChangeCallback;
    
    public MHPELayouts(@NotNull ModuleHomeMediatorProxy mediator) {
        this.mediator = mediator;
    }

    @Override
    public void dataLoaded(JSModuleHomeData data) {
        // The list object from data becomes the working list; only the snapshot is cloned.
        this.layouts = data.layouts;
        this.layouters = data.layouters;
        this.layoutHelpHTML = data.layoutHelpHTML;
        this.loadedLayouts.clear();
        for (JSModuleRenderingLayout l : layouts) {
            this.loadedLayouts.add(l.myClone());
        }
        this.headingLayout = data.headingLayout;
        // A null heading layout is not cloned, so headingLayoutLoaded is left as it was.
        if (data.headingLayout != null) {
            this.headingLayoutLoaded = data.headingLayout.myClone();
        }
        fireLayoutsChangeCallback();
    }

    private void fireLayoutsChangeCallback() {
        if (layoutsChangeCallback != null) {
            layoutsChangeCallback.callBack();
        }
    }

    @Override
    public void fillDataForSave(JSModuleHomeSaveData data) {
        data.layouts = layouts;
        data.headingLayout = headingLayout;
    }

    @Override
    public boolean isModified() {
        // Uses list equals, so the result depends on each layout's equals and on order; the
        // heading layout is compared null-aware.
        if (!layouts.equals(loadedLayouts) || !ObjectUtils.areEqual(headingLayoutLoaded, headingLayout)) {
            return true;
        }
        return false;
    }

    @Override
    public RichTextUndoRedoHandler.State currentState() {
        return new RichTextUndoRedoHandler.State() {

            List<JSModuleRenderingLayout> stateLayouts;
            {
                // Shallow copy: it restores which layouts were present and in what order, but not
                // changes made inside a layout.
                stateLayouts = new ArrayList<JSModuleRenderingLayout>(layouts);
            }

            @Override
            public void prepareBeforeApply(boolean redo) {
            }

            @Override
            public void apply(boolean redo) {
                // Refills the current list in place rather than replacing it, so holders of
                // getLayouts keep seeing the live list.
                layouts.clear();
                layouts.addAll(stateLayouts);
                fireLayoutsChangeCallback();
            }

        };
    }

    public List<JSModuleRenderingLayout> getLayouts() {
        return layouts;
    }

    public JSModuleRenderingLayout getLayout(int number) {
        if (layouts.size() == 0) {
            return null;
        }
        // An out-of-range index falls back to the first layout, e.g. number 5 with 3 layouts
        // returns index 0.
        if (number < 0 || number >= layouts.size()) {
            number = 0;
        }
        return layouts.get(number);
    }

    public void setLayoutsLoadedCallback(IJSCallback callback) {
        this.layoutsChangeCallback = callback;
    }

    public String getLayoutHelpHTML() {
        return layoutHelpHTML;
    }

    public List<JSModulePageLayouter> getLayouters() {
        return layouters;
    }

    public List<JSModulePageLayouter> getLayoutersForType(String typeId) {
        // A null type means no filtering: the full layouter list is returned, not a copy.
        if (typeId == null) {
            return getLayouters();
        }
        List<JSModulePageLayouter> result = new ArrayList<JSModulePageLayouter>();
        for (JSModulePageLayouter layouter : layouters) {
            if (layouter.isSuitableForType(typeId)) {
                result.add(layouter);
            }
        }
        return result;
    }

    public void layoutsModified(JSModuleHomeData result) {
        // Replaces the layouts and passes the new work item templates on before firing both
        // callbacks; unlike dataLoaded, it leaves the snapshot untouched, so isModified can report
        // the change.
        this.layouts = result.layouts;
        mediator.getWorkItemsPartEditor().wiTemplatesLoaded(result.wiTemplates);
        fireLayoutsChangeCallback();
        fireModifiedChangeCallback();
    }

    public void setLayouts(ArrayList<JSModuleRenderingLayout> layouts) {
        this.layouts = layouts;
    }

    public void addLayout(@NotNull JSModuleRenderingLayout layout) {
        layouts.add(layout);
    }

    public void removeLayout(@NotNull JSModuleRenderingLayout layout) {
        layouts.remove(layout);
    }

    @NotNull
    public JSModuleRenderingLayout removeLastLayout() {
        // Needs at least one layout; on an empty list ArrayList throws IndexOutOfBoundsException.
        return layouts.remove(layouts.size() - 1);
    }

    public JSModuleRenderingLayout getFirstLayoutForType(String typeId) {
        for (JSModuleRenderingLayout layout : layouts) {
            // A missing "hidden" property parses as false, so the layout counts as visible.
            boolean hidden = Boolean.parseBoolean(layout.properties.get("hidden"));
            if (hidden) continue;
            
            // Returns the first visible layout whose type id equals typeId; layout order decides
            // which one wins.
            if (layout.type.id.equals(typeId)) {
                return layout;
            }
        }
        return null;
    }

    public int getLayoutIndex(JSModuleRenderingLayout layout) {
        return layouts.indexOf(layout);
    }

    @NotNull
    public JSModuleRenderingLayout getHeadingLayout() {
        return headingLayout;
    }

    public void setHeadingLayout(@NotNull JSModuleRenderingLayout headingLayout) {
        this.headingLayout = headingLayout;
    }

    public boolean hasMajorChanges() {
        // Any removal compared with the loaded list counts as a major change.
        if (layouts.size() < loadedLayouts.size()) {
            return true;
        }
        for (int i = 0; i < loadedLayouts.size(); i++) {
            JSModuleRenderingLayout loadedLayout = loadedLayouts.get(i);
            JSModuleRenderingLayout layout = layouts.get(i);
            // Compares types position by position up to the loaded size, so layouts added at the
            // end are not major. E.g. loaded [text, image] and current [text, image, chart] gives
            // false, while current [image, text] gives true.
            if (!ObjectUtils.areEqual(loadedLayout.type, layout.type)) {
                return true;
            }
        }
        return false;
    }

}
