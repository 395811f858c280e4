/*
 * Merges sync pairs from a template XML into a configuration XML. The template is parsed once at
 * construction, and addTemplateSyncPairs copies each template syncPair whose id attribute is not
 * yet used in the opened configuration into its syncPairs element. The configuration must be
 * opened first, because getDoc throws otherwise.
 */
package com.cydevia.alm.install;

import com.cydevia.alm.install.utils.DOMHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConnectorsConfigurationEditor extends AbstractXMLEditor {

    private static final String SYNC_PAIRS_ELEMENT = "syncPairs";
    @NotNull
    private final Document template;

    protected ConnectorsConfigurationEditor(@NotNull File templateFile) throws Exception {
        super("syncConfiguration");
        template = DOMHelper.parseDocument(templateFile);
    }

    public void addTemplateSyncPairs() throws Exception {
        Document configuration = getDoc();
        Element syncPairs = loadSyncPairsElement(configuration);
        Map<String, Node> templateSyncPairs = loadSyncPairs(template);
        Map<String, Node> existingSyncPairs = loadSyncPairs(configuration);

        for (Map.Entry<String, Node> templateSyncPair : templateSyncPairs.entrySet()) {
            if (!existingSyncPairs.containsKey(templateSyncPair.getKey())) {
                syncPairs.appendChild(
                        configuration.adoptNode(templateSyncPair.getValue().cloneNode(true))
                );
                setDirty();
            }
        }
    }

    @NotNull
    private Element loadSyncPairsElement(@NotNull Document configuration) {
        NodeList syncPairsList = configuration.getElementsByTagName(SYNC_PAIRS_ELEMENT);
        Element syncPairs;
        // getElementsByTagName searches the whole document, so the first syncPairs element
        // anywhere is used; only when none exists is one created under the root.
        if (syncPairsList.getLength() == 0) {
            syncPairs = configuration.createElement(SYNC_PAIRS_ELEMENT);
            configuration.getDocumentElement().appendChild(syncPairs);
            setDirty();
        } else {
            syncPairs = (Element) syncPairsList.item(0);
        }

        return syncPairs;
    }

    @NotNull
    private Map<String, Node> loadSyncPairs(@NotNull Document document) {
        Map<String, Node> syncPairsMap = new HashMap<String, Node>();
        NodeList syncPairs = document.getElementsByTagName("syncPair");
        for (int index = 0; index < syncPairs.getLength(); index++) {
            Element syncPair = (Element) syncPairs.item(index);
            // A later element with the same id replaces an earlier one in the map.
            syncPairsMap.put(syncPair.getAttribute("id"), syncPair);
        }

        return syncPairsMap;
    }
}
