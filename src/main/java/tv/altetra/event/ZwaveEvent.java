/*
 * Pairs a decoded XML string with a remote string; both are fixed at construction and read through
 * getters.
 */
package tv.altetra.event;

public class ZwaveEvent {

	private String mDecodedXml;
	private String mRemote;

	public ZwaveEvent(String decoded_xml, String remote) {
		mDecodedXml=decoded_xml;
		mRemote=remote;
	}
	
	public String getDecodedXml(){
		return mDecodedXml;
	}
	
	public String getRemote(){
		return mRemote;
	}
}
