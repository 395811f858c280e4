/*
 * Enum option for comment tags that delegates everything to the wrapped option.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.ICommentTagOpt;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.DelegatingOption;

public class CommentTagOpt extends DelegatingOption implements ICommentTagOpt {

    public CommentTagOpt(IEnumOption option) {
        super(option);
    }

}
