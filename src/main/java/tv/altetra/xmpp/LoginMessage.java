/*
 * Groups the server host and port with the user, password and resource needed to sign in. The
 * values are set in the constructor and only read afterwards.
 */
package tv.altetra.xmpp;

/**
 * Asks the native side to sign an account in to its XMPP server.
 */
public class LoginMessage {
    private String server;
    private int port;
    private String user;
    private String pass;
    /**
     * The XMPP resource part of the full JID, which tells apart several sessions of one account.
     */
    private String resource;

    public LoginMessage(String server, int port, String user, String pass, String resource) {
        this.server = server;
        this.port = port;
        this.user = user;
        this.pass = pass;
        this.resource = resource;
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPass() {
        return pass;
    }

    public String getResource() {
        return resource;
    }
}
