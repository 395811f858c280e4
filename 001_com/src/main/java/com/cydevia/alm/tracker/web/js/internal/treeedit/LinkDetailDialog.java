/*
 * Shows a dialog where the user picks one link role from a combo box; the combo sits in a value
 * list and is labelled "role:". The caller's callback runs on OK and also when the window is
 * closed with its close control. The close path first sets the page's canceled flag, so inside the
 * callback `getSelectedRole()` returns null for a cancel and the chosen role for OK.
 */
package com.cydevia.alm.tracker.web.js.internal.treeedit;

import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.portal.js.viewers.forms.JSValueList;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class LinkDetailDialog extends Dialog {

    abstract static class Page extends AbstractDialogPage {

        private JSValueList valueList;
        private JComboBox<JSLinkRoleOpt> combo;
        private List<JSLinkRoleOpt> roles;
        /**
         * Protected so the outer dialog's close callback can set it. It is never reset, so once
         * closed that way the page keeps reporting no role.
         */
        protected boolean canceled;

        public Page(List<JSLinkRoleOpt> roles) {
            super();
            this.roles = roles;
            // The anonymous subclass replaces the default widget label with the localized "role"
            // text plus a colon. The list holds only the combo, so this is the one label shown.
            valueList = new JSValueList() {
                @Override
                protected void renderWidgetLabel(IHTMLBuilder builder, Object widget) {
                    builder.appendText(Localization.getString("definition.role") + Localization.getString("definition.colon"));
                }
            };
            registerChild(valueList);
            combo = new JComboBox<JSLinkRoleOpt>("", convertRoleOptions(), -1, false, false);
            valueList.addWidget(combo);
        }

        @Override
        protected IHTMLJsWidget getContent() {
            return valueList;
        }

        @Override
        protected IJSCallback getSaveCallBack() {
            return null;
        }

        @Override
        protected String getTitle() {
            return Localization.getString("dialog.linkDetail.title");
        }

        @Override
        protected String getTitleImage() {
            return "/cydevia/ria/images/wizards/link_detail_big.gif";
        }

        @Override
        protected boolean showCancelButton() {
            return true;
        }

        /**
         * Null after the window was closed with its close control, or when the combo has no
         * selected item; otherwise the selected role.
         */
        public JSLinkRoleOpt getSelectedRole() {
            return canceled || combo.getSelectedItem() == null ? null : combo.getSelectedItem().getData();
        }

        /**
         * Turns each role into a combo item whose text is `getLabel()` and whose data is the role
         * itself, keeping the list's order. A null `roles` list throws `NullPointerException` in
         * the for-each.
         */
        private List<JComboBox.ComboBoxItem<JSLinkRoleOpt>> convertRoleOptions() {
            List<JComboBox.ComboBoxItem<JSLinkRoleOpt>> result = new ArrayList<JComboBox.ComboBoxItem<JSLinkRoleOpt>>();
            for (JSLinkRoleOpt role : this.roles) {
                result.add(new JComboBox.ComboBoxItem<JSLinkRoleOpt>(role.getLabel(), null, null, null, role, null));
            }
            return result;
        }

    }

    public LinkDetailDialog(List<JSLinkRoleOpt> roles, final IJSCallback callback) {
        // The anonymous `Page` supplies the OK callback by capturing `callback`, which is why the
        // parameter is final.
        super(new Page(roles) {
            @Override
            protected IJSCallback getOkCallBack() {
                return callback;
            }
        }, Localization.getString("dialog.linkDetail.specifyLinkDetail"), true);
        // The close control reuses the OK callback, so `canceled` must be set before
        // `callback.callBack()` runs. The window is then closed explicitly.
        this.window.setCloseCallback(new IJSCallback() {
            @Override
            public void callBack() {
                Page dialogPage = (Page) page;
                dialogPage.canceled = true;
                callback.callBack();
                LinkDetailDialog.this.window.close();
            }
        });
        setWidth(250);
        setHeight(200);
    }

    /**
     * The cast holds because the constructor always passes a `Page` subclass to `super`.
     */
    public JSLinkRoleOpt getSelectedRole() {
        return ((Page) page).getSelectedRole();
    }

}
