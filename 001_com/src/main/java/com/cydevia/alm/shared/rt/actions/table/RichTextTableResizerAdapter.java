/*
 * Adapts the shared table resizer to the rich text editor. It fixes a per-browser pixel offset
 * once, at construction. When a size change is reported, it pushes the change through the editor's
 * undo stack as a command. The nested command builds the table resizing work up front and applies
 * it when the undo stack executes it.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.cydevia.alm.shared.html.impl.InternalHtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextBase;
import com.cydevia.alm.shared.rt.contextactions.TableResizerAdapter;
import com.cydevia.alm.shared.rt.contextactions.TableResizerForCommand;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteCommand;
import com.cydevia.alm.shared.widget.composite.resizer.Point;
import com.cydevia.alm.shared.widget.composite.resizer.SizeDimensions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextTableResizerAdapter<C extends CommonEventContextBase> extends TableResizerAdapter<C> {

    @NotNull
    private RichTextEditor editor;

    public RichTextTableResizerAdapter(@NotNull RichTextEditor editor) {
        super(editor.getUiContext());
        this.editor = editor;

        // The point starts at (0,0) and each browser check adjusts it on its own: Firefox gives
        // (-1,-1), IE gives (1,1) and Chrome gives (2,1). The checks are not exclusive, so the
        // adjustments would add up if more than one matched.
        offsetPoint = new Point();
        if (context.browserType().isFF()) {
            offsetPoint.x--;
            offsetPoint.y--;
        }
        if (context.browserType().isIE()) {
            offsetPoint.x++;
            offsetPoint.y++;
        }
        if (context.browserType().isChrome()) {
            offsetPoint.x += 2;
            offsetPoint.y++;
        }
    }

    @Override
    protected void setupOffsetPoint() {
        // the offset point is set up in the constructor
    }

    @Override
    protected void executeSizeChange(@NotNull SizeDimensions sizeDimensions) {
        // Unchanged sizes are dropped, so no command that does nothing lands on the undo stack.
        if (sizeDimensions.sizeChanged()) {
            // Paddings are considered only for IE versions other than IE8; tdElement and
            // containerTable are inherited adapter state, read at this moment.
            this.editor.getUndoStack().execute(new RichTextResizeCommand(sizeDimensions, tdElement, containerTable,
                    context.browserType().isIE() && (!context.browserType().isIE8())));
        }
    }

    /**
     * Editor command that wraps one resize; its TableResizerForCommand is created together with
     * the command, so it captures the sizes and elements passed in at that point.
     */
    public static class RichTextResizeCommand implements RteCommand {

        @NotNull
        private TableResizerForCommand tableResizerForCommand;

        public RichTextResizeCommand(@NotNull SizeDimensions sizeDimensions, @NotNull InternalHtmlElement tdElement,
                @NotNull InternalHtmlElement containerTable, boolean considerPaddings) {
            this.tableResizerForCommand = new TableResizerForCommand(sizeDimensions, tdElement, containerTable, considerPaddings);
        }

        @Override
        @Nullable
        public HtmlRange execute() {
            this.tableResizerForCommand.execute();
            // Returns no range after applying the resize.
            return null;
        }
    }

}
