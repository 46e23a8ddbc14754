/*
 * Carries only the account's JID, set once at construction.
 */
package tv.altetra.event;

/**
 * The account signed in.
 */
public class XMPPLoginEvent {
    private String jid;

    public XMPPLoginEvent(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }
}
