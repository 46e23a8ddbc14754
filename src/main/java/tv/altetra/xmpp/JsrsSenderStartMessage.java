/*
 * Carries a local port, the relay server address and port, and the camera JID, fixed at
 * construction. It has the same fields as JsrsStartMessage, which starts the receiving side
 * instead.
 */
package tv.altetra.xmpp;

/**
 * Asks the native side to start the relay sender (talk-back) for a camera.
 */
public class JsrsSenderStartMessage {
    private int localPort;
    private String serverIp;
    private int serverPort;
    private String jid;

    public JsrsSenderStartMessage(int localPort, String serverIp, int serverPort, String jid) {
        this.localPort = localPort;
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.jid = jid;
    }

    public int getLocalPort() {
        return localPort;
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
}
