/*
 * Renders one sidebar comment as a styled HTML panel inside a container panel, built from a
 * DleCommentModel and rebuilt by refresh when the model changes. It starts hidden when the comment
 * was loaded as resolved, and for comments not yet initialized it adds a text area for typing.
 * Typing in a root comment copies the text into the title of the comment's marker element in the
 * document, clicks are forwarded to the comments grid, and an actions panel is attached while the
 * comment is hovered or selected.
 */
package com.cydevia.alm.shared.dle.sidebar.comments;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.composite.SharedHtmlPanel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleCommentView extends AbstractCommentView
{
    public static final String CONTAINER_STYLE = "cydevia-dle-SidebarCommentContainer";

    final DleCommentModel model;
    private AbstractCommentActionsPanel actions;

    DleCommentView(@NotNull DleCommentModel model, @NotNull UiContext context)
    {
        super(context, context.create().composite().simplePanel().setStylePrimaryName(CONTAINER_STYLE));
        this.model = model;
        // The HTML panel must exist before addBubbleBit and setContent, which both use it.
        htmlPanel = createHtmlPanel();
        addBubbleBit();
        panel.setContent(htmlPanel);

        setVisible(!model.wasResolvedInitially());

        if (!model.isInitialized())
        {
            createTextArea(context);
        }
    }

    @NotNull
    private SharedHtmlPanel createHtmlPanel()
    {
        SharedHtmlPanel htmlPanel = context.create().composite().htmlPanel(model.getContent()).setStylePrimaryName("cydevia-dle-SidebarComment");
        htmlPanel.addStyleName("level-" + model.level);
        // The style suffix combines the comment's own signature data with the thread root's
        // resolved state.
        htmlPanel.addStyleName(getSignatureCommentStyleName());
        return htmlPanel;
    }

    @Override
    protected void addAreaChangeHandler()
    {
        // Only root comments sync their text into the marker element's title; replies get no
        // change handler.
        if (model.getParent() == null)
        {
            textArea.setChangeHandler(new SharedEventHandler()
            {
                @Override
                public void handle(@Nullable SharedEvent event)
                {
                    handleAreaChange();
                }
            });
        }
    }

    @Override
    protected void handleClick(@Nullable final SharedEvent event)
    {
        // Runs in the content model's context without refreshing the toolbar; the event is stopped
        // so the click does not reach outer handlers.
        model.getDleModel().getContentModel().executeInContext().withoutToolbarUpdate(new RunnableInContext<DleEventContext>()
        {
            @Override
            public void run(@NotNull DleEventContext context)
            {
                model.commentsModel.getView().handleClickOnGrid(model);
                if (event != null)
                {
                    event.stopPropagation();
                }
            }
        });
    }

    void handleAreaChange()
    {
        model.commentsModel.getDleModel().executeInContext().withoutToolbarUpdate(new RunnableInContext<DleEventContext>()
        {
            @Override
            public void run(@NotNull DleEventContext context)
            {
                HtmlElement element = context.getElementById(model.getMarkerElementId());
                if (element != null)
                {
                    element.setAttribute("title", textArea.getValue());
                }
            }
        });
    }

    void setMouseOver(boolean value)
    {
        // Actions stay visible while the comment is selected, even after the mouse leaves.
        showActions(selected || value);
        if (value)
        {
            forceMacChromeRedraw();
        }
    }

    private void forceMacChromeRedraw()
    {
        // Only on Mac does the view force a redraw of both the grid and this panel.
        if (context.browserProxy().isMac())
        {
            model.commentsModel.getView().forceMacChromeRedraw();
            context.browserProxy().forceMacChromeRedraw(htmlPanel);
        }
    }

    private String getSignatureCommentStyleName()
    {
        return "cydevia-dle-SidebarComment-" + getStyleSuffix(model.getSignatureData(), model.isResolvedComment());
    }

    @Override
    protected void showActions(boolean show)
    {
        if (htmlPanel == null)
        {
            return;
        }

        if (show)
        {
            if (actions == null)
            {
                AbstractCommentActionsPanel actionsPanel = new DleCommentActionsPanel(model, context);
                // A panel with no allowed actions is discarded, so it is built again on the next
                // show.
                if (actionsPanel.areSomeActionsAllowed())
                {
                    actions = actionsPanel;
                    htmlPanel.add(actions.getWidget());
                }
            }
        }
        else if (actions != null)
        {
            htmlPanel.remove(actions.getWidget());
            actions = null;
        }
    }

    @Override
    protected String getTextAreaStyle()
    {
        return "cydevia-dle-SidebarComment-TextArea";
    }

    public void refresh()
    {
        // Replaces the whole HTML panel, so an open text area and a visible actions panel must be
        // added again to stay on screen.
        htmlPanel = createHtmlPanel();
        addBubbleBit();
        panel.setContent(htmlPanel);
        if (textArea != null)
        {
            htmlPanel.add(textArea);
        }

        if (actions != null)
        {
            htmlPanel.add(actions.getWidget());
            actions.refresh();
        }
    }

    private void addBubbleBit()
    {
        // An uninitialized comment is always drawn as unresolved.
        addBubbleBit(model.getSignatureData(), model.isInitialized() ? model.isResolvedComment() : false, context);
    }

    private void setVisible(boolean visible)
    {
        panel.setVisible(visible);
    }

    /**
     * Applies the visibility to this view and recursively to the views of all replies; replies
     * whose view has not been created are skipped.
     */
    void setVisibleWithChildren(boolean visible)
    {
        setVisible(visible);
        for (DleCommentModel childComment : model.getChildComments())
        {
            if (childComment.view != null)
            {
                childComment.view.setVisibleWithChildren(visible);
            }
        }
    }

}
