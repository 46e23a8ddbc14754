package tv.altetra.xmpp;

/**
 * A chat to send through the native side; subject is null for a chat without one.
 */
public class ChatMessage {
    private String from;
    private String to;
    private String subject;
    private String body;

    /**
     * All four arguments are Strings, so swapping two still compiles.
     */
    public ChatMessage(String from, String to, String subject, String body) {
        this.from = from;
        this.to = to;
        this.subject = subject;
        this.body = body;
    }

    /**
     * In this form the third argument is the body, not the subject.
     */
    public ChatMessage(String from, String to, String body) {
        this(from, to, null, body);
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }
}
