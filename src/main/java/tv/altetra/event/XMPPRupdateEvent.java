package tv.altetra.event;

/**
 * The account's camera came online.
 */
public class XMPPRupdateEvent {
    private String jid;

    /**
     * The jid of the account whose camera came online.
     */
    public XMPPRupdateEvent(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }
}
