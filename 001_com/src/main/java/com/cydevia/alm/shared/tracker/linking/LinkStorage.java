/*
 * Keeps the linking model, a panel fade flag and a serialized map of created ids in browser local
 * storage under fixed keys. It notifies registered LinkStorageListeners when the model key or the
 * created-ids key changes. One storage listener is attached only while this instance has at least
 * one registered listener, and it is detached when the last one unregisters. On each change the
 * stored value is read and deserialized again and then passed to every listener.
 */
package com.cydevia.alm.shared.tracker.linking;

import com.cydevia.alm.shared.SharedLocalStorage;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.LinkedList;
import java.util.List;

public class LinkStorage {
    private SharedLocalStorage storage;
    private static final String LINK_STORAGE_NAME = "CydeviaLinkStorage";
    private static final String LINK_PANEL_FADE_NAME = "CydeviaLinkPanelFade";
    /**
     * The listener list belongs to each instance, so listeners registered on one LinkStorage are
     * not told about changes seen by another.
     */
    private final List<LinkStorageListener> listeners = new LinkedList<LinkStorage.LinkStorageListener>();
    private SharedLocalStorage.StorageListener storageListener;

    private static final String LINK_PANEL_IDS_CREATED = "CydeviaLinkCreatedIDs";

    public LinkStorage(UiContext context) {
        storage = context.browserProxy().localStorage();
    }

    private SharedLocalStorage.StorageListener createStorageListener() {
        return new SharedLocalStorage.StorageListener() {

            @Override
            public void storedDataChanged(String storedKey, String value) {
                handleChange(storedKey);
            }

            @Override
            public void storedDataSet(String storedKey, String value) {
                handleChange(storedKey);
            }

            @Override
            public void storedDataRemoved(String storedKey) {
                handleChange(storedKey);
            }

            // Only the model and created-ids keys trigger notifications. The fade key is never
            // listened to.
            private void handleChange(String storedKey) {
                if (LINK_STORAGE_NAME.equals(storedKey)) {
                    fireLinkingModelChanged();
                }
                if (LINK_PANEL_IDS_CREATED.equals(storedKey)) {
                    fireNewIDsCreated();
                }
            }
        };
    }

    public interface LinkStorageListener {
        void linkingModelChanged(LinkingModel model);

        void createdIdsChanged(CreatedIdsMap createdIDs);
    }

    public void registerListener(LinkStorageListener listener) {
        listeners.add(listener);
        checkCookieListener();
    }

    public void unregisterListener(LinkStorageListener listener) {
        listeners.remove(listener);
        checkCookieListener();
    }

    /**
     * Keeps the storage subscription in step with the listener list. The first registration adds
     * one listener for both keys, and a single removeListener call detaches it when the list
     * becomes empty.
     */
    private void checkCookieListener() {
        if (listeners.isEmpty()) {
            // no need to listen for storage changes
            if (storageListener != null) {
                storage.removeListener(storageListener);
                storageListener = null;
            }
        } else {
            if (storageListener == null) {
                storageListener = createStorageListener();
                storage.addListener(LINK_STORAGE_NAME, storageListener);
                storage.addListener(LINK_PANEL_IDS_CREATED, storageListener);
            }
        }
    }

    private void fireLinkingModelChanged() {
        if (listeners.isEmpty()) {
            // nobody is listening
            return;
        }

        // The model is deserialized once and the same instance goes to every listener. It may be
        // null when the key was removed or could not be parsed.
        LinkingModel linkingModel = getLinkingModel();
        for (LinkStorageListener listener : listeners) {
            listener.linkingModelChanged(linkingModel);
        }
    }

    private void fireNewIDsCreated() {
        CreatedIdsMap createdIDs = getCreatedIDs();
        for (LinkStorageListener listener : listeners) {
            listener.createdIdsChanged(createdIDs);
        }
    }

    /**
     * Returns null both when the key is absent and when deserialization throws, which is logged,
     * so callers cannot tell the two apart.
     */
    public LinkingModel getLinkingModel() {
        if (storage.getStoredValue(LINK_STORAGE_NAME) == null) {
            return null;
        }
        try {
            return LinkingModel.fromserialized64String(storage.getStoredValue(LINK_STORAGE_NAME));
        } catch (Exception e) {
            Logger.error("Failed to load linking model from storage", e);
        }
        return null;
    }

    /**
     * Unlike getLinkingModel, exceptions from deserialization reach the caller here.
     */
    public LinkingModel toLinkingModel(String value) {
        return LinkingModel.fromserialized64String(value);
    }

    /**
     * A null model deletes the stored entry instead of storing an empty value.
     */
    public void setLinkingModel(LinkingModel model) {
        if (model != null) {
            storage.setStoredValue(LINK_STORAGE_NAME, model.toSerialized64String());
        } else {
            storage.removeStoredValue(LINK_STORAGE_NAME);
        }
    }

    public void setPanelFade() {
        storage.setStoredValue(LINK_PANEL_FADE_NAME, String.valueOf(true));
    }

    public boolean isPanelFadeMode() {
        // Boolean.parseBoolean gives false for a missing value, so fade mode is off until
        // setPanelFade is called.
        return Boolean.parseBoolean(storage.getStoredValue(LINK_PANEL_FADE_NAME));
    }

    public void removePanelFade() {
        storage.removeStoredValue(LINK_PANEL_FADE_NAME);
    }

    public void setCreatedIDs(CreatedIdsMap createdIdsMap) {
        storage.setStoredValue(LINK_PANEL_IDS_CREATED, createdIdsMap != null ? createdIdsMap.serialize() : null);
    }

    public CreatedIdsMap getCreatedIDs() {
        return CreatedIdsMap.deserialize(storage.getStoredValue(LINK_PANEL_IDS_CREATED));
    }
}
