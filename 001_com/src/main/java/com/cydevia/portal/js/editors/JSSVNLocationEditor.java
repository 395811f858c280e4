/*
 * Text editor for a location string with a picker icon that opens an SVNPickerDialog; the chosen
 * URL, with an optional configured prefix and any leading slashes removed, becomes the model data.
 * An optional suffix box, enabled with turnOnSuffixMode before rendering, is rendered after a "/"
 * separator, fires the model's data-changed event on key-up and change, and is read through
 * getSuffix.
 */
package com.cydevia.portal.js.editors;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.js.widgets.SVNPickerDialog;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSTextEditor;
import com.cydevia.reina.web.shared.localization.Localization;

public class JSSVNLocationEditor extends JSTextEditor {
    private SVNPickerDialog pickerDialog;
    /**
     * Built with the field and registered in the constructor; clicking it opens the picker.
     */
    private JIconAction pickerIcon = new JIconAction("/cydevia/ria/images/actions/select_svn_url.gif", new IJSEventHandler() {
        @Override
        public void handleEvent(final Event event, final Node target) {
            showPicker();
        }

    }, null, Localization.getString("dialog.newproject.selectLocation"), true);
    private String cutPrefixFromPicker;
    private String tooltip;
    private JTextBox suffixBox;
    /**
     * Set by the first key-up in the suffix box; after that, setSuffix no longer overwrites what
     * the user typed.
     */
    protected boolean modified;
    private boolean onlyDirectories;

    public JSSVNLocationEditor() {
        pickerIcon.setStyle("vertical-align:middle;margin-right:2px;");
        registerChild(pickerIcon);
    }

    public void showOnlyDirectories() {
        onlyDirectories = true;
    }

    public void turnOnSuffixMode() {
        suffixBox = new JTextBox(null, null, false, false, null);
        final IJSEventHandler handler = new IJSEventHandler() {
            @Override
            public void handleEvent(final Event event, final Node target) {
                modified = true;
                model.fireDataChanged();
            }
        };
        suffixBox.setHandler("keyup", handler, false);
        final IJSEventHandler changeHandler = new IJSEventHandler() {
            @Override
            public void handleEvent(final Event event, final Node target) {
                model.fireDataChanged();
            }
        };
        suffixBox.setHandler("change", changeHandler, false);
        registerChild(suffixBox);
    }

    /**
     * Reuses an open dialog until a URL is chosen, then unregisters and drops it, so the next
     * click builds a fresh one with the current onlyDirectories setting. Example: with prefix
     * "repo/" and picked URL "repo//a/b", the prefix cut gives "/a/b" and stripping slashes gives
     * "a/b".
     */
    protected void showPicker() {
        if (pickerDialog == null) {
            pickerDialog = new SVNPickerDialog(new SVNPickerDialog.ICallback() {
                @Override
                public void callback(String url) {
                    if (cutPrefixFromPicker != null && url.startsWith(cutPrefixFromPicker)) {
                        url = url.substring(cutPrefixFromPicker.length());
                    }
                    while (url.startsWith("/")) {
                        url = url.substring(1);
                    }
                    model.setData(url);
                    unRegisterChild(pickerDialog);
                    pickerDialog = null;
                }
            }, onlyDirectories);
            registerChild(pickerDialog);
        }
        pickerDialog.show();
    }

    public void setCutPrefixFromPicker(final String cutPrefixFromPicker) {
        this.cutPrefixFromPicker = cutPrefixFromPicker;
    }

    /**
     * Wraps the text box in a span that carries the escaped tooltip, and adds the separator and
     * suffix cells only when suffix mode is on.
     */
    @Override
    public void render(final IHTMLJsBuilder builder) {
        renderContainerStart(builder);
        builder.appendTable("0", "0", null, "width:97%");
        builder.appendHTML("<tr>");
        builder.appendCellStart(null, null, null, null, null, "width:100%");
        builder.appendElementStart("span", null, null, tooltip != null ? "title=\"" + builder.escapeForAttribute(tooltip) + "\"" : null);
        textbox.render(builder);
        builder.appendHTML("</span>");
        builder.appendHTML("</td><td>");
        pickerIcon.render(builder);
        if (suffixBox != null) {
            builder.appendHTML("</td><td>");
            builder.appendHTML("/&nbsp;");
            builder.appendHTML("</td><td>");
            suffixBox.render(builder);
        }
        builder.appendHTML("</td></tr></table>");
        renderContainerEnd(builder);
    }

    public void setToolTip(final String tooltip) {
        this.tooltip = tooltip;
    }

    public void setSuffix(final String suffix) {
        if (suffixBox != null && !modified) {
            suffixBox.setValue(suffix);
        }
    }

    /**
     * Returns null when suffix mode was never turned on.
     */
    public String getSuffix() {
        if (suffixBox != null) {
            return suffixBox.getValue();
        }
        return null;

    }

}
