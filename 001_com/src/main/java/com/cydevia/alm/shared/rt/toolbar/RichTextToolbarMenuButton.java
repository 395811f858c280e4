/*
 * Toolbar button that carries a drop-down menu. createButton builds a menu button, starts it
 * disabled, has the subclass fill it through buildMenu and keeps the returned items. Each update
 * enables the button, closes any open menu and passes the context to every menu item.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.rt.CommonEventContextBase;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;
import com.cydevia.alm.shared.widget.button.WithMenu;

import org.jetbrains.annotations.NotNull;

public abstract class RichTextToolbarMenuButton<T extends CommonEventContextBase> extends RichTextToolbarButton<T> {
	private SharedMenuButton menuButton;
	private ReadOnlyStrictList<RichTextToolbarMenuItem<T>> items;
		
	public RichTextToolbarMenuButton() {
		super(null, null, null);
	}
	
	protected abstract ReadOnlyStrictList<RichTextToolbarMenuItem<T>> buildMenu(@NotNull WithMenu menuButton);
	
	@Override
	@NotNull
	protected SharedButton createButton(@NotNull final UiContext context) {
		this.menuButton = context.create().button().menuButton().addStyleNameForPopupWindow("cydevia-MenuButton-Menu-PopupWithIcons");
		this.menuButton.setEnabled(false);	
		this.items = buildMenu(this.menuButton);
		return this.menuButton;
	}
	
	/**
	 * Reuses menuButton, so createButton must already have run; the stored item list is replaced
	 * with the newly returned one.
	 */
	protected void reBuildMenu() {
		this.items = buildMenu(this.menuButton);
	}
	
	/**
	 * Replaces the parent configuration entirely, so no click handler or tooltip is added, only
	 * the arrow icon and arrow style.
	 */
	@Override
	@NotNull
	protected SharedButton configureButton(@NotNull final SharedButton button) {
		return button
				.setIcon("/cydevia/ria/images/combo_box_arrow_small.png")
				.setStylePrimaryName("cydevia-dle-toolbar-ArrowButton");
	}
	
	@Override
	public void update(@NotNull final T eventContext) {
		this.menuButton.setEnabled(true);
		this.menuButton.hideMenu();
		for(final RichTextToolbarMenuItem<T> item : this.items) {
			item.update(eventContext);
		}		
	}
	
	/**
	 * Does nothing; because configureButton adds no click handler, execute can be reached only
	 * through a matching shortcut.
	 */
	@Override
	protected void execute() {
	}
}
