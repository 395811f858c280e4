/*
 * Opens a link dialog in insert mode and turns the hyperlink the user confirms into an undoable
 * edit. execute shows the dialog, and the dialog's insert callback hands a non-null result to
 * insertSmartHyperlink. That method refocuses the content area and runs an InsertLinkCommand on
 * the model's command stack, and the command works out the selection and the part it changes.
 */
package com.cydevia.alm.shared.rt.actions.links;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.actions.links.parser.SmartHyperlink;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Inserts a hyperlink whose content is requested from the user in a dialog.
 */
public class InsertLinkAction implements FormattingAction {
    
    @NotNull
    private final CommonModel<CommonEventContextWithParts> model;
    
    public InsertLinkAction(@NotNull CommonModel<CommonEventContextWithParts> model) {
        this.model = model;
    }
    
    /**
     * Enabled whatever the selection is; whether a link can actually go in is decided later, when
     * the command's prepare inspects the selection.
     */
    @Override
	public boolean isEnabled() {
		return true;
	}
    
    @Override
	public boolean isToggled() {
		return false;
	}
    
    @Override
	public void execute(boolean toggled) {
        // The third argument false puts the dialog in insert rather than update mode, which picks
        // its title and confirm label; a null result inserts nothing.
        LinkDialog linkDialog = new LinkDialog(model.getUiContext(), model.getCurrentProjectId(), false) {
            
            @Override
            public void insert(@Nullable SmartHyperlink hyperlink) {
                if (hyperlink != null) {
                    insertSmartHyperlink(hyperlink);
                }
            }
        };
        
        linkDialog.show(model.getUiProxy(model.getUiContext()));

	}
    
    public void insertSmartHyperlink(@NotNull SmartHyperlink hyperlink) {
        // The dialog moved focus into its URL input, so focus goes back to the editing area before
        // the command reads the selection from the event context.
        model.getContentModel().setFocusToArea();
        model.getCommandStack().executeCommand(new InsertLinkCommand(hyperlink));
    }
    
    /**
     * No range or parts are handed over here; InsertLinkCommand.prepare takes both from the
     * selection itself.
     */
    @Override
    @Nullable
    public HtmlRange getRangeForSelection() {
        return null;
    }
    
    @NotNull
    @Override
    public ReadOnlyStrictList<? extends CommonRichTextPart> getPartsForChange() {
        return ImmutableStrictList.EMPTY;
    }
    
}
