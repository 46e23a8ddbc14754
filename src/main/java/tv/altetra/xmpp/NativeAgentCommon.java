package tv.altetra.xmpp;

/**
 * Message codes; each value must stay unique so that a receiver can tell requests apart.
 */
public interface NativeAgentCommon {
    /**
     * Register a new client.
     */
    static final int MSG_REGISTER_CLIENT        =  1;

    /**
     * Unregister a previously registered client.
     */
    static final int MSG_UNREGISTER_CLIENT      =  2;
    
    /**
     * Login to XMPP server.
     */
    static final int MSG_XMPP_LOGIN        =  3;

    /**
     * Logout from XMPP server.
     */
    static final int MSG_XMPP_LOGOUT        =  4;

    /**
     * Send chat message.
     */
    static final int MSG_XMPP_CHAT         =  5;

    /**
     * Start listening.
     */
    static final int MSG_XMPP_START_LISTENING = 6;

    /**
     * Stop listening.
     */
    static final int MSG_XMPP_STOP_LISTENING  = 7;

    /**
     * XMPP native message.
     */
    static final int MSG_XMPP_NATIVEMESSAGE  = 8;

    /**
     * Start and stop codes come in adjacent pairs: 9/10, 11/12, 13/14 and 18/19.
     */
    static final int MSG_XMPP_START_JC  = 9;
    static final int MSG_XMPP_STOP_JC  = 10;

    /**
     * Start a snapshot.
     */
    static final int MSG_XMPP_START_SNAPSHOT         = 11;
    /**
     * Stop a snapshot.
     */
    static final int MSG_XMPP_STOP_SNAPSHOT          = 12;
    
    /**
     * Start JSRS.
     */
    static final int MSG_XMPP_START_JSRS         = 13;
    /**
     * Stop JSRS.
     */
    static final int MSG_XMPP_STOP_JSRS          = 14;

    /**
     * Code 15 is not assigned. A new code reusing an existing value would be mistaken for that
     * request.
     */
    static final int MSG_XMPP_SIGNAL_POST_MESSAGE = 16;

    static final int MSG_XMPP_SLOT_POST_MESSAGE = 17;
    
    /**
     * Start JSRS sender.
     */
    static final int MSG_XMPP_START_JSRS_SENDER         = 18;
    /**
     * Stop JSRS sender.
     */
    static final int MSG_XMPP_STOP_JSRS_SENDER          = 19;

    /**
     * Set JSRS server parameters.
     */
    static final int MSG_XMPP_SET_JSRS_SERVER_PARAMS          = 20;
}
