/*
 * Renders a wiki macro as a collapsible table listing users with their login status and licenses.
 * The panel is built once in the constructor: its loadData fetches users over RPC, and its three
 * sortable columns show the user id, a localized status, and a comma-joined list of licenses with
 * their types. render delegates to that single panel and ignores the macro's parameters.
 */
package com.cydevia.alm.ui.shared.wiki.license;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.portal.shared.JSLicenseType;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnsModel;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class WMRLicenseUsage extends DefaultWikiMacroRenderer {

    private AbstractTablePanel<JSLicenseUser> panel;
    /**
     * Asynchronous RPC proxy, used only by loadData to fetch the user list.
     */
    private WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));

    public WMRLicenseUsage() {
        // The panel is titled from the localization key and starts collapsed, because false is
        // passed for expanded.
        panel = new AbstractTablePanel<JSLicenseUser>(Localization.getString("administration.licenseUsage.detailsTitle"), false) {

            @Override
            protected void loadData(final DataLoadedCallback callback) {
                // The server's list is passed straight to the panel, which converts each user into
                // a row and sorts it.
                service.getLicenseUsers(new RPCRegisteredCallback<ArrayList<JSLicenseUser>>() {
                    public void callback(ArrayList<JSLicenseUser> result) {
                        callback.dataLoaded(result);
                    }
                });
            }

            @Override
            protected Collection<SortableColumnModel> createColumns(JSTableColumnsModel<JSLicenseUser> columnsModel) {
                // Insertion order gives the display and tie-break order: user, status, license.
                Collection<SortableColumnModel> columns = new ArrayList<SortableColumnModel>(3);
                
                columns.add(new SortableColumnModel(columnsModel, Localization.getString("definition.user")) {
                    @Override
                    public String getStringValue(JSLicenseUser data) {
                        return data.userId;
                    }
                });
                
                columns.add(new SortableColumnModel(columnsModel, Localization.getString("definition.status")) {
                    @Override
                    public String getStringValue(JSLicenseUser data) {
                        // Status sorts by its localized text, so the order of logged-in and
                        // logged-out rows depends on the language.
                        return data.isLoggedIn ?
                                Localization.getString("administration.licenseUsage.statusLoggedIn")
                                : Localization.getString("administration.licenseUsage.statusLoggedOut");
                    }
                });
                
                SortableColumnModel licenseColumn = new SortableColumnModel(columnsModel, Localization.getString("definition.license")) {
                    @Override
                    public String getStringValue(JSLicenseUser data) {
                        // Joins one localized label-and-type entry per license. For example,
                        // concurrent license A and named license B give line(A, concurrent) + ", "
                        // + line(B, named). A user without licenses gets an empty string, which
                        // sorts first in ascending order.
                        String stringValue = ""; 
                        for (Iterator<JSLicenseType> iter = data.licenses.iterator(); iter.hasNext();) {
                            JSLicenseType license = iter.next();
                            String licenseType = license.isConcurrent() ?
                                    Localization.getString("administration.licenseUsage.license.type.concurrent")
                                    : Localization.getString("administration.licenseUsage.license.type.named");
                            stringValue += Localization.getString("administration.licenseUsage.license.labelAndTypeLine", license.getTypeLabel(), licenseType);
                            // The separator goes only between entries, so there is no trailing
                            // comma.
                            if (iter.hasNext()) {
                                stringValue += ", ";
                            }
                        }
                        return stringValue;
                    }
                };
                // Widens this column, since it holds the longest text of the three.
                licenseColumn.setWidth(750);
                columns.add(licenseColumn);

                return columns;
            }
        };
    }

    @Override
    public void render(IHTMLBuilder builder, WikiMacro macro) {
        panel.render(builder);
    }
}
