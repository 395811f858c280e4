/*
 * Inserts a parsed hyperlink at the current selection in two phases, and prepare must run before
 * execute. prepare accepts only a selection inside an editable part, registers that part for
 * change and stores the selection's range. execute then inserts the link at that stored range and
 * moves the event context to the range the insertion returns.
 */
package com.cydevia.alm.shared.rt.actions.links;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.links.parser.SmartHyperlink;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;

import org.jetbrains.annotations.NotNull;

public class InsertLinkCommand implements CommonCommand {
    
    @NotNull
    private final SmartHyperlink hyperlink;
    
    /**
     * Set by prepare; it stays null when the selection was not inside an editable part, and
     * execute then does nothing.
     */
    private HtmlRange range;
    
    public InsertLinkCommand(@NotNull SmartHyperlink hyperlink) {
        this.hyperlink = hyperlink;
    }
    
    @Override
    public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
        CommonSelectionWithParts selection = transaction.getEventContext().getSelection();
        if (selection instanceof SelectionInsideEditablePart) {
            SelectionInsideEditablePart selectionInEditablePart = (SelectionInsideEditablePart) selection;
            transaction.partForChange(selectionInEditablePart.getPart());
            range = selectionInEditablePart.getRange();
            return true;
        } 
        // Any other selection type returns false without registering a part or storing a range.
        return false;
    }
    
    @Override
    public void execute(@NotNull CommonCommandTransaction transaction) {
        if (range != null) {
            
            HtmlRange newRange = hyperlink.insert(range, transaction.getEventContext().getUiContext());
            // When insert returns null the event context keeps its previous range.
            if (newRange != null) {
                transaction.getEventContext().setHtmlRange(newRange);
            }
        }
        
    }
    
}
