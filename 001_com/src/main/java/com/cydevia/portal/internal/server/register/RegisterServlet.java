/*
 * Handles self-registration form posts, turning a valid POST into a new user account when the
 * enableCreateAccountForm system property is set. GET requests, and POSTs while registration is
 * disabled, are only redirected. Validation and saving run inside doAsSystemUser. Most checks
 * throw a UserFriendlyRuntimeException, and its localized message is shown by forwarding back to
 * the registration context with a request attribute. A valid request builds a JSUser with the
 * configured default global roles and license type, saves it in a transaction, stores a success
 * message on the login context and redirects there; the static license helpers report whether a
 * user slot is free and give the matching message.
 */
package com.cydevia.portal.internal.server.register;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.projects.web.server.UsersDataProvider;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.internal.LicenseType;
import com.cydevia.platform.internal.UserLicenseType;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.JSLicenseType;
import com.cydevia.portal.shared.JSRole;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.reina.web.shared.localization.Localization;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RegisterServlet extends HttpServlet {
    
    /**
     * One license manager is fetched when the class loads and is shared by the static helpers and
     * the registration run.
     */
    private static final LicenseSecurityManager manager = LicenseSecurityManager.getLicenseManager();
    
    /**
     * Converts role names into the JSRole list that is stored as the new user's globalRoles value.
     */
    protected static class Delegate {
        
        /**
         * Each role name becomes a JSRole with null as its second constructor argument and the
         * added flag set, in the collection's iteration order; an empty collection gives an empty
         * list.
         */
        @NotNull
        public List<JSRole> getRoles(@NotNull Collection<String> roles) {
            List<JSRole> result = new ArrayList<JSRole>();
            
            for (String role : roles) {
                JSRole jsRole = new JSRole(role, null);
                jsRole.setAdded(true);
                result.add(jsRole);
            }
            
            return result;
        }
    }
    
    private static final Delegate delegate = new Delegate();
    
    private static final Logger logger = Logger.getLogger(RegisterServlet.class);
    
    /**
     * True only when the enableCreateAccountForm system property equals "true", ignoring case; any
     * other value, or no value, disables registration.
     */
    public static boolean isRegistrationEnabled() {
        return Boolean.getBoolean("enableCreateAccountForm");
    }
    
    /**
     * Asks the license manager whether one more user may be registered under the configured
     * license type, passing that type's concurrent flag.
     */
    public static boolean areThereFreeSlots() {
        UserLicenseType configuredLicenseType = manager.getConfiguredLicenseType();
        LicenseType license = configuredLicenseType.getLicenseType();
        return LicenseSecurityManager.getLicenseManager().canRegisterNewUser(license, configuredLicenseType.isConcurrent());
    }
    
    /**
     * Returns the license manager's message for the configured license type, the text to show when
     * areThereFreeSlots is false.
     */
    public static String getNoMoreFreeSlotsMessage() {
        UserLicenseType configuredLicenseType = manager.getConfiguredLicenseType();
        LicenseType type = configuredLicenseType.getLicenseType();
        return manager.getNoMoreFreeSlotsMessage(type);
    }
    
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // With registration disabled, a post never reaches validation and the client is sent to
        // the /cydevia root.
        if (isRegistrationEnabled()) {
            execute(req, resp);
        } else {
            resp.sendRedirect("/cydevia");
        }
    }
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // GET never registers anything; it only sends the browser to the registration page.
        resp.sendRedirect("/cydevia/register");
    }

    /**
     * The whole validation and save run as the system user, so the user lookup and the save use
     * system rights rather than the caller's. Errors thrown inside the run end in handleError,
     * which forwards back to the form.
     */
    private void execute(final HttpServletRequest req, final HttpServletResponse resp) {
        ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
        final IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
        securityService.doAsSystemUser(new PrivilegedAction<Object>() {
            public Object run() {
                try {
                    // A missing username parameter makes getParameter return null and trim throw a
                    // NullPointerException, which falls to the generic runtime-error branch; the
                    // same holds for the other fields read below.
                    String username = req.getParameter("username").trim();
                    if (username.length() == 0) {
                        throw new UserFriendlyRuntimeException(Localization.getString("register.obligatoryUsernameField"));
                    }
                    // Collects each forbidden character found in the name, once each and in the
                    // order of the forbidden list, so the message can name them; for example
                    // "jo#n!" yields "!#" because '!' comes before '#' in the list.
                    StringBuilder invalidChars = new StringBuilder();
                    for (int i = 0; i < "!\"#$%&'()*+,/: ;<=>?[\\]^`{|}~\t\n\r".length(); i++) {
                        char c = "!\"#$%&'()*+,/: ;<=>?[\\]^`{|}~\t\n\r".charAt(i);
                        if (username.indexOf(c) > -1) {
                            invalidChars.append(c);
                        }
                    }
                    if (invalidChars.length() > 0) {
                        throw new UserFriendlyRuntimeException(Localization.getString("register.illegalUsernameCharacter", invalidChars.toString()));
                    }
                    // This runs only after the punctuation test, so a name that fails both tests
                    // reports the forbidden characters.
                    if (StringUtils.containsForeignChars(username)) {
                        throw new UserFriendlyRuntimeException(Localization.getString("register.foreignUsernameCharacters"));
                    }
                    // An existing account is found when the lookup resolves. That error is shown
                    // directly instead of being thrown, and the rest of the form is not read.
                    IUser user = projectService.getUser(username);
                    if (!user.isUnresolvable()) {
                        handleError(req, resp, Localization.getString("register.usernameTaken", username));
                    } else {
                        String password = req.getParameter("password").trim();
                        String password2 = req.getParameter("password2").trim();
                        String fullname = req.getParameter("fullname").trim();
                        String email = req.getParameter("email").trim();
                        
                        // Passwords are trimmed first, so surrounding spaces don't count. Example:
                        // with minimalPasswordLength=8 a 5-character password is rejected and the
                        // message gets "8"; with the property missing or not a number the minimum
                        // is 0, so even an empty password passes.
                        int minPasswordLength = getMinPasswordLength();
                        if (password.length() < minPasswordLength) {
                            throw new UserFriendlyRuntimeException(Localization.getString("register.passwordTooShort", "" + minPasswordLength));
                        }
            
                        // The comparison uses the trimmed values, so " abc" and "abc " count as
                        // matching.
                        if (!password.equals(password2)) {
                            throw new UserFriendlyRuntimeException(Localization.getString("register.passwordsDoNotMatch"));
                        }
                        // Email has no check here and may be empty.
                        if (fullname.length() == 0) {
                            throw new UserFriendlyRuntimeException(Localization.getString("register.obligatoryFullNameField"));
                        }
                        
                        
                        // Values are set under string keys on the JSUser that saveUser receives;
                        // both password entries are set even though they were checked equal above.
                        final JSUser jsUser = new JSUser();
                        jsUser.setValue("id", username);
                        jsUser.setValue("newPassword", password);
                        jsUser.setValue("newPassword2", password2);
                        jsUser.setValue("name", fullname);
                        jsUser.setValue("email", email);
                        // The default global roles come from the user-management configuration,
                        // and the delegate marks each one as added.
                        Collection<String> rolesForNewUserAccount = Configuration.getInstance().userManagement().rolesForNewUserAccount();
                        jsUser.setValue("globalRoles", delegate.getRoles(rolesForNewUserAccount));
            
                        UserLicenseType licenseType = manager.getConfiguredLicenseType();                                
                        LicenseType license = licenseType.getLicenseType();
                        // The license value pairs the configured type's id and name with its
                        // concurrent flag.
                        jsUser.setValue("licenseType", new JSLicenseType(license.getId(), licenseType.isConcurrent(), license.getName(), 1));
            
                        // The save runs in its own transaction; a RuntimeException from it is
                        // caught below, logged, and shown as the generic registration error.
                        TransactionalExecuter.executeInTransaction(new Runnable() {
                            public void run() {
                                UsersDataProvider.getInstance().saveUser(jsUser, null);
                            }
                        });
                        
                        
                        try {
                            ServletContext loginContext = getServletContext().getContext("/cydevia");
                            // The success message is set on the shared "/cydevia" context, not on
                            // the request, because a redirect follows.
                            loginContext.setAttribute("registerMessage", Localization.getString("register.registrationSuccessful"));
                            // Anything that fails here happens after the user is saved, so it is
                            // not reported to the client.
                            resp.sendRedirect("/cydevia/");
                        } catch (Exception ex) {
                            // ignore
                        }
                    }
                } catch (UserFriendlyRuntimeException ex) {
                    // Validation failures show their own localized message.
                    handleError(req, resp, ex.getMessage());
                } catch (RuntimeException ex) {
                    // Unexpected errors show a generic message, and the cause goes only to the
                    // log.
                    handleError(req, resp, Localization.getString("register.runtimeExceptionDuringRegistration"));
                    logger.error("Error on attempt to create user", ex);
                }
                return null;
            }

            // The minimalPasswordLength property is read on every registration; a value that is
            // not a number counts as 0.
            private int getMinPasswordLength() {
                try {
                    return Integer.parseInt(System.getProperty("minimalPasswordLength", "0"));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        });
    }
    
    /**
     * Puts the message in the registerErrorMessage request attribute and forwards the same request
     * to the root of the /cydevia/register context; a forward keeps the attribute, which a
     * redirect would lose. Any forward failure is rethrown unchecked.
     */
    private void handleError(HttpServletRequest req, HttpServletResponse resp, String message) {
        req.setAttribute("registerErrorMessage", message);
        try {
            ServletContext context = getServletContext().getContext("/cydevia/register");
            context.getRequestDispatcher("/").forward(req, resp);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

}
