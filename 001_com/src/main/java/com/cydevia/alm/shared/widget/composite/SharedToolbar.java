/*
 * Wraps a left-aligned horizontal panel that ends with a filler cell sized to 100%, so buttons and
 * widgets gather at the left. fillingIndex counts the widgets inserted so far and is also the
 * filler's position. Each add inserts at that index and then increments it, which keeps new
 * widgets in order just before the filler.
 */
package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.widget.SharedDelegateWidget;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.SharedWidgetFactory;
import com.cydevia.alm.shared.widget.button.SharedButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Панель с кнопками.
 */
public class SharedToolbar extends SharedDelegateWidget<SharedToolbar, SharedToolbar> {
    private SharedPanel container;
	private SharedWidgetFactory factory;
	/**
	 * Starts at zero because the filler is the only child right after construction.
	 */
	private int fillingIndex = 0;

    public SharedToolbar(@NotNull SharedWidgetFactory factory) {
		this.factory = factory;
		this.container = factory.composite().horizontalPanel().setStylePrimaryName("cydevia-generalToolbar");
		this.container.horizontalAlignment().left();
		addFilling();
	}

	protected void addFilling() {
		SharedSimplePanel filling = factory.composite().simplePanel();
		container.add(filling);
		// The 100% size lets the filler take the width left over by the other cells.
		container.setSize(filling, "100%");
	}

    @Override
    protected SharedWidget<?> getDelegate() {
        return container;
    }

    /**
     * Добавляет на панель кнопку
     * @return Созданная кнопка
     */
    @NotNull
    public SharedButton addButton() {
        SharedButton button = factory.button().tableBased().setStylePrimaryName("cydevia-generalToolbarButton");
        add(button);
        return button;
    }

    /**
     * Добавляет на панель произвольный виджет перед заполнителем.
     */
    @NotNull
    public SharedToolbar add(@NotNull SharedWidget<?> widget) {
        // For example, after two adds fillingIndex is 2, so a third widget goes to index 2 and the
        // filler moves to index 3.
        container.insert(widget, this.fillingIndex++);
        return this;
    }

    /**
     * Задает стиль на ячейку таблицы, содержащую widget
     */
    @NotNull
    public SharedToolbar setStyleNameFor(@NotNull SharedWidget<?> widget, @Nullable String styleName) {
        container.setStyleNameFor(widget, styleName);
        return this;
    }
}
