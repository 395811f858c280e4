package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.ui.client.rpc.IRPCAwareWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Панель с прогресс баром и поддержкой RPC вызовов.
 * @see IRPCAwareWidget
 */
public interface SharedRpcAwarePanel extends SharedWidget<SharedRpcAwarePanel>, IRPCAwareWidget {
    /**
     * Задает содержимое панели.
     */
    @NotNull
    SharedRpcAwarePanel setContent(@Nullable SharedWidget<?> content);

    /**
     * Задает, должна ли высота панели определяться высотой содержимого.
     */
    @NotNull
    SharedRpcAwarePanel setUseContentHeight(boolean use);

    /**
     * Задает стиль отображения.
     */
    @NotNull
    SharedRpcAwarePanel setPanelStyle(@NotNull SharedRpcAwarePanelStyle style);
    /**
     * Задает цветовое оформление панели
     */
    @NotNull
	SharedRpcAwarePanel setPanelBackground(@NotNull SharedRpcAwarePanelBackground panelBackground);

    /**
     * Показывает прогресс бар
     */
    void showProgress();

    /**
     * Скрывает прогресс бар
     */
    void hideProgress();

    /**
     * Скрывает прогресс бар после паузы.
     * @param millis Время ожидания перед скрытием в миллисекундах
     */
    void hideProgressLater(int millis);

    /**
     * Задает надпись, которая будет показываться во время анимирования загрузки.
     */
	@NotNull
	SharedRpcAwarePanel setLabel(@Nullable String label);
}
