package tv.altetra.event;

/**
 * The account's password was refused.
 */
public class XMPPErrorEvent {
    private String jid;

    /**
     * The jid of the account whose password was refused.
     */
    public XMPPErrorEvent(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }
}
