/*
 * Table drop-down in the toolbar: a menu button whose TableMenu is built once and then refreshed
 * from the current selection's range and editability. When the refresh happens depends on the
 * browser. On IE and IE11 it happens on every update; elsewhere it happens just before the menu
 * shows, run in the model's context without a toolbar update. update, handleShortcut and the menu
 * refresh all need getUiProxy to have built the button and menu first.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.BrowserType;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.table.TableMenu;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;

public class TableButtonWithParts<T extends CommonEventContextWithParts> implements RichTextToolbarItem<T> {
	@NotNull
	private final CommonModel<T> model;
	private SharedMenuButton button;
	private TableMenu menu;
	private UiContext context;	
	
	public TableButtonWithParts(@NotNull final CommonModel<T> model) {
		this.model = model;
	}	
	
	/**
	 * Does nothing until getUiProxy has built the menu.
	 */
	public void executeInsertRowBelow() {
		if(this.menu!=null) {
			this.menu.executeInsertRowBelow();
		}		
	}
	
    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull final UiContext context) {
        // The context is stored first, because addBeforeShowHandler reads its browser type. The
        // button must exist before addBeforeShowHandler and createMenu, since both attach to it.
        if(this.button == null) {
        	this.context = context;
	   		this.button = context.create().button()
        			.menuButton()
        			.withArrow();
	   		this.button.setEnabled(false);
	   		this.button.setIcon("/cydevia/ria/images/dle/table.png")
	   				.setStylePrimaryName("cydevia-dle-toolbar-ButtonWithMenu")
	   				.setTitle(context.localization().getString("richtext.toolbar.table.tooltip"));
    		addBeforeShowHandler();   				
	   		createMenu(context);
        }
        return this.button;
    }
    
    /**
     * When menu is built on right click it is displayed not immediately. By update on before show 
     * we assure that update occurs just before show.
     */
    private void addBeforeShowHandler() {
    	final BrowserType browserType = this.context.browserType();
    	if(browserType.isIE() || browserType.isIE11()) {
    		// In IE the menu is updated in update() instead of before show.
    		return;
    	}
    	this.button.setBeforeShowHandler(new Runnable() {
			@Override
			public void run() {
				handleBeforeShow();
			}
		});    	
    }
    
    private void handleBeforeShow() {
    	// Updates the menu in the model's context without triggering a toolbar update.
    	this.model.executeInContext().withoutToolbarUpdate(new RunnableInContext<T>() {
			@Override
			public void run(@NotNull final T context) {
				updateMenu(context);
			}
		});
    }
	
	private void updateMenu(@NotNull final T context) {
		final CommonSelectionWithParts selection = context.getSelection();
		this.menu.update(selection.getRange(), selection.isEditable());
	}	
    
    private void createMenu(@NotNull final UiContext context) {
		// The menu reaches the model through a TableMenuProxyWithParts that wraps it.
		this.menu = new TableMenu(context, new TableMenuProxyWithParts<T>(this.model));
		this.menu.buildMenu(this.button);
    }	
	
	@Override
	public void update(@NotNull final T eventContext) {
		this.button.setEnabled(true);
		// Closes any open menu. On IE and IE11 it also refreshes the menu here, because no
		// before-show handler was registered there.
		this.button.hideMenu();
		final BrowserType browserType = this.context.browserType();
    	if(browserType.isIE() || browserType.isIE11()) {
    		updateMenu(eventContext);
    	}
	}

	@Override
	public boolean handleShortcut(@NotNull final SharedEvent event) {
		// Delegates to the menu; when this returns true, the toolbar base prevents the event's
		// default action.
		return this.menu.handleShortcut(event);
	}
	
}
