package tv.altetra.event;

/**
 * The account could not sign in, or was signed out.
 */
public class XMPPLogoutEvent {
    private String jid;

    /**
     * The jid of the account that failed to sign in or was signed out.
     */
    public XMPPLogoutEvent(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }
}
