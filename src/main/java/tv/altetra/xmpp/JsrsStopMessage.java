package tv.altetra.xmpp;

/**
 * Empty class with no fields or methods; instances carry no data.
 */
public class JsrsStopMessage {

}
