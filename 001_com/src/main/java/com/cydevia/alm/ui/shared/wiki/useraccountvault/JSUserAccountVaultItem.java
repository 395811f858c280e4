package com.cydevia.alm.ui.shared.wiki.useraccountvault;

import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSListItem;

/**
 * Entry of the user account vault: a key naming the account, the user name and the password,
 * with the password entered again when it is edited.
 */
public class JSUserAccountVaultItem extends JSListItem {

    private String key;
    private String user;
    private String password;
    /**
     * Only for typing the password twice; it is copied along with the other fields.
     */
    private String reenteredPassword;

    // gwt
    public JSUserAccountVaultItem() {
    }

    /**
     * The re-entered password stays null until set.
     */
    public JSUserAccountVaultItem(String key, String user, String password) {
        this.key = key;
        this.user = user;
        this.password = password;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getReenteredPassword() {
        return reenteredPassword;
    }

    public void setReenteredPassword(String reenteredPassword) {
        this.reenteredPassword = reenteredPassword;
    }

    /**
     * Entries are only added or removed, never changed in place.
     */
    @Override
    public boolean isModified() {
        // An edited entry therefore never reports a change.
        return false;
    }

    @Override
    public Object myClone() {
        // Starts empty; copyValuesTo fills every field, including the ones the superclass holds.
        JSUserAccountVaultItem result = new JSUserAccountVaultItem();
        copyValuesTo(result);
        return result;
    }

    @Override
    protected void copyValuesTo(IJSListItem item) {
        // The superclass copies its own values first.
        super.copyValuesTo(item);
        // The target has to be a JSUserAccountVaultItem, otherwise the cast throws
        // ClassCastException.
        JSUserAccountVaultItem result = (JSUserAccountVaultItem) item;
        result.key = key;
        result.user = user;
        result.password = password;
        result.reenteredPassword = reenteredPassword;
    }
}
