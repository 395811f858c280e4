package com.cydevia.alm.shared.rpe.persist;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Is used inside {@link RpeSaveRequest} to check if some changes exist everywhere where they could be, before real save is performed
 */
public interface RpeSubSaveRequest extends IsSerializable, Serializable {

    /**
     * Runs before the real save to detect changes across all places they may exist. persist does
     * the actual writing.
     */
    void check(@NotNull RpePersistContext persistContext);

    void persist(@NotNull RpePersistContext persistContext);

}
