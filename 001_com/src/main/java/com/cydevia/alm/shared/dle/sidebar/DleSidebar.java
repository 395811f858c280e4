/*
 * Contract for a document-editor sidebar. It is serializable for GWT RPC and Java, gives its
 * change tracking through CommonComponentWithChanges.Provider, and supplies a menu item that opens
 * it. It reacts to being shown, hidden and to selection changes. The decorator and parameters are
 * optional and may be null.
 */
package com.cydevia.alm.shared.dle.sidebar;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.decorators.DleDecorator;
import com.cydevia.alm.shared.rt.CommonComponentWithChanges;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DleSidebar extends IsSerializable, Serializable, CommonComponentWithChanges.Provider {

    @NotNull
    String getId();

    @NotNull
    SharedMenuItem createMenuItem(@NotNull final UiContext context);

    void show(@NotNull final UiContext context);

    void onHide();

    boolean isShown();

    void updateForChangedSelection(@NotNull final DleEventContext eventContext);

    @Nullable
    DleDecorator getDecorator();

    @Nullable
    Map<String, String> getParameters();

}
