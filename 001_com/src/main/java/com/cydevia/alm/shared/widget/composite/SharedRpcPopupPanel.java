package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.ui.client.rpc.IRPCAwareWidget;

/**
 * Всплывающее окно с прогресс баром и поддержкой RPC вызовов.
 * @see IRPCAwareWidget
 */
public interface SharedRpcPopupPanel extends IRPCAwareWidget {
    /**
     * Same progress calls as SharedRpcAwarePanel, for a popup.
     */
    void showProgress();
    void hideProgress();
}
