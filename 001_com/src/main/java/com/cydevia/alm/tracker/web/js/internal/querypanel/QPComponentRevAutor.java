/*
 * Filters by author through a combo offering "All" and "Created by me", followed by every user
 * fetched asynchronously from PObjectDataService. Users arrive after construction, so a hash value
 * naming a user not yet listed is kept in setValue. The user callback then applies it, and until
 * then getURLHashParam reports it instead of the combo. addQueryParts turns the selection into an
 * author:<id> clause. For "Created by me" that clause uses the id given to setUserId.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.cydevia.alm.ui.client.model.PObjectDataService;
import com.cydevia.alm.ui.client.model.PObjectDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class QPComponentRevAutor extends HTMLJsContainerWidget implements IQPComponent {
    private JComboBox<String> combo;
    private String userId;
    /**
     * Selection waiting for the user list; null when the combo itself holds the current choice.
     */
    private String setValue;
    /**
     * Chooses the initial and empty-hash selection: index 0 ("All") when true, index 1 ("Created
     * by me") when false.
     */
    private boolean defaultAll;

    public QPComponentRevAutor(boolean defaultAll) {
        this.defaultAll = defaultAll;
        List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
        // The "All" entry has the value "" and the data "all"; getURLHashParam reports data, so
        // "all" is what appears in the hash.
        items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("definition.all"), "", null, null, "all", null));
        items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("form.query.createdByMe"), "created", null, null, "created", null));
        this.combo = new JComboBox<String>("revAuthorCombo", items, 120, false, false);
        this.combo.select(defaultAll ? 0 : 1);
        PObjectDataServiceAsync service = (PObjectDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(PObjectDataService.class));

        service.getAllUsers(new RPCRegisteredCallback<ArrayList<JSUser>>() {
            @Override
            public void callback(ArrayList<JSUser> data) {
                List itms = new ArrayList();
                itms.addAll(QPComponentRevAutor.this.combo.getItems());
                for (JSUser user : data) {
                    // User entries carry "author:<id>" as both value and data.
                    itms.add(new JComboBox.ComboBoxItem<String>(user.getLabel(), "author:" + user.getId(), null, null, "author:" + user.getId(), null));
                }
                // With no pending value, the current selection's data is kept so replacing the
                // items does not lose it.
                if (QPComponentRevAutor.this.setValue == null) {
                    QPComponentRevAutor.this.setValue = QPComponentRevAutor.this.combo.getSelectedItem().getData();
                }

                QPComponentRevAutor.this.combo.setItems(itms);
                QPComponentRevAutor.this.combo.select(QPComponentRevAutor.this.setValue);
                // Cleared so getURLHashParam reads the combo from now on.
                QPComponentRevAutor.this.setValue = null;
            }
        });

        registerChild(this.combo);
    }

    @Override
    public String getURLHashParam() {
        if (this.setValue != null) {
            return this.setValue;
        }

        return this.combo.getSelectedItem().getData();
    }

    @Override
    public void setURLHashParam(String value) {
        this.setValue = null;
        if (value != null && value.length() > 0) {
            // select returns false when no entry matches, for example a user id before the user
            // list has loaded; the value is then kept for the callback.
            if (!this.combo.select(value)) {
                this.setValue = value;
            }
        } else {
            this.combo.select(this.defaultAll ? 0 : 1);
        }
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        this.combo.render(builder);
    }

    @Override
    public Element getJDOM() {
        return this.combo.getJDOM();
    }

    @Override
    public void addQueryParts(List<String> parts) {
        // "All" has the value "" and adds nothing. A user value such as "author:u1" is rebuilt
        // from the text after its first colon, giving "author:u1" again.
        String value = this.combo.getValue();
        if (value != null && "created".equals(value)) {
            parts.add("author:" + this.userId);
        } else if (value != null && value.indexOf("author:") != -1) {
            parts.add("author:" + value.substring(value.indexOf(":") + 1));
        }
    }

    /**
     * @param userId
     *            the userId to set
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
