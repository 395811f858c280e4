/*
 * Builds the sidebar panel that shows one signature context of a document. The panel holds a state
 * icon with the context label, an info paragraph that can carry a status-change link, and a
 * statistics block with rows for the signed, declined and invited verdicts. getUiProxy creates the
 * outer panel once and fills it through updateContent, which reads the current context from
 * DleSignaturesModel and replaces the panel content on each call. The state icon and info text are
 * filled in a callback from WorkflowSignatureModel.getSignatureState, which answers at once when
 * the state is cached and otherwise after a server round trip. Reset and navigation actions are
 * handed to DleSignaturesController.
 */
package com.cydevia.alm.shared.dle.sidebar.signatures;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.signatures.internal.WorkflowSignatureState;
import com.cydevia.alm.shared.api.model.workflow.internal.SharedWorkflowTransition;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.StatisticsWidget;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedParagraphWithLink;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.item.SharedEnumOptionImpl;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Widget showing signature verdicts of documents in DLE plugin.
 */
public class SignaturesWidget {

    @NotNull private final DleSignaturesModel model;
    @NotNull private final UiContext     context;
    /**
     * Outer panel handed out by getUiProxy and null until then; updateContent writes into it, so
     * updateContent needs getUiProxy to have run first.
     */
    private SharedSimplePanel contentPanel;

    @NotNull private DleSignaturesController controller;
    /**
     * Set by createStatisticsWidget just before it builds its rows and read by getRow, so it
     * always reflects the most recent call.
     */
    private boolean allowedReset;
    /**
     * Recreated on every updateContent and filled in by the signature state callback.
     */
    private SharedParagraphWithLink infoText;
    


    public SignaturesWidget(@NotNull DleSignaturesModel model, @NotNull DleSignaturesController controller, @NotNull UiContext uiContext) {
        this.model = model;
        this.controller = controller;
        context = uiContext;
    }
    

    /**
     * Returns the javascript proxy to add to the DOM.
     */
    @NotNull
    public SharedWidget<?> getUiProxy() {
        // Lazy creation: the panel is built and filled only on the first call, later calls return
        // the same panel, and refreshes go through updateContent.
        if (contentPanel == null) {
            contentPanel = context.create().composite().simplePanel();
            updateContent();
        }
        return contentPanel;
    }
    
    /**
     * refreshes the content from the model.
     */
    public void updateContent() {
        SharedPanel verticalPanel = context.create().composite().verticalPanel()
                .setStylePrimaryName("cydevia-dle-SignaturesWidget-documentVerticalPanel");
        
        SharedPanel horizontalPanel = context.create().composite().horizontalPanel()
                .setStylePrimaryName("cydevia-dle-SignaturesWidget-documentVerdictPanel");

        final WorkflowSignatureModel currentContext = model.getAndCheckCurrentContext();
        
        // asynchronnous button state update:
        final SharedImage stateIcon = context.create().simple().image(DleSignaturesView.LOADING_ICON)
                .setStylePrimaryName("cydevia-StatisticsWidget-verdictIcon");
        horizontalPanel.add(stateIcon);

        // Created before the state request because the callback can run synchronously, when the
        // state is already cached, and it writes to this paragraph.
        infoText = context.create().button().paragraphWithLink().addStyleName("cydevia-dle-SignaturesWidget-infoText");
        
        currentContext.getSignatureState(context, new ICallback<WorkflowSignatureState>() {
            @Override
            public void callback(WorkflowSignatureState reply) {
                stateIcon.setUrl(reply.getState().getIcon());
                stateIcon.setTitle(reply.getState().getLabel());

                String infoMessage = reply.getMessage();
                
                SharedWorkflowTransition transition = currentContext.getTransition();
                // The link is offered only when the context is active, the reply allows the
                // transition, a transition exists, and its action id is among the model's
                // available action ids; if any of these fails, the message stays as the reply gave
                // it.
                if (currentContext.isActive() && reply.canPerformTransition() && transition != null 
                        && currentContext.getDleSignaturesModel().getAvailableActionIds().contains(transition.action().getId())) {
                    // A non-blank message gets a separating space before the link text; a blank
                    // one is reset to empty so the link text stands alone.
                    if (!JSSharedUtil.isEmptyStringTrimmed(infoMessage)) {
                        infoMessage += " ";
                    } else {
                        infoMessage = "";
                    }
                    infoMessage += context.localization().getString("signatures.sidebar.details.statusChangeLink", currentContext.getTargetStatus().getLabel());
                    infoText.addLinkClickHandler(new SharedEventHandler() {
                        @Override
                        public void handle(@Nullable SharedEvent event) {
                            controller.navigateToStatusChange();
                        }});
                }
                
                // A blank result hides the paragraph instead of leaving an empty gap; otherwise
                // the text is set as HTML rather than as plain text.
                if (JSSharedUtil.isEmptyStringTrimmed(infoMessage)) {
                    infoText.setVisible(false);
                } else {
                    infoText.setHtml(infoMessage);
                    infoText.setVisible(true);
                }
                
            }});
        // The label is added at once beside the icon, without waiting for the state reply.
        horizontalPanel.add(getStatisticsLabel());
        
        verticalPanel.add(horizontalPanel);
        
        verticalPanel.add(infoText);
        
        // Reset actions in the statistics rows are offered only when isEditable holds.
        verticalPanel.add(createStatisticsWidget(currentContext, "cydevia-StatisticsWidget-detailsPanel", isEditable()));

        // Replacing the content drops the panels of any earlier call, so each refresh rebuilds
        // everything from the model.
        contentPanel.setContent(verticalPanel);

    }

    /**
     * Editable only when a current context exists, it is open (no transition revision recorded),
     * and the model allows managing signatures; with no current context the result is false.
     */
    private boolean isEditable() {
        WorkflowSignatureModel currentContext = model.getCurrentContext();
        if (currentContext != null) {
            return currentContext.isOpen() && model.canManageSignatures();
        }
        return false;
    }

    /**
     * Returns the label showing the context, e.g. document name/relation
     */
    @NotNull
    private SharedLabel getStatisticsLabel() {
        return context.create().simple().label(model.getContextLabel())
                .setStylePrimaryName("cydevia-dle-SignaturesWidget-documentVerdictLabel");
    }
    
    /**
     * Builds one row per verdict in the fixed order signed, declined, invited and renders them
     * with the given style name. allowedReset is stored in the field first because getRow reads
     * the field, not a parameter. Example: an open context with Bob signed and Ann declined gives
     * three rows, with Bob in the first, Ann in the second and nobody in the third.
     */
    @NotNull
    public SharedWidget<?> createStatisticsWidget(@NotNull WorkflowSignatureModel signatureContext, @NotNull String styleName, boolean allowedReset) {        
        // main statistics page with three panels 
        // buttons to reset signed/declined
        this.allowedReset = allowedReset;
        StatisticsWidget loadSignaturesWithVerdict = new StatisticsWidget();
        List<StatisticsWidget.StatisticsRow> rows = new ArrayList<>();
        rows.add(getRow(model.verdicts().signed(), signatureContext));
        rows.add(getRow(model.verdicts().declined(), signatureContext));
        rows.add(getRow(model.verdicts().invited(), signatureContext));
        loadSignaturesWithVerdict.setRows(rows);
        return loadSignaturesWithVerdict.getUiProxy(context, styleName);
    }
    
    /**
     * Orders signatures by the signer's label, ignoring case, so "ann" comes before "Bob".
     */
    @NotNull Comparator<SignatureModel> alphabeticalComparator = new Comparator<SignatureModel>() {
        @Override
        public int compare(SignatureModel o1, SignatureModel o2) {
            return o1.getSignedBy().getLabel().compareToIgnoreCase(o2.getSignedBy().getLabel());
        }
    };


    /**
     * Builds one statistics row for a verdict. The signature list is taken once, when the row is
     * built, so later model changes do not appear in this row.
     */
    @NotNull
    private StatisticsWidget.StatisticsRow getRow(@NotNull final SharedEnumOptionImpl verdict, @NotNull final WorkflowSignatureModel signatureContext) {
        final List<SignatureModel> signaturesForStatus = signatureContext.getSignaturesForVerdict(verdict.getId());
        // getSignaturesForVerdict returns a fresh list, so this sort does not reorder the model's
        // own signatures.
        Collections.sort(signaturesForStatus, alphabeticalComparator);
        
        final Runnable resetCallback;
        // A reset action exists only when resets are allowed, the row has at least one signature,
        // and the verdict is not invited; otherwise getResetCallback returns null. Example: an
        // editable context with two declined signatures gets a callback that resets both in a
        // single controller call.
        if (allowedReset && !signaturesForStatus.isEmpty() && !verdict.getId().equals(model.verdicts().invited().getId())) {
            resetCallback = new Runnable() {
                
                @Override
                public void run() {
                    controller.resetSignature(signaturesForStatus);
                }
            };
        } else {
            resetCallback = null;
        }
        return new StatisticsWidget.StatisticsRow() {
            @Override
            @NotNull
            public String getLabel() {
                return verdict.getLabel();
            }
            @Override
            @Nullable
            public String getColor() {
                return verdict.getColor();
            }
            @Override
            @NotNull
            public List<StatisticsWidget.StatisticsItem> getItems() {
                // Items are rebuilt on each call from the list captured above.
                return createSignatureItems(signaturesForStatus);
            }
            @Override
            @NotNull
            public String getNoItemsLabel() {
                return context.localization().getString("signatures.sidebar.details.listEmpty");
            }
            @Override
            @NotNull
            public String getMoreItemsLabel(int number) {
                return context.localization().getString("signatures.sidebar.details.moreUsers", Integer.toString(number));
            }
            @Override
            @Nullable
            public Runnable getResetCallback() {
                return resetCallback;
            }
            @Override
            @Nullable
            public String getResetTooltip() {
                return context.localization().getString("signatures.sidebar.buttons.reset.tooltip");
            }
        };
    }
    /**
     * Makes one item per signature, in list order. An empty list gives an empty result, because
     * last is -1 and the loop never runs.
     */
    @NotNull
    private List<StatisticsWidget.StatisticsItem> createSignatureItems(@NotNull List<SignatureModel> labels) {
        List<StatisticsWidget.StatisticsItem> result = new ArrayList<>();
        int last = labels.size() - 1;
        for (int n = 0; n <= last; ++n) {
            SignatureModel innerLabel = labels.get(n);
            result.add(createSignatureItem(innerLabel, n == last));
        }
        return result;
    }
    
    @NotNull
    private StatisticsWidget.StatisticsItem createSignatureItem(@NotNull SignatureModel signature, boolean last) {
        String label = signature.getSignedBy().getLabel();
        // Trailing separator so the items read as a list: for Ann and Bob the labels become "Ann,
        // " and "Bob ".
        label += (last ? " " : ", "); 
        String signatureTime = context.localization().formatDateAndTime(signature.getVerdictTime());
        String signerRole = signature.getSignerRole();
        // Stays null for any verdict other than signed or declined, so invited entries carry no
        // tooltip.
        String tooltip = null;
        if (model.verdicts().signed().getId().equals(signature.getVerdict())) {
            // The variant that includes the role is used only when the signer has a role.
            tooltip = signerRole == null ? 
                    context.localization().getString("signatures.sidebar.details.signed.tooltip", signatureTime) : 
                        context.localization().getString("signatures.sidebar.details.signed.tooltipWithTitle", signatureTime, signerRole);
        } else if (model.verdicts().declined().getId().equals(signature.getVerdict())) {
            tooltip = signerRole == null ? 
                    context.localization().getString("signatures.sidebar.details.declined.tooltip", signatureTime) : 
                        context.localization().getString("signatures.sidebar.details.declined.tooltipWithTitle", signatureTime, signerRole);
        }

        return new StatisticsWidget.StatisticsItem(label, tooltip);    
    }
}
