/*
 * Bundles the relay server address and port with the camera JID and the cookie. The values are
 * fixed at construction and exposed only through getters.
 */
package tv.altetra.xmpp;

/**
 * Sets the relay server, port, camera and cookie on the native side.
 */
public class JsrsParamMessage {
    private String serverIp;
    private int serverPort;
    private String jid;
    private String cookie;

    /**
     * Values are stored as given, without range or null checks.
     */
    public JsrsParamMessage(String serverIp, int serverPort, String jid, String cookie) {
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.jid = jid;
        this.cookie = cookie;
    }

    public String getServerIp() {
        return serverIp;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getJid() {
        return jid;
    }

    public String getCookie() {
        return cookie;
    }
}
