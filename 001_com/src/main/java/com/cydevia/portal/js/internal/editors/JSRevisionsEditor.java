/*
 * A list editor for revisions that shows each row in two columns: the revision, then its message.
 * Saved rows are drawn as read-only text, while the row for which isAddingRow is true gets live
 * widgets. These are a repository combo box, a text editor for the revision name and a revision
 * picker. The combo writes the chosen repository id into the row's repoId and points the picker at
 * that repository. Picking a revision puts its name into the text editor, and the text editor's
 * model listener copies edits into the row's name. setWorkItem should be called before rendering,
 * because the combo's items come from the work item's repositories, and without a work item the
 * list is empty.
 */
package com.cydevia.portal.js.internal.editors;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.revisionpicker.JSRevisionPicker;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.editors.JSTextEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.List;

public class JSRevisionsEditor extends JSListEditor<JSRevision> {
    /**
     * Created lazily by the first css2() call and then shared by all instances, so the stylesheet
     * is injected once.
     */
    private static CssBundle CSSB;

    /**
     * CSS accessor.
     */
    public static final JSRevisionsEditor.CSS css2() {
	if (CSSB == null) {
	    CSSB = GWT.create(CssBundle.class);
	    CSSB.css().ensureInjected();
	}
	return CSSB.css();
    }

    public interface CSS extends CssResource {

	/**
	 * Class name returned as the active class of the revision text editor.
	 */
	String Activate();

    }

    protected static interface CssBundle extends ClientBundle {

	@Source("JSRevisionsEditor.css")
	JSRevisionsEditor.CSS css();

    }

    private JSTextEditor revisionEditor;
    protected JSRevisionPicker revisionPicker;
    private JSWorkItem workItem;
    /**
     * The listener currently attached to revisionEditor's model, kept so it can be removed before
     * a new row's listener is added.
     */
    private JSEditorModel.Listener listener;

    @Override
    protected JSRevision createEmptyDataInstance() {
	return new JSRevision();
    }

    @Override
    protected boolean areRequiredFieldsFilled(JSRevision data, boolean isLastItem) {
	// The last item may stay blank. Any other row needs a non-empty name or a non-empty
	// unresolvable label, so name "" with a null label gives false, while name null with label "x"
	// gives true.
	if (!isLastItem) {
	    if ((data.getName() == null || data.getName().isEmpty()) && (data.getUnresolvableLabel() == null || data.getUnresolvableLabel().isEmpty())) {
		return false;
	    }
	}
	return true;
    }

    public void setWorkItem(JSWorkItem workItem) {
	this.workItem = workItem;
    }

    public JSWorkItem getWorkItem() {
	return this.workItem;
    }

    @Override
    protected void createColumnModels() {
	createColumnModelForRevision();
	createColumnModelForMessage();
    }

    @Override
    protected boolean canRemove(JSRevision data) {
	return true;
    }

    private void createColumnModelForMessage() {
	columnsModel.columns().add(new JSTableColumnModel<JSRevision>(columnsModel, true, false, false, 340, false, "left") {

	    @Override
	    public String getId() {
		return "__message";
	    }

	    @Override
	    public void renderColumnHeader(IHTMLJsBuilder builder) {
		builder.appendText(JSSharedUtil.getFieldLabel("Revision", "message"));
	    }

	    @Override
	    public void renderColumnValue(IHTMLJsBuilder builder, JSRevision data, IHTMLJsContainerWidget container) {
		// The adding row has no message yet, so its cell is left blank.
		if (isAddingRow(data)) {
		    builder.appendText("");
		} else {
		    builder.appendText(data.getMessage());
		}
	    }
	});
    }

    private void createColumnModelForRevision() {
	columnsModel.columns().add(new JSTableColumnModel<JSRevision>(columnsModel, true, false, false, 280, false, "left") {

	    @Override
	    public String getId() {
		return "__revision";
	    }

	    @Override
	    public void renderColumnHeader(IHTMLJsBuilder builder) {
		builder.appendText(JSSharedUtil.getFieldLabel("Revision", null));
	    }

	    @Override
	    public void renderColumnValue(IHTMLJsBuilder builder, final JSRevision data, IHTMLJsContainerWidget container) {
		// The adding row's combo is rebuilt on every render, while the text editor and picker are
		// created once and reused.
		if (isAddingRow(data)) {
		    // The previous combo is unregistered first, so only the newest combo stays a
		    // registered child.
		    if (revisionCombo != null) {
			unRegisterChild(revisionCombo);
		    }
		    revisionCombo = new JComboBox<String>(null, new ArrayList<JComboBox.ComboBoxItem<String>>(), 150, false, false);
		    List<? extends JComboBox.Item<String>> repositoriesItems = getRepositoriesItems();
		    revisionCombo.setItems(repositoriesItems);
		    revisionCombo.addListener(new JComboBox.Listener() {
			@Override
			public void selectionChanged() {
			    // If the picker does not exist yet, nothing happens here; repoId is then set
			    // directly by the lines below.
			    if (revisionPicker != null) {
				revisionPicker.setRepoId(revisionCombo.getSelectedItemData());
				data.repoId = revisionCombo.getSelectedItemData();
				fireElementChanged(data);
			    }
			}

			@Override
			public void openChanged() {
			}
		    });
		    registerChild(revisionCombo);
		    // A row with no repository starts on the combo's first item, and a row that already
		    // has one gets it selected again.
		    if (data.repoId == null) {
			revisionCombo.select(0);
			data.repoId = revisionCombo.getSelectedItemData();
		    } else {
			revisionCombo.select(data.repoId);
		    }
		    // Re-read after either branch, so repoId always matches what the combo shows.
		    data.repoId = revisionCombo.getSelectedItemData();

		    if (revisionEditor == null) {
			revisionEditor = new JSTextEditor() {
			    @Override
			    protected String getActiveClass() {
				return JSRevisionsEditor.css2().Activate();
			    }
			};
			revisionEditor.createModel(getDataForModel(data), "", null, false, true, true, false);
			revisionEditor.setEditOnDemand(false);
			registerChild(revisionEditor);
			addRevisionCallback(data);
		    } else {
			// The old listener is removed before setData, so loading this row's name cannot write
			// into the previous row's data. The new listener is attached only afterwards.
			removeRevisionCallback();
			revisionEditor.getModel().setData(getDataForModel(data));
			addRevisionCallback(data);
		    }

		    // The picker starts on the combo's current repository. A clicked revision's name goes
		    // into the text editor's model.
		    if (revisionPicker == null) {
			revisionPicker = new JSRevisionPicker(false, false, true);
			revisionPicker.setRepoId(revisionCombo.getSelectedItemData());
			revisionPicker.addListener(new JSRevisionPicker.Listener() {

			    @Override
			    public void revisionClicked(JSRevision revision) {
				revisionEditor.getModel().setData(getDataForModel(revision));
			    }

			    @Override
			    public void dialogClosed() {
			    }
			});
			registerChild(revisionPicker);
		    }

		    builder.appendTable("0", "0", null, null);
		    builder.appendHTML("<tr><td>");
		    // True only when the work item has exactly one repository and its id is "default". For
		    // example, {"default"} hides the combo and puts the text editor in the first cell,
		    // while {"default", "r2"} shows it.
		    boolean isJustDefault = workItem != null && workItem.repositories.size() == 1 && "default".equals(workItem.repositories.keySet().iterator().next());
		    if (!isJustDefault) {
			revisionCombo.render(builder);
			builder.appendHTML("</td>");
			builder.appendElementStart("td", null, "padding-left:2px;", null);
		    }
		    revisionEditor.render(builder);
		    builder.appendHTML("</td><td>");
		    revisionPicker.render(builder);
		    builder.appendHTML("</td></tr></table>");
		} else {
		    // Saved rows are drawn by the shared renderer instead of editing widgets.
		    JSRendererFactory.getInstance().render(builder, data, true, true);
		}
	    }
	});
    }

    /**
     * Builds one item per repository id, labelled with its name or with the id when the name is
     * null; for example, {"r1": null} gives the label "r1". Without a work item the list is empty.
     */
    protected List<? extends JComboBox.Item<String>> getRepositoriesItems() {
	List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
	if (workItem != null) {
	    for (String repoId : workItem.repositories.keySet()) {
		String repoName = workItem.repositories.get(repoId);
		if (repoName == null) {
		    repoName = repoId;
		}
		items.add(new JComboBox.ComboBoxItem<String>(repoName, repoId, null, null, repoId, null));
	    }
	    return items;
	}
	return items;
    }

    private void removeRevisionCallback() {
	if (listener != null) {
	    revisionEditor.getModel().removeListener(listener);
	}
    }

    /**
     * Each change in the text editor's model is copied into the given row's name, and the list is
     * told that the row changed.
     */
    private void addRevisionCallback(final JSRevision data) {
	listener = new JSEditorModel.Listener() {
	    @Override
	    public void allowedValuesChanged() {
	    }

	    @Override
	    public void canAddChanged() {
	    }

	    @Override
	    public void canRemoveChanged() {
	    }

	    @Override
	    public void dataChanged() {
		data.setName(revisionEditor.getModel().getData());
		fireElementChanged(data);
	    }

	    @Override
	    public void oldDataChanged() {
	    }

	    @Override
	    public void readOnlyChanged() {
	    }

	    @Override
	    public void requiredChanged() {
	    }
	};
	revisionEditor.getModel().addListener(listener);
    }

    /**
     * The text editor shows and edits the revision's name.
     */
    private String getDataForModel(JSRevision data) {
	return data.getName();
    }

    /**
     * Replaced on each render of the adding row, and read by the selection listener of that same
     * render.
     */
    protected JComboBox<String> revisionCombo;
}
