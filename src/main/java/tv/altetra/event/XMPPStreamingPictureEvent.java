package tv.altetra.event;

/**
 * A new streaming picture is ready.
 */
public class XMPPStreamingPictureEvent {
    private String jid;

    /**
     * The jid of the account whose streaming picture is ready.
     */
    public XMPPStreamingPictureEvent(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }
}
