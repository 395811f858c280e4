/*
 * Edits a list of hyperlink rows in a two-column table, with a role column and a URL column. Only
 * the adding row (as `isAddingRow` reports) gets live widgets: one role combo box and one URL
 * editor, each created on first render and reused on later renders. All other rows are rendered
 * read-only. A combo selection writes the role into the last element of the editor's data list.
 * URL edits write into whichever row object the URL listener was last bound to, and fill that
 * row's role from the combo if it is still unset. Every row except the last needs a non-empty URI
 * to count as complete.
 */
package com.cydevia.alm.tracker.web.js.internal.editors;

import com.cydevia.alm.tracker.web.internal.shared.JSHyperlink;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.List;

public class JSHyperlinksEditor extends JSListEditor<JSHyperlink> {

    /**
     * Created on the first render of the adding row and reused for every later render of it.
     */
    protected JSUrlEditor urlEditor;
    /**
     * Model of `urlEditor`; it is re-pointed at the adding row's URI on each render.
     */
    protected JSEditorModel<java.lang.String> model;
    /**
     * Listener currently bound to the adding row's object; it must be removed before the model is
     * reset to another row.
     */
    private JSEditorModel.Listener urlListener;
    /**
     * Role combo for the adding row, created lazily by the role column renderer.
     */
    private JComboBox<JSEnumOption> combo;

    @Override
    protected JSHyperlink createEmptyDataInstance() {
        return new JSHyperlink();
    }

    /**
     * Accepts any non-null, non-empty URI, so a URI of only spaces still passes.
     */
    private boolean isValidUri(JSHyperlink data) {
        if (data.uri != null && data.uri.length() > 0) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean areRequiredFieldsFilled(JSHyperlink data, boolean isLastItem) {
        if (isLastItem) {
            return true; // Empty last line is allowed
        }
        return isValidUri(data);
    }

    @Override
    protected void createColumnModels() {
        createColumnModelForRole();
        createColumnModelForHyperlink();
    }

    private void createColumnModelForRole() {
        // Role column with id "__role" and width 140; it is added before the URL column, so it
        // renders first in each row.
        columnsModel.columns().add(new JSTableColumnModel<JSHyperlink>(columnsModel, true, false, false, 140, false, "left") {

            @Override
            public String getId() {
                return "__role";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.role"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSHyperlink data, IHTMLJsContainerWidget container) {
                // The adding row shows the editable combo, and every other row shows its stored
                // role through the shared renderer.
                if (isAddingRow(data)) {
                    if (combo == null) {
                        createCombo();
                    } else {
                        // On a re-render the reused combo is reset to its first item, so a
                        // selection from an earlier row does not carry over.
                        combo.selectInternal(0, false);
                    }
                    combo.render(builder);
                } else {
                    JSRendererFactory.getInstance().render(builder, data.role, false, true);
                }
            }
        });
    }

    /**
     * Builds the combo from the allowed role values and registers it as a child widget.
     */
    private void createCombo() {
        this.combo = new JComboBox<JSEnumOption>("", convertRoleOptions(), 130, false, false);
        registerChild(combo);
        combo.addListener(new JComboBox.Listener() {
            @Override
            public void openChanged() {
                // nothing to do
            }

            @Override
            public void selectionChanged() {
                JComboBox.ComboBoxItem<JSEnumOption> selectedItem = combo.getSelectedItem();
                // Editor data is read as a raw list; the combo always edits the last element,
                // which is taken to be the adding row.
                List<IJSListItem> list = (List) editorModel.getData();
                // An empty or missing list leaves nothing to update.
                if (list != null && list.size() > 0) {
                    JSHyperlink data = (JSHyperlink) list.get(list.size() - 1);
                    // A cleared selection sets the role to null rather than keeping the old one.
                    data.role = selectedItem != null ? selectedItem.getData() : null;
                    fireElementChanged(data);
                }
            }
        });
    }

    /**
     * Returns an empty list when there are no allowed values. Hidden enum options are skipped, and
     * each remaining option becomes an item labelled with its own label.
     */
    private List<JComboBox.ComboBoxItem<JSEnumOption>> convertRoleOptions() {
        List<JComboBox.ComboBoxItem<JSEnumOption>> result = new ArrayList<JComboBox.ComboBoxItem<JSEnumOption>>();
        IAllowedValues allowedValues = editorModel.getAllowedValues();
        if (allowedValues == null || allowedValues.get() == null) {
            return result;
        }
        for (IJSUIValue value : allowedValues.get()) {
            if (JSEnumOption.isHiddenEnumOption(value)) {
                continue;
            }
            JSEnumOption role = (JSEnumOption) value;
            result.add(new JComboBox.ComboBoxItem<JSEnumOption>(role.getLabel(), null, null, null, role, null));
        }
        return result;
    }

    private void createColumnModelForHyperlink() {
        // URL column with id "uri" and width 350.
        columnsModel.columns().add(new JSTableColumnModel<JSHyperlink>(columnsModel, true, false, false, 350, false, "left") {

            @Override
            public String getId() {
                return "uri";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.url"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSHyperlink data, IHTMLJsContainerWidget container) {
                if (isAddingRow(data)) {
                    // First time: create the URL editor with a required, editable model seeded
                    // from this row's URI.
                    if (urlEditor == null) {
                        urlEditor = new JSUrlEditor();
                        model = urlEditor.createModel(data.uri, null, null, /* readonly */false, /* canAdd */true, /* canRemove */true, /* required */true);
                        registerChild(urlEditor);
                    } else {
                        // The old listener is detached before `setData`, so loading this row's URI
                        // cannot copy it into the previously bound row or fire a change for it.
                        model.removeListener(urlListener);
                        model.setData(data.uri);
                    }
                    // Binds the listener to this row after the data is loaded, so only later user
                    // edits reach it.
                    addModelListener(data);
                    urlEditor.render(builder);
                } else {
                    // A URI that resolves to a repository path gets both a download link and a
                    // direct link; any other URI gets a single plain link.
                    String path = JSHyperlink.getRepositoryPath(data.uri, data.repositoryPath);
                    if (path != null) {
                        JSHyperlink.renderDownloadLink(builder, path, data.uri);
                        JSHyperlink.renderDirectLink(builder, data.uri);
                    } else {
                        JSHyperlink.renderNonRepositoryLink(builder, data.uri);
                    }
                }
            }
        });
    }

    /**
     * Replaces `urlListener` with one bound to `data`. On each URL change it copies the URI into
     * the row and fires a change. Only after that does it fill a missing role from the combo's
     * current selection.
     */
    private void addModelListener(final JSHyperlink data) {
        urlListener = new JSEditorModel.DefaultListener() {
            @Override
            public void dataChanged() {
                data.uri = urlEditor.getModel().getData();
                fireElementChanged(data);
                if (data.role == null) {
                    JComboBox.ComboBoxItem<JSEnumOption> selectedItem = combo.getSelectedItem();
                    data.role = selectedItem != null ? selectedItem.getData() : null;
                }
            }
        };
        model.addListener(urlListener);
    }

}
