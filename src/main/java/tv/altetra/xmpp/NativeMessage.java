package tv.altetra.xmpp;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One event from the native side: a single element whose attributes V0..V5 carry the event
 * name, the remote JID and its data.
 */
public class NativeMessage {
    public String v0, v1, v2, v3, v4, v5;

    /**
     * Reads V0..V5 of the first element; false when the text is no element or has no V0.
     */
    public boolean parse(String xml) {
        try {
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(new StringReader(xml));
            // A new parser stands at START_DOCUMENT. Skipping to the first START_TAG passes over
            // any declaration, comments and whitespace.
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.START_TAG) {
                // On a failure before the attributes are read, v0..v5 keep whatever an earlier
                // parse on this object left.
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    return false;
                }
                eventType = xpp.next();
            }
            // Attributes are read without a namespace. A missing one yields null, so V1..V5 may be
            // null even when parse returns true.
            v0 = xpp.getAttributeValue(null, "V0");
            v1 = xpp.getAttributeValue(null, "V1");
            v2 = xpp.getAttributeValue(null, "V2");
            v3 = xpp.getAttributeValue(null, "V3");
            v4 = xpp.getAttributeValue(null, "V4");
            v5 = xpp.getAttributeValue(null, "V5");
        } catch (Exception e) {
            return false;
        }
        return v0 != null;
    }

    @Override
    public String toString() {
        return "NativeMessage [V0=" + v0 + ", V1=" + v1 + ", V2=" + v2 + ", V3=" + v3 + ", V4="
                + v4 + ", V5=" + v5 + "]";
    }
}
