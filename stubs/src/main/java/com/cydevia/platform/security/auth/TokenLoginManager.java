// Stand-in for the host platform's login by token: tokens are lines "token=userId" of <alm.data>/tokens.properties.
package com.cydevia.platform.security.auth;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.internal.SecurityService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.security.auth.Subject;

public class TokenLoginManager {

    private boolean autocreate;

    public TokenLoginManager withAutocreate() {
        autocreate = true;
        return this;
    }

    public Subject login(String token, String source) throws AuthenticationFailedException {
        Properties tokens = new Properties();
        File file = new File(System.getProperty("alm.data", "data"), "tokens.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                tokens.load(in);
            } catch (IOException e) {
                throw new AuthenticationFailedException("Cannot read " + file + ": " + e.getMessage());
            }
        }
        String userId = tokens.getProperty(token);
        if (userId == null) {
            throw new AuthenticationFailedException(Localization.getString("login.invalidToken"));
        }
        if (autocreate) {
            UserAuthenticationProvider provider = PlatformContext.getPlatform().lookupService(UserAuthenticationProvider.class);
            provider.checkAndAutocreateUser(userId);
        }
        return ((SecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class)).createSubject(userId);
    }
}
