/*
 * Builds an info window that shows the result of an LDAP synchronization. The window holds a
 * two-column grid of label cells and value cells inside a scrolling container. The first three
 * rows give the counts of users created, users updated and users not found in LDAP, each with its
 * escaped detail text in italics below it. One more row follows per report message, labelled by
 * its localized type and styled as an error or a warning where the type matches.
 */
package com.cydevia.alm.ui.shared.wiki.ldap;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.cydevia.alm.ui.shared.wiki.notifications.JSNotificationPopupHelp;
import com.cydevia.java2js.js.client.widgets.InfoWindow;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class LdapSyncReportWindow extends InfoWindow {

    private HTMLComposite composite;
    private HTMLSimpleContainer container;

    public LdapSyncReportWindow(WikiLdapSyncReport report) {
        // A height of 530 leaves room around the 450px scrolling container that holds the grid.
        setHeight(530);
        container = new HTMLSimpleContainer();
        container.setStyles("overflow:auto;height:450px;");

        composite = new HTMLComposite();
        // With two columns, each pair of addChild calls below forms one row: a label cell, then
        // its value cell.
        composite.setLayout(new GridLayout(2, "0", null, "border-right: 1px solid lightgray;"
                + "\tborder-bottom: 1px solid lightgray;" + "margin: 10px;", false));
        // Value cells use layout and label cells use layoutLabel; both take their style class from
        // JSNotificationPopupHelp.css2().
        GridLayout.Data layout = new GridLayout.Data(JSNotificationPopupHelp.css2().reportTableCell());
        GridLayout.Data layoutLabel = new GridLayout.Data(JSNotificationPopupHelp.css2().reportTableLabel());

        composite.addChild(new HTMLTextWidget(Localization.getString("dialog.ldapSynchronization.info")), layoutLabel);
        HTMLSimpleContainer created = new HTMLSimpleContainer();
        // The count is passed to the localized message as a string. The detail text is escaped
        // first, because setHTMLContent takes markup and the text comes from the report.
        created.setHTMLContent(Localization
                .getString("dialog.ldapSynchronization.usersCreated", Integer.toString(report.usersCreated))
                + "<br><i>" + escape(report.usersCreatedText) + "</i>");
        composite.addChild(created, layout);

        composite.addChild(new HTMLTextWidget(Localization.getString("dialog.ldapSynchronization.info")), layoutLabel);
        HTMLSimpleContainer updated = new HTMLSimpleContainer();
        updated.setHTMLContent(Localization
                .getString("dialog.ldapSynchronization.usersUpdated", Integer.toString(report.usersUpdated))
                + "<br><i>" + escape(report.usersUpdatedText) + "</i>");
        composite.addChild(updated, layout);

        composite.addChild(new HTMLTextWidget(Localization.getString("dialog.ldapSynchronization.info")), layoutLabel);
        HTMLSimpleContainer notLDAP = new HTMLSimpleContainer();
        notLDAP.setHTMLContent(Localization.getString("dialog.ldapSynchronization.usersNotFoundInLDAP",
                Integer.toString(report.userNotInLdap))
                + "<br><i>" + escape(report.userNotInLdapText) + "</i>");
        composite.addChild(notLDAP, layout);
        
        // Message rows are added only when the report holds any messages.
        if (!report.messages.isEmpty()) {
            GridLayout.Data layoutError = new GridLayout.Data(JSNotificationPopupHelp.css2().reportTableError());
            GridLayout.Data layoutWarn = new GridLayout.Data(JSNotificationPopupHelp.css2().reportTableWarn());
            // each message set holds the message type followed by the message text
            for (Iterator<LinkedHashSet<String>> iterator = report.messages.iterator(); iterator.hasNext();) {
                Set<String> m = iterator.next();
                Iterator<String> iterator2 = m.iterator();
                // Each set must hold at least two entries, or the second next() throws
                // NoSuchElementException.
                String type = iterator2.next();
                String message = iterator2.next();

                // Types other than ERROR and WARN keep their raw text and the plain label style; a
                // type of "INFO", for example, is shown as "INFO".
                GridLayout.Data layoutMessage = layoutLabel;
                String typeText = type;
                if ("ERROR".equals(type)) {
                    typeText = Localization.getString("dialog.ldapSynchronization.error");
                    layoutMessage = layoutError;
                } else if ("WARN".equals(type)) {
                    typeText = Localization.getString("dialog.ldapSynchronization.warn");
                    layoutMessage = layoutWarn;
                }
                composite.addChild(new HTMLTextWidget(typeText), layoutMessage);
                HTMLContainer messageContainer = new HTMLContainer();
                // The message is escaped, so any tags in it appear as literal text instead of
                // markup.
                messageContainer.setHTMLContent(escape(message));
                composite.addChild(messageContainer, layout);
            }
        }

        container.setContent(composite);
        setInfoContent(container);
    }

    /**
     * Returns null for null input and HTML-escaped text otherwise; for example, "a<b" becomes
     * "a&lt;b".
     */
    private static String escape(String text) {
        return text == null ? null : SafeHtmlUtils.htmlEscape(text);
    }

}
