/*
 * Query block for work items that wraps an IQPBlock and passes rendering, scope, parameters and
 * the reset prompt on to it. The wrapped block is either supplied by the caller or a
 * QPBlockBubbleWI built for a parameter prefix. constructQuery takes both the query text and the
 * scope from the wrapped block.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.cydevia.alm.tracker.web.internal.shared.matrix.TrMatrixQuery;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QPTrMatrixBlockWI extends QPTrMatrixBlock {

    protected IQPBlock block;
    
    public QPTrMatrixBlockWI(IQPBlock block) {
        this.block = block;
        registerChild(block);
    }
    
    public QPTrMatrixBlockWI(String paramPrefix) {

        // Save as default is offered when there is no current context or its scope is not a new
        // module scope.
        PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
        boolean showSaveAsDefault = currentContext == null
                || !PortalService.getPortal().isNewModuleScope(currentContext.getScope());
        
        block = new QPBlockBubbleWI(paramPrefix, null, null, true, showSaveAsDefault);
        registerChild(block);
    }
    
    @Override
    public void render(IHTMLJsBuilder b) {
        block.render(b);
    }

    @Override
    public TrMatrixQuery constructQuery(IScope scope) {
        TrMatrixQuery result = new TrMatrixQuery();
        // The scope argument is not used; the scope selected in the wrapped block decides which
        // items are queried.
        result.scope = block.getSelectedScope();
        result.query = block.constructQuery();
        return result;
    }

    @Override
    public void setScope(IScope newScope) {
        block.setScope(newScope);
    }
    
    @Override
    public void setParameters(Map<String, String> parameters) {
        // Null becomes an empty map, so the wrapped block always receives a map.
        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }
        block.setParameters(parameters);
    }

    @Override
    public Map<String, String> getParameters() {
        return block.getParameters();        
    }
    
    public void showResetQuery(@Nullable QPBlockBubbleWI.ResetQueryContext context,
                               @NotNull QueryWarningButtonWithDialog.DefaultQueryData data) {
        // Other block types have no reset prompt, so the call does nothing for them.
        if (block instanceof QPBlockBubbleWI) {
            ((QPBlockBubbleWI) block).showResetQuery(context, data);
        }
    }
}
