/*
 * Wraps one decoded XML string, fixed at construction and read back unchanged.
 */
package tv.altetra.event;

public class WeiboEvent {
	private String mDecodedXml;

	public WeiboEvent(String decoded_xml) {
		this.mDecodedXml = decoded_xml;
	}
	public String getDecodedXml(){
		return mDecodedXml;
	}
}
