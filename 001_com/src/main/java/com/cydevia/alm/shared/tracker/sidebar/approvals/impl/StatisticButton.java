/*
 * Large count button for the statistics strip: a count label above a text label, with a menu
 * button beside them. The label, style and count can be set before getUiProxy, which builds the
 * widgets once. Calling setCount afterwards also updates the displayed number. getMenuButton
 * returns null until getUiProxy has run.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;

public class StatisticButton implements HasUiProxy {
    
    private static final String STATISTICS_BIG_BUTTON_STYLE = "cydevia-Approvals-statistics-bigButton";
    private static final String STATISTICS_BIG_BUTTON_TEXT_STYLE = "cydevia-Approvals-statistics-bigButtonText";
    private SharedPanel container;
    private SharedLabel countLabel;
    private SharedLabel textLabel;
    private SharedMenuButton menuButton;
    private String styleName;
    private String label;
    private int count;
    
    public StatisticButton(String label) {
        this.label = label;
    }
    
    public StatisticButton setStyleName(String styleName) {
        this.styleName = styleName;
        return this;
    }
    
    /**
     * Before the widgets exist, only the field is stored; getUiProxy reads it when it creates the
     * count label.
     */
    public StatisticButton setCount(int count) {
        this.count = count;
        if (countLabel != null) {
            countLabel.setLabel(String.valueOf(this.count));
        }
        return this;
    }
    
    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // Built once; later calls reuse the widgets and ignore the new context.
        if (container == null) {
            container = context.create().composite().horizontalPanel().verticalAlignment().bottom().setStylePrimaryName(STATISTICS_BIG_BUTTON_STYLE);
            
            SharedPanel verticalPanel = context.create().composite().verticalPanel().horizontalAlignment().center();
            countLabel = context.create().simple().label(String.valueOf(count));
            // A null label becomes empty text, and the optional style goes on both labels so that
            // the caller can style each status.
            textLabel = context.create().simple().label((label != null) ? label : "").setStylePrimaryName(STATISTICS_BIG_BUTTON_TEXT_STYLE);
            if (styleName != null) {
                countLabel.addStyleName(styleName);
                textLabel.addStyleName(styleName);
            }
            verticalPanel.add(countLabel);
            verticalPanel.add(textLabel);
            
            container.add(verticalPanel);
            menuButton = context.create().button().menuButton();
            container.add(menuButton);
        }
        return container;
    }
    
    public SharedMenuButton getMenuButton() {
        return menuButton;
    }
    
}
