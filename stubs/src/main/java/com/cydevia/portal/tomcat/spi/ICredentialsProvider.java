// Stand-in for the host portal's source of credentials found in a request.
package com.cydevia.portal.tomcat.spi;

public interface ICredentialsProvider {

    /** A user name and password. */
    class Credentials {

        private final String username;
        private final String password;

        public Credentials(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }
}
