/*
 * Read-only values of a single activity: its two identifiers, the user, the info text and the
 * timestamp. The user is the only value that may be null.
 */
package com.cydevia.alm.shared.api.model.activity.internal;

import com.cydevia.alm.shared.api.model.fields.Text;
import com.cydevia.alm.shared.api.model.user.User;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ActivityFields {

    @NotNull
    String id();

    @NotNull
    String globalId();

    @Nullable
    User user();

    @NotNull
    Text info();

    @NotNull
    Date timestamp();
}
