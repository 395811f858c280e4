/*
 * Edits a list of vault entries, each with a key, a user name and a password, as a three-column
 * table. Only rows that the editor reports as being added get text boxes. Each box is created once
 * per row, cached in one of four maps and registered as a child. Its keyup handler writes the
 * trimmed text into the row and reports the row as changed. Other rows are shown read-only with
 * the password masked. Validation runs the inherited check and then looks for duplicate keys,
 * while the per-row checks require all four fields on new rows and matching passwords.
 */
package com.cydevia.alm.ui.shared.wiki.useraccountvault;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserAccountVaultEditor extends JSListEditor<JSUserAccountVaultItem> {

    /**
     * Text boxes for rows being added, one map per input. Each map is filled on a row's first
     * render, so later renders reuse the same box and keep the text already typed into it.
     */
    protected Map<JSUserAccountVaultItem, JTextBox> keyTextBoxes = new HashMap<JSUserAccountVaultItem, JTextBox>();
    protected Map<JSUserAccountVaultItem, JTextBox> userTextBoxes = new HashMap<JSUserAccountVaultItem, JTextBox>();
    protected Map<JSUserAccountVaultItem, JTextBox> passwordTextBoxes = new HashMap<JSUserAccountVaultItem, JTextBox>();
    protected Map<JSUserAccountVaultItem, JTextBox> reenterPasswordTextBoxes = new HashMap<JSUserAccountVaultItem, JTextBox>();

    @Override
    protected void createColumnModels() {
        // Columns are appended to the model in this order: key, user, password.
        createKeyColumn();
        createUserColumn();
        createPasswordColumn();
    }

    private void createKeyColumn() {
        columnsModel.columns().add(new JSTableColumnModel<JSUserAccountVaultItem>(columnsModel, true, false, false, 140, true, "left") {
            @Override
            public String getId() {
                return "key";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder output) {
                output.appendText(Localization.getString("administration.userManagement.userAccountVault.column.key.label"));
            }

            @Override
            public void renderColumnValue(final IHTMLJsBuilder output, final JSUserAccountVaultItem data, IHTMLJsContainerWidget renderAt) {
                String key = data.getKey();
                if (UserAccountVaultEditor.this.isAddingRow(data)) {
                    JTextBox newBox = UserAccountVaultEditor.this.keyTextBoxes.get(data);
                    // First render of this row: build a box seeded with the row's current key. On
                    // later renders the cached box from the map is used instead.
                    if (newBox == null) {
                        final JTextBox createdBox =  new JTextBox("", key, false, true, null);
                        createdBox.setFullSize();
                        createdBox.setHandler("keyup", new IJSEventHandler() {
                            @Override
                            public void handleEvent(Event event, Node node) {
                                // Runs on every key release and stores the trimmed text, so typing
                                // " admin " leaves "admin" in the row, then reports the row as
                                // changed to the list.
                                data.setKey(createdBox.getValue().trim());
                                UserAccountVaultEditor.this.fireElementChanged(data);
                            }
                        }, true);
                        UserAccountVaultEditor.this.keyTextBoxes.put(data, createdBox);
                        // Registered as a child of the editor so the rendered box is attached to
                        // it; the same is done for every box in the other columns.
                        UserAccountVaultEditor.this.registerChild(createdBox);
                        newBox = createdBox;
                    }
                    newBox.render(output);
                } else {
                    // Rows not being added show the key as plain text, bold here; the user column
                    // below uses the same helper without bold.
                    UserAccountVaultEditor.renderColumnValue(output, key, true);
                }
            }
        });
    }

    private void createUserColumn() {
        columnsModel.columns().add(new JSTableColumnModel<JSUserAccountVaultItem>(columnsModel, true, false, false, 140, true, "left") {
            @Override
            public String getId() {
                return "user";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder output) {
                output.appendText(Localization.getString("administration.userManagement.userAccountVault.column.user.label"));
            }

            @Override
            public void renderColumnValue(final IHTMLJsBuilder output, final JSUserAccountVaultItem data, IHTMLJsContainerWidget renderAt) {
                String user = data.getUser();

                if (UserAccountVaultEditor.this.isAddingRow(data)) {
                    JTextBox newBox = UserAccountVaultEditor.this.userTextBoxes.get(data);
                    if (newBox == null) {
                        final JTextBox createdBox =  new JTextBox("", user, false, true, null);
                        createdBox.setFullSize();
                        createdBox.setHandler("keyup", new IJSEventHandler() {
                            @Override
                            public void handleEvent(Event event, Node node) {
                                data.setUser(createdBox.getValue().trim());
                                UserAccountVaultEditor.this.fireElementChanged(data);
                            }
                        }, true);
                        UserAccountVaultEditor.this.userTextBoxes.put(data, createdBox);
                        UserAccountVaultEditor.this.registerChild(createdBox);
                        newBox = createdBox;
                    }
                    newBox.render(output);
                } else {
                    UserAccountVaultEditor.renderColumnValue(output, user,  false);
                }
            }
        });
    }
    
    private void createPasswordColumn() {
        columnsModel.columns().add(new JSTableColumnModel<JSUserAccountVaultItem>(columnsModel, true, false, false, 380, true, "left") {
            @Override
            public String getId() {
                return "password";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder output) {
                output.appendText(Localization.getString("administration.userManagement.userAccountVault.column.password.label"));
            }

            @Override
            public void renderColumnValue(final IHTMLJsBuilder output, final JSUserAccountVaultItem data, IHTMLJsContainerWidget renderAt) {
                if (UserAccountVaultEditor.this.isAddingRow(data)) {
                	JTextBox newBox = UserAccountVaultEditor.this.passwordTextBoxes.get(data);
                    if (newBox == null) {
                        // Password boxes start empty instead of being seeded from the row, are a
                        // fixed 140 wide, and mask their input.
                        final JTextBox createdBox =  new JTextBox("", "", false, true, null);
                        createdBox.setWidth(140);
                        createdBox.setPassword(true);
                        createdBox.setHandler("keyup", new IJSEventHandler() {
                            @Override
                            public void handleEvent(Event event, Node node) {
                                data.setPassword(createdBox.getValue().trim());
                                UserAccountVaultEditor.this.fireElementChanged(data);
                            }
                        }, true);
                        UserAccountVaultEditor.this.passwordTextBoxes.put(data, createdBox);
                        UserAccountVaultEditor.this.registerChild(createdBox);
                        newBox = createdBox;
                    }
                    // The confirmation box has its own map and handler, so both boxes keep their
                    // text separately across renders and fill separate fields of the row.
                    JTextBox reenteredPasswordBox = UserAccountVaultEditor.this.reenterPasswordTextBoxes.get(data);
                    if(reenteredPasswordBox == null){
                    	final JTextBox createdBox =  new JTextBox("", "", false, true, null);
                        createdBox.setWidth(140);
                        createdBox.setPassword(true);
                        createdBox.setHandler("keyup", new IJSEventHandler() {
                            @Override
                            public void handleEvent(Event event, Node node) {
                                data.setReenteredPassword(createdBox.getValue().trim());
                                UserAccountVaultEditor.this.fireElementChanged(data);
                            }
                        }, true);
                    	UserAccountVaultEditor.this.reenterPasswordTextBoxes.put(data, createdBox);
 	                    UserAccountVaultEditor.this.registerChild(createdBox);
 	                    reenteredPasswordBox = createdBox;
                    }
                    // Both boxes go into the same cell, separated by the localized re-enter label.
                    newBox.render(output);
                    output.appendText(" " + Localization.getString("administration.userManagement.reenterPassword")+": ");
                    reenteredPasswordBox.render(output);
                } else {
                    // stored passwords are never shown, only a mask
                    UserAccountVaultEditor.renderColumnValue(output, "**********", false);
                }
            }
        });
    }

    private static void renderColumnValue(IHTMLJsBuilder output, String value, boolean bold) {
        // With bold false, the style passed to the span is null.
        String cssBold = (bold) ? "font-weight: bold;" : null;
        output.appendElementStart("span", null, cssBold, null);
        output.appendText(value);
        output.appendElementEnd("span");
    }

    @Override
    protected JSUserAccountVaultItem createEmptyDataInstance() {
        // New rows come from the item constructor with all three arguments null.
        return new JSUserAccountVaultItem(null, null, null);
    }

    @Override
    public String validate() {
        // Duplicate keys are checked only when the inherited validation found no error, so at most
        // one message is returned.
        String error = super.validate();
        if (error == null) {
            List<String> duplicates = getDuplicateKeys();
            if (!duplicates.isEmpty()) {
                error = Localization.getString("administration.userManagement.message.removeDuplicates", JSSharedUtil.join(duplicates, ", "));
            }
        }
        return error;
    }

    /**
     * Walks the non-blank rows from getItems, skipping removed ones, and collects every repeat
     * after a key's first occurrence; keys "a", "b", "a", "a" give ["a", "a"], reported as "a, a".
     */
    private List<String> getDuplicateKeys() {
        List<String> uniqueKeys = new ArrayList<String>();
        List<String> duplicates = new ArrayList<String>();
        for (JSUserAccountVaultItem item : getItems()) {
            if (!item.isRemoved()) {
                String key = item.getKey();
                if (uniqueKeys.contains(key)) {
                    duplicates.add(key);
                } else {
                    uniqueKeys.add(key);
                }
            }
        }
        return duplicates;
    }

    @Override
    protected String validateElement(JSUserAccountVaultItem dataModel) {
        // Only rows being added are checked; every other row passes with no message.
        if(!dataModel.isAddingRow()){
        	return null;
        }
        
        // A null password passes. Otherwise the match is exact on the already-trimmed values:
        // "abc" against "abd" returns the mismatch message, while "abc" against "abc " typed with
        // a trailing space matches.
        if(dataModel.getPassword() == null  || dataModel.getPassword().equals(dataModel.getReenteredPassword())){
        	return null;
        } else{
        	return Localization.getString("administration.userManagement.passwordDoesntMatch");
        }
    }

    @Override
    protected boolean areRequiredFieldsFilled(JSUserAccountVaultItem rowModel, boolean canChangeTypeOnly) {
        // Rows not being added always count as complete.
        if (!rowModel.isAddingRow()) {
            return true;
        }

        // Last "add row" with no data may be either removed or kept
        if (canChangeTypeOnly && isEmpty(rowModel)) {
            return true;
        }

        // A new row with any field blank or whitespace-only is incomplete; for example, a row with
        // key, user and password set but an empty confirmation returns false.
        if (isEmpty(rowModel.getKey()) || isEmpty(rowModel.getUser()) || isEmpty(rowModel.getPassword()) || isEmpty(rowModel.getReenteredPassword())) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isEmpty(String item) {
        // Null and whitespace-only strings both count as blank.
        return item == null || item.trim().length() == 0;
    }

    private boolean isEmpty(JSUserAccountVaultItem item) {
        // A row counts as blank only when all four fields are blank, including the confirmation,
        // which the item constructor does not take.
        if (isEmpty(item.getKey()) && isEmpty(item.getUser()) && isEmpty(item.getPassword()) && isEmpty(item.getReenteredPassword())) {
            return true;
        }
        return false;
    }

    public List<JSUserAccountVaultItem> getItems() {
        List<JSUserAccountVaultItem> result = new ArrayList<JSUserAccountVaultItem>();

        // Raw cast of the model's data list; each entry is then cast to a vault item.
        List<IJSListItem> items = (List) getModel().getData();
        for (IJSListItem item : items) {
            JSUserAccountVaultItem newItem = (JSUserAccountVaultItem) item;

            // Rows with all four fields blank are dropped, so an untouched add row is neither
            // checked for duplicates nor sent when saving.
            if (!isEmpty(newItem)) {
                result.add(newItem);
            }
        }
        return result;
    }

    
}
