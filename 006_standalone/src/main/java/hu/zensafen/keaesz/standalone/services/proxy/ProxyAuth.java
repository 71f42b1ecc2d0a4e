/*
 * Supplies a fixed username and password whenever the JDK asks this authenticator for credentials,
 * for instance when a proxy requests authentication. The pair is set once in the constructor and
 * handed out on every request.
 */
package hu.zensafen.keaesz.standalone.services.proxy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Felhasználónév, jelszó a proxy eléréséhez.
 */
public class ProxyAuth extends Authenticator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyAuth.class);

    private String username;

    private String password;

    public ProxyAuth(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        LOGGER.debug("PasswordAuthentication: " + getRequestorType() + " authentikációs kérés a(z) "
            + getRequestingHost() + ":" + getRequestingPort() + " hostról (protokoll: " + getRequestingScheme()
            + ") (user: " + username + ")");
        // Both values must be set. Returning null tells the JDK that this authenticator has no
        // credentials to offer for the request.
        if (username != null && password != null) {
            return new PasswordAuthentication(username, password == null ? new char[0] : password.toCharArray());
        } else {
            return null;
        }
    }

}
