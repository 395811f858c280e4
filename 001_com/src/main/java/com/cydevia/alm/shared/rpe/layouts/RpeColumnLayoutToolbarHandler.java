/*
 * Builds and drives the popup menu that configures a column layout in the rich page editor. A
 * click on the configure action, with no popup open, builds a fresh menu bar for the clicked
 * column; any click while the popup is shown only closes it. Each menu item wraps a command in a
 * RunnableInContext and hands it to executeAction. executeAction optionally hides the popup and
 * then, on a 1 ms timeout, runs the action in an event context that registers the command on the
 * model's command stack. Commands address the column through a Reference resolved against the
 * layout, while enabled states and check icons are read from the resolved column.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTagAndClass;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.events.RichPageEditEvent;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;
import com.cydevia.alm.shared.widget.simple.SharedMenuBar;

import org.jetbrains.annotations.NotNull;

public class RpeColumnLayoutToolbarHandler {
    @NotNull
    public static final String DEBUG_ID = "cydevia-rp-column-container-toolbar-debug-id";
    /**
     * Split is disabled when the column width is at or below this value; the tooltip shows it with
     * a percent sign, for example "10%".
     */
    private static final int MIN_COLUMN_WIDTH = 10;

    @NotNull
    private final SharedRichTextArea area;
    @NotNull
    private final UiContext context;
    @NotNull
    private final RpeModel model;
    /**
     * One panel is created in the constructor and reused for every menu; each opening replaces its
     * content with a newly built menu bar.
     */
    @NotNull
    private final SharedPopupPanel popupPanel;

    public RpeColumnLayoutToolbarHandler(@NotNull SharedRichTextArea area, @NotNull RpeModel model) {
        this.area = area;
        this.model = model;
        this.context = model.getUiContext();
        this.popupPanel = this.context.create().composite().popupPanel().setStylePrimaryName("cydevia-rpe-columPopup");
    }

    /**
     * The popup is placed relative to a target element, so scrolling closes it rather than leaving
     * it at its old position.
     */
    public void onScroll() {
        if (this.popupPanel.isShown()) {
            this.popupPanel.hide();
        }
    }

    public void handleClick(@NotNull RichPageEditEvent event) {
        // A click while the popup is open only closes it, even when the click lands on the
        // configure action again, so that action works as a toggle.
        if (this.popupPanel.isShown()) {
            this.popupPanel.hide();
            return;
        }
        HtmlNode target = event.getTarget();
        // Events can arrive without a target node, and only the configure-layout action opens the
        // menu.
        if (target != null && RpeColumnLayoutColumn.isConfigureLayoutAction(target)) {
            RpeColumnLayout layout = event.getEventContext().getLayout();
            showConfigureLayoutPopup(layout, target);
        }
    }

    /**
     * The menu is rebuilt on every opening, so enabled states and check icons reflect the column
     * as it is at that moment; the target must resolve to a column reference, which
     * ObjectUtils.notNull requires.
     */
    private void showConfigureLayoutPopup(@NotNull final RpeColumnLayout layout, final @NotNull HtmlNode target) {
        final SharedMenuBar menuBar = this.context.create().simple().menuBar(true);
        menuBar.ensureDebugId(DEBUG_ID).setStylePrimaryName("cydevia-MenuButton-Menu");
        final RpeColumnLayoutColumn.Reference columnReference = ObjectUtils.notNull(layout.getColumnReference(target));

        menuBar.addMenuItem(this.createAddRowAboveItem(columnReference));
        menuBar.addMenuItem(this.createAddRowBelowItem(columnReference));
        menuBar.addSeparator();
        menuBar.addMenuItem(this.createSplitColumnItem(columnReference, layout));
        menuBar.addMenuItem(this.createRemoveColumnItem(columnReference, layout));
        menuBar.addSeparator();
        menuBar.addMenuItem(this.createHideOnPrintItem(columnReference, layout));
        menuBar.addMenuItem(this.createHideInPDFItem(columnReference, layout));
        this.popupPanel.setContent(menuBar);
        // The popup is positioned against the rich text area with a 5 pixel vertical offset, and
        // the menu bar is registered as an auto-hide partner before the panel is shown.
        this.popupPanel.setOffsetArea(this.area);
        this.popupPanel.setOffsetPoint(0, 5);
        this.popupPanel.addAutoHidePartner(menuBar);
        this.popupPanel.showRelativeTo(getTarget(target));
        // Focus goes back to the text area after the popup opens.
        this.model.getContentModel().setFocusToArea();
    }

    @NotNull
    private SharedMenuItem createAddRowAboveItem(final @NotNull RpeColumnLayoutColumn.Reference columnReference) {
        String label = this.context.localization().getString("richpages.layout.addRowAbove");
        SharedMenuItem addRowAbove = this.context.create().simple().menuItem(label).setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                RpeColumnLayoutToolbarHandler.this.executeAction(new RunnableInContext<RpeEventContext>() {
                    @Override
                    public void run(@NotNull RpeEventContext context) {
                        // The command receives the column reference and the event context supplied
                        // when the deferred action runs, not the ones from menu construction.
                        RpeColumnLayoutToolbarHandler.this.model.getCommandStack().registerCommand(new AddRowAboveCommand(columnReference, context));
                    }
                }, true);
            }
        });
        return addRowAbove;
    }

    @NotNull
    private SharedMenuItem createAddRowBelowItem(final @NotNull RpeColumnLayoutColumn.Reference columnReference) {
        String label = this.context.localization().getString("richpages.layout.addRowBelow");
        SharedMenuItem addRowBelow = this.context.create().simple().menuItem(label).setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                RpeColumnLayoutToolbarHandler.this.executeAction(new RunnableInContext<RpeEventContext>() {
                    @Override
                    public void run(@NotNull RpeEventContext context) {
                        RpeColumnLayoutToolbarHandler.this.model.getCommandStack().registerCommand(new AddRowBelowCommand(columnReference, context));
                    }
                }, true);
            }
        });
        return addRowBelow;
    }

    @NotNull
    private SharedMenuItem createSplitColumnItem(final @NotNull RpeColumnLayoutColumn.Reference columnReference, @NotNull RpeColumnLayout layout) {
        String label = this.context.localization().getString("richpages.layout.splitColumn");
        SharedMenuItem splitColumn = this.context.create().simple().menuItem(label).setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                RpeColumnLayoutToolbarHandler.this.executeAction(new RunnableInContext<RpeEventContext>() {
                    @Override
                    public void run(@NotNull RpeEventContext context) {
                        RpeColumnLayoutToolbarHandler.this.model.getCommandStack().registerCommand(new SplitColumnCommand(columnReference, context));
                    }
                }, true);
            }
        });
        // The width is checked once, when the menu is built: a null width or a width of 10.0
        // disables splitting, while 10.5 leaves it enabled.
        RpeColumnLayoutColumn column = columnReference.get(layout);
        Double width = column.getWidth();
        if (width == null || width.doubleValue() <= MIN_COLUMN_WIDTH) {
            splitColumn.setEnabled(false).setTooltip(this.context.localization().getString("richpages.layout.splitColumnMinWidthReached", new String[] {
                MIN_COLUMN_WIDTH + "%" }));
        }

        return splitColumn;
    }

    @NotNull
    private SharedMenuItem createRemoveColumnItem(final @NotNull RpeColumnLayoutColumn.Reference columnReference, @NotNull RpeColumnLayout layout) {
        String label = this.context.localization().getString("richpages.layout.removeColumn");
        // The column is resolved when the menu is built and is later used at click time to decide
        // whether confirmation is needed.
        final RpeColumnLayoutColumn column = columnReference.get(layout);
        SharedMenuItem removeColumn = this.context.create().simple().menuItem(label).setSelectionHandler(new Runnable() {

            @Override
            public void run() {
                RunnableInContext<RpeEventContext> action = new RunnableInContext<RpeEventContext>() {
                    @Override
                    public void run(@NotNull RpeEventContext context) {
                        RpeColumnLayoutToolbarHandler.this.model.getCommandStack().registerCommand(new RemoveColumnCommand(columnReference, context));
                    }
                };
                // Removing a column that has content goes through a confirmation dialog; an empty
                // column is removed at once.
                if (column.hasContent()) {
                    RpeColumnLayoutToolbarHandler.this.showConfirmationDialog(action);
                } else {
                    RpeColumnLayoutToolbarHandler.this.executeAction(action, true);
                }
            }
        });
        // The last remaining column on the whole page cannot be removed, so the item is disabled
        // and a tooltip explains why.
        if (column.isOnlyOneInWholePage()) {
            removeColumn.setEnabled(false).setTooltip(this.context.localization().getString("richpages.layout.removeColumnColumnIsLast"));

        }
        return removeColumn;
    }

    @NotNull
    private SharedMenuItem createHideOnPrintItem(final @NotNull RpeColumnLayoutColumn.Reference columnReference, @NotNull RpeColumnLayout layout) {
        final RpeColumnLayoutColumn column = columnReference.get(layout);
        final boolean printable = column.hasRenderTarget(RpeColumnLayoutColumn.ColumnRenderTarget.PRINT);
        String label = this.context.localization().getString("richpages.layout.hideOnPrint");
        // A checked icon means hidden, so it shows the opposite of whether the column has the
        // PRINT target.
        final SharedMenuItem hideOnPrint = this.context.create().simple().menuItem(label).setCheckedIcon(!printable);
        hideOnPrint.setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                RpeColumnLayoutToolbarHandler.this.executeAction(new RunnableInContext<RpeEventContext>() {
                    @Override
                    public void run(@NotNull RpeEventContext context) {
                        RpeColumnLayoutToolbarHandler.this.model.getCommandStack()
                                .registerCommand(new SetColumnRenderTargetCommand(columnReference, context, RpeColumnLayoutColumn.ColumnRenderTarget.PRINT));
                        // The icon is recomputed from the column after the command is registered,
                        // so it shows whatever state the command left; false keeps the popup open
                        // so the change is visible.
                        hideOnPrint.setCheckedIcon(!column.hasRenderTarget(RpeColumnLayoutColumn.ColumnRenderTarget.PRINT));
                    }
                }, false);
            }
        });
        return hideOnPrint;
    }

    @NotNull
    private SharedMenuItem createHideInPDFItem(final @NotNull RpeColumnLayoutColumn.Reference columnReference, @NotNull RpeColumnLayout layout) {
        final RpeColumnLayoutColumn column = columnReference.get(layout);
        final boolean exportableToPDF = column.hasRenderTarget(RpeColumnLayoutColumn.ColumnRenderTarget.PDF);
        String label = this.context.localization().getString("richpages.layout.hideInPDF");
        final SharedMenuItem hideInPDF = this.context.create().simple().menuItem(label).setCheckedIcon(!exportableToPDF);
        hideInPDF.setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                RpeColumnLayoutToolbarHandler.this.executeAction(new RunnableInContext<RpeEventContext>() {
                    @Override
                    public void run(@NotNull RpeEventContext context) {
                        RpeColumnLayoutToolbarHandler.this.model.getCommandStack()
                                .registerCommand(new SetColumnRenderTargetCommand(columnReference, context, RpeColumnLayoutColumn.ColumnRenderTarget.PDF));
                        // Same pattern as the print item: the icon is read back from the column's
                        // PDF target after the command, and the popup stays open.
                        hideInPDF.setCheckedIcon(!column.hasRenderTarget(RpeColumnLayoutColumn.ColumnRenderTarget.PDF));
                    }
                }, false);
            }
        });
        return hideInPDF;
    }

    private void showConfirmationDialog(final @NotNull RunnableInContext<RpeEventContext> action) {
        // The popup is closed before the dialog opens; only confirmation runs the action, and
        // cancel does nothing.
        this.popupPanel.hide();
        String message = this.context.localization().getString("richpages.layout.removeColumnWithContent");
        this.context.create().composite().confirmationDialog(message, new Runnable() {
            @Override
            public void run() {
                RpeColumnLayoutToolbarHandler.this.executeAction(action, true);
            }
        }).addCancelButton(null).title(this.context.localization().getString("richpages.layout.removeColumn")).show(null);
    }

    /**
     * The action is not run inside the menu handler but on a 1 ms timeout, and it runs through
     * executeInContext().forEvent, which provides the RpeEventContext that the commands need.
     */
    private void executeAction(final @NotNull RunnableInContext<RpeEventContext> action, final boolean hidePopup) {
        if (hidePopup) {
            this.popupPanel.hide();
            this.model.getContentModel().setFocusToArea();
        }
        this.context.browserProxy().scheduleTimeout(1, new Runnable() {
            @Override
            public void run() {
                RpeColumnLayoutToolbarHandler.this.model.executeInContext().forEvent(true, action);
            }
        });
    }

    @NotNull
    private HtmlElement getTarget(@NotNull HtmlNode target) {
        if (target.is().div()) {
            HtmlNode node = target.findDescendant(new HtmlNodeSelectorTagAndClass(HtmlTag.span, "cydevia-rp-column-configure-layout"));
            if (node != null) {
                return node.asElement();
            }
        }
        return target.asElement();
    }
}
