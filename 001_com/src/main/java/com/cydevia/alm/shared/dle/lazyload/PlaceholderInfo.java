/*
 * Carries a placeholder's id and a list number. It can be serialized through GWT RPC and through
 * standard Java serialization.
 */
package com.cydevia.alm.shared.dle.lazyload;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class PlaceholderInfo implements IsSerializable, Serializable {
    private String id;

    /**
     * Stays 0 until setListNumber is called.
     */
    private int listNumber;

    @SuppressWarnings("UnusedDeclaration")
    private PlaceholderInfo() {
        // Need to keep for serialization
    }

    public PlaceholderInfo(@NotNull String id) {
        this.id = id;
    }

    @NotNull
    public String getId() {
        return id;
    }

    public int getListNumber() {
        return listNumber;
    }

    public void setListNumber(int listNumber) {
        this.listNumber = listNumber;
    }

}
