package tv.altetra.xmpp;

/**
 * Asks the native side to end the XMPP session of a full JID.
 */
public class LogoutMessage {
    private String jid;

    /**
     * The JID is stored unchecked; null is not refused here.
     */
    public LogoutMessage(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }
}
