/*
 * Carries remote, signal and subject strings; each can be read and replaced independently after
 * construction.
 */
package tv.altetra.event;

public class XMPPSignalEvent {

    private String remote;
    private String signal;
    private String subject;

    /**
     * The arguments are stored in the order given with no null checks, so any getter can return
     * null.
     */
    public XMPPSignalEvent(String remote, String signal, String subject) {
        this.remote = remote;
        this.signal = signal;
        this.subject = subject;
    }

    public String getRemote() {
        return remote;
    }

    public void setRemote(String remote) {
        this.remote = remote;
    }

    public String getSignal() {
        return signal;
    }

    public void setSignal(String signal) {
        this.signal = signal;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }    
}
