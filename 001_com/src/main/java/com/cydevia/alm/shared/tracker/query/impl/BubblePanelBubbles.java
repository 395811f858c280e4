/*
 * Keeps a query's bubbles in a horizontal panel, hides from the front whichever ones do not fit
 * the panel's width, and shows all of them in a popup opened from a list button. Each bubble is in
 * the shared bubbles list and also in exactly one of visibleBubbles or hiddenBubbles, and only
 * visible bubbles have a widget in bubblesPanel, in the same order. createPanel and
 * createBubblesListButton must run before adding, removing or resizing, since those steps use the
 * panel, the button and the stored context. While the popup is open, visible bubbles are edited
 * through clones that are copied back when the popup closes.
 */
package com.cydevia.alm.shared.tracker.query.impl;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BubblePanelBubbles extends BubblePanelBubblesBase {
	
	 public static final String POPUP_STYLE = "cydevia-BubblePanel-HiddenBubblesPanel-Popup";
     public static final String BUBBLES_PANEL_STYLE = "cydevia-BubblePanel-BubblesPanel";
     public static final String LIST_BUTTON_STYLE = "cydevia-BubblePanel-BubblesListButton";
     
    @NotNull private final BubblePanelImpl bubblePanel;
    /**
     * Visible and hidden bubbles are kept apart so that width changes can move bubbles between
     * them without rebuilding the panel.
     */
    private final StrictList<Bubble> visibleBubbles = new StrictListImpl<Bubble>();
    private final StrictList<Bubble> hiddenBubbles = new StrictListImpl<Bubble>();

    private UiContext context;
    private SharedPanel bubblesPanel;
    /**
     * Non-null exactly while the popup is open; the close handler sets it back to null.
     */
    private BubblesList bubblesListWindow;
    private SharedButton hiddenBubblesButton;

    public BubblePanelBubbles(@NotNull BubblePanelImpl bubblePanel) {
        this.bubblePanel = bubblePanel;
    }

    @NotNull
    public SharedPanel createPanel(@NotNull UiContext context) {
        // Later calls return the same panel and keep the context stored by the first call.
        if (bubblesPanel == null) {
            this.context = context;
            bubblesPanel = context
                    .create()
                    .composite()
                    .horizontalPanel()
                    .setStylePrimaryName(BUBBLES_PANEL_STYLE);
        }
        return bubblesPanel;
    }

    @NotNull
    public SharedButton createBubblesListButton(@NotNull UiContext context) {
        if (hiddenBubblesButton == null) {
            this.context = context;
            hiddenBubblesButton = context
                    .create()
                    .button()
                    .plain()
                    .addClickHandler(new SharedEventHandler() {

                        public void handle(@Nullable SharedEvent evt) {
                            // Toggles: the first click opens the popup and the next one closes it,
                            // and closing resets this field through the popup's close handler.
                            if (bubblesListWindow == null) {
                                bubblesListWindow = new BubblesList().showBubblesList();
                            } else {
                                bubblesListWindow.closeWindow();
                            }
                        }
                    })
                    .setIcon("/cydevia/ria/images/bubble_panel/bubblesListArrow.png")
                    .setStylePrimaryName(LIST_BUTTON_STYLE)
                    .setTitle(context.localization().getString("bubblePanel.Bubbles.hiddenBubbles.tooltip"));
        }
        // Runs on every call, not only on creation, so a caller getting the button again sees the
        // current state.
        updateButtonVisibility();
        return hiddenBubblesButton;
    }

    private void updateButtonVisibility() {
        // The button shows whenever any bubble exists, hidden or not.
        boolean isVisble = !bubbles.isEmpty();

        hiddenBubblesButton.setVisible(isVisble);
    }

    @Override
    @NotNull
    protected Iterable<Bubble> getCurrentBubbles() {
        // While the popup is open, the query is built from the hidden bubbles and the visible
        // bubbles' clones, so edits made in the popup count before it closes.
        return (bubblesListWindow != null) ? bubblesListWindow.getBubbles() : bubbles;
    }

    public void addFromSelector(@NotNull Bubble bubble, boolean replaceExisting, boolean isRecent) {
        Bubble newBubble = add(bubble, replaceExisting);
        // The bubble is kept or newly added, not replaced, so it is opened for editing, first
        // opening the popup if it sits among the hidden ones.
        if (!replaceExisting) {
            if (hiddenBubbles.contains(newBubble)) {
                bubblesListWindow = new BubblesList().showBubblesList();
            }
            newBubble.edit();
        } else if (isRecent) {
            bubblePanel.rememberBubble(newBubble);
        }
    }

    @Override
    @NotNull
    public Bubble add(@NotNull Bubble bubble, boolean replaceExisting) {
        try {
            return super.add(bubble, replaceExisting);
        } finally {
            updateBubbleWidth();
        }
    }

    @Override
    @Nullable
    public Bubble findBubbleForSameField(@NotNull Bubble bubble) {
        for (int i = 0; i < bubbles.size(); ++i) {
            Bubble currentBubble = bubbles.get(i);
            if (currentBubble.isForSameField(bubble)) {
                return currentBubble;
            }
        }

        return null;
    }

    @Override
    protected void replaceExisting(@NotNull Bubble oldBubble, @NotNull Bubble newBubble) {
        boolean isVisible = visibleBubbles.contains(oldBubble);
        StrictList<Bubble> collection = isVisible ? visibleBubbles : hiddenBubbles;

        // The new bubble takes the old one's index in both lists, so the panel order is unchanged.
        int position = replaceElement(collection, oldBubble, newBubble);
        replaceElement(bubbles, oldBubble, newBubble);
        newBubble.setBubblePanel(bubblePanel);

        // Hidden bubbles have no widget in bubblesPanel, so only a visible one needs its widget
        // swapped.
        if (isVisible) {
            bubblesPanel.remove(oldBubble.getUiProxy(context));

            bubblesPanel.insert(newBubble.getUiProxy(context), position);
        }
    }

    @Override
    protected void addNewBubble(@NotNull Bubble bubble) {
        bubble.setBubblePanel(bubblePanel);

        bubbles.add(bubble);
        // New bubbles are always appended as visible; a later updateBubbleWidth decides whether
        // any must be hidden.
        visibleBubbles.add(bubble);
        bubblesPanel.add(bubble.getUiProxy(context));

        updateButtonVisibility();
    }

    public void removeAllBubbles() {
        bubblesPanel.removeAll();
        visibleBubbles.clear();
        hiddenBubbles.clear();
        bubbles.clear();
        // The lists are cleared first, so anything that runs while the popup is closing sees no
        // bubbles.
        closeBubblesList();

        updateButtonVisibility();
    }

    public void remove(@NotNull Bubble bubble) {
        SharedWidget<?> uiProxy = bubble.getUiProxy(context);
        // Removing the widget works whether the bubble was visible or hidden.
        bubblesPanel.remove(uiProxy);
        if (bubblesListWindow != null) {
            bubblesListWindow.remove(bubble);
        }

        bubbles.remove(bubble);
        visibleBubbles.remove(bubble);
        hiddenBubbles.remove(bubble);
        updateButtonVisibility();

        updateBubbleWidth();

        // The search runs only after the lists and layout already leave the bubble out.
        bubblePanel.fireSearchTrigger();
    }

    public void updateBubbleWidth() {
        // With no bubbles nothing is resized, and the hidden list is left as it is.
        if (!bubbles.isEmpty()) {
            int offsetWidth = bubblePanel.getWidth();
            int hiddenButtonWidth = hiddenBubblesButton.isVisible() ? 20 : 0;

            // Example: with a width of 1000 and the button shown, 1000 - 20 - 18 - 200 + 16 - 16
            // gives 762.
            int panelWidth = offsetWidth - hiddenButtonWidth - 18 - 200 - -16 - 16 ;

            updateListOfHiddenItems(panelWidth);
            // Two pixels per visible bubble are taken off before the layout shares the width out.
            new BubblesLayout(visibleBubbles).resize(panelWidth - visibleBubbles.size() * 2);
        }
    }

    public void closeBubblesList() {
        if (bubblesListWindow != null) {
            bubblesListWindow.closeWindow();
        }
    }

    /**
     * Moves bubbles between the visible and hidden lists so that the visible ones fit into the given width.
     */
    private void updateListOfHiddenItems(int panelWidth) {
        // Each visible bubble is given 50 pixels; for a panelWidth of 762 at most 15 stay visible.
        int maxNumberOfVisible = panelWidth / 50;
        int numberOfElementsToHide = visibleBubbles.size() - maxNumberOfVisible;
        if (numberOfElementsToHide > 0) {
            // Bubbles are hidden from the front of the visible list, and hiddenBubbles receives
            // them in that order.
            ArrayList<Bubble> visibleBubblesList = visibleBubbles.toArrayList();
            int count = Math.min(visibleBubblesList.size(), numberOfElementsToHide);
            for (int i = 0; i < count; i++) {
                setVisible(visibleBubblesList.get(i), false);
            }
        } else if (numberOfElementsToHide < 0) {
            int count = Math.min(hiddenBubbles.size(), -numberOfElementsToHide);
            ArrayList<Bubble> hiddenBubblesList = hiddenBubbles.toArrayList();

            // Restoring goes from the end of hiddenBubbles, inserting each at the front, which
            // brings back the original order: hiding a then b gives hidden [a, b], and restoring
            // puts b then a at index 0.
            int size = hiddenBubblesList.size() - 1;
            for (int i = 0; i < count; i++) {
                setVisible(hiddenBubblesList.get(size - i), true);
            }
        }
    }

    private void setVisible(Bubble bubble, boolean isVisble) {
        SharedWidget<?> uiProxy = bubble.getUiProxy(context);
        if (isVisble) {
            // Index 0 matches where updateListOfHiddenItems took hidden bubbles from, so panel and
            // list order stay in step.
            bubblesPanel.insert(uiProxy, 0);
            visibleBubbles.add(0, bubble);
            hiddenBubbles.remove(bubble);

        } else {
            bubblesPanel.remove(uiProxy);
            hiddenBubbles.add(bubble);
            visibleBubbles.remove(bubble);

        }
    }

    private class BubblesList {
        /**
         * Maps each visible bubble to the clone shown in the popup; a null value means the clone
         * was removed in the popup.
         */
        private HashMap<Bubble, Bubble> visible2Clone;
        private SharedPanel allBubblesPanel;
        private SharedPopupPanel popup;

        public void remove(Bubble bubble) {
            allBubblesPanel.remove(bubble.getUiProxy(context));
            // The bubble is removed from hiddenBubbles here too, since the outer remove also calls
            // this method.
            hiddenBubbles.remove(bubble);
            for (Map.Entry<Bubble, Bubble> entry : visible2Clone.entrySet()) {
                // Identity comparison finds the clone entry when a clone was removed.
                if (entry.getValue() == bubble) {
                    entry.setValue(null);
                    break;
                }
            }
            // The popup hides once it has nothing left to show.
            if (getBubbles().isEmpty()) {
                popup.hide();
            }
        }

        public void closeWindow() {
            for (Bubble bubble : getBubbles()) {
                bubble.stopEdit();
            }
            popup.hide();
        }

        @NotNull
        public BubblesList showBubblesList() {
            // The popup and its contents are rebuilt each time it opens.
            visible2Clone = new HashMap<Bubble, Bubble>();

            popup = context
                    .create()
                    .composite()
                    .popupPanel()
                    .setStylePrimaryName(POPUP_STYLE)
                    .setCloseHandler(getCloseHandler());

            SharedScrollPanel scrollPanel = context
                    .create()
                    .composite()
                    .scroll()
                    .setStylePrimaryName("cydevia-BubblePanel-HiddenBubblesPanel-ScrollPanel");
            scrollPanel.setHorizontalScrollbarCanBeVisible(false).setVerticalScrollbarCanBeVisible(true);
            popup.setContent(scrollPanel);

            scrollPanel.setContent(allBubblesPanel = context
                    .create()
                    .composite()
                    .verticalPanel()
                    .verticalAlignment()
                    .middle()
                    .setStylePrimaryName("cydevia-BubblePanel-HiddenBubblesPanel-Panel"));

            for (Bubble bubble : hiddenBubbles) {
                addButton(bubble);
            }

            // Visible bubbles stay in the main panel but are disabled, and their clones are edited
            // in the popup instead.
            for (Bubble bubble : visibleBubbles) {
                Bubble clone = bubble.myCompleteClone();
                clone.setBubblePanel(bubblePanel);
                visible2Clone.put(bubble, clone);
                addButton(clone);

                bubble.setEnabled(false);
            }

            popup.showRelativeTo(hiddenBubblesButton);

            popup.addAutoHidePartner(hiddenBubblesButton);
            
            // addButton set each size to -1 while building; after the popup is shown they are all
            // set to 100.
            for (Bubble bubble : getBubbles()) {
            	bubble.setSizeInPct(100);
            }

            return this;
        }

        private List<Bubble> getBubbles() {
            List<Bubble> result = new ArrayList<Bubble>();

            // Hidden bubbles come first, then the surviving clones in HashMap order, which need
            // not match the visible order.
            result.addAll(hiddenBubbles.toArrayList());

            for (Bubble bubble : visible2Clone.values()) {
                if (bubble != null) {
                    result.add(bubble);
                }
            }

            return result;
        }

        protected void addButton(@NotNull Bubble bubble) {
            // The proxy is asked for with true; the close handler asks with false before a clone
            // goes back to the main panel.
            SharedWidget<?> uiProxy = bubble.getUiProxy(context, true);

            allBubblesPanel.add(uiProxy);
            bubble.setSizeInPct(-1);
        }

        @NotNull
        private SharedEventHandler getCloseHandler() {
            return new SharedEventHandler() {

                @Override
                public void handle(@Nullable SharedEvent evt) {
                    for (Map.Entry<Bubble, Bubble> entry : visible2Clone.entrySet()) {
                        Bubble bubble = entry.getKey();
                        Bubble clone = entry.getValue();

                        // A clone removed in the popup removes its original from the panel;
                        // otherwise the clone takes the original's place in both lists.
                        if (clone == null) {
                            BubblePanelBubbles.this.remove(bubble);
                        } else {
                            clone.getUiProxy(context, false);
                            replaceExisting(bubble, clone);
                        }
                    }

                    // Widths are recomputed after every swap; the field is cleared last so
                    // getCurrentBubbles goes back to the main list.
                    updateBubbleWidth();
                    bubblesListWindow = null;
                }
            };
        }
    }
}
