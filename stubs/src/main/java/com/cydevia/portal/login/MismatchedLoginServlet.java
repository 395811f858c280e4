// Stand-in for the host portal's page shown when the user logged in differs from the one the session was for; it reads the user's UI customization through an accessor.
package com.cydevia.portal.login;

import javax.servlet.http.HttpServlet;

public class MismatchedLoginServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** Reads a value of a user's UI customization. */
    public interface UIDataAccessor {
        Object getValue(String userId, String key);
    }

    private static volatile UIDataAccessor uiDataAccessor;

    public static void setUIDataAccessor(UIDataAccessor accessor) {
        uiDataAccessor = accessor;
    }
}
