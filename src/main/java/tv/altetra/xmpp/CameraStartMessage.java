/*
 * Holds the account user, password and server, the camera JID and the save-file path for opening a
 * camera's video channel. Every field is set once in the constructor and only read afterwards.
 */
package tv.altetra.xmpp;

/**
 * Asks the native side to open the video channel to a camera.
 */
public class CameraStartMessage {
    private String user;
    private String pass;
    private String server;
    private String jid;
    private String saveFile;

    /**
     * No value is checked; nulls are stored as given.
     */
    public CameraStartMessage(String user, String pass, String server, String jid, String saveFile) {
        this.user = user;
        this.pass = pass;
        this.server = server;
        this.jid = jid;
        this.saveFile = saveFile;
    }

    public String getUser() {
        return user;
    }

    public String getPass() {
        return pass;
    }

    public String getServer() {
        return server;
    }

    public String getJid() {
        return jid;
    }

    public String getSaveFile() {
        return saveFile;
    }
}
