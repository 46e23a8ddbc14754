package tv.altetra.event;

/**
 * The account's camera went offline.
 */
public class XMPPRlogoutEvent {
    private String jid;

    /**
     * The jid of the account whose camera went offline.
     */
    public XMPPRlogoutEvent(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }
}
