/*
 * Holds a decoded XML string and a camera id, both replaceable through setters after construction.
 */
package tv.altetra.event;

public class StreamingsEvent {
	private String camJid;
	private String decoded_xml;

	/**
	 * The XML comes first and the camera id second, the reverse of the field order.
	 */
	public StreamingsEvent(String mDecoded_xml, String mCamJid) {
		this.decoded_xml = mDecoded_xml;
		this.camJid = mCamJid;
	}
	public void setDecodedXml(String mDecoded_xml){
		decoded_xml = mDecoded_xml;
	}
	public String getDecodedXml(){
		return decoded_xml;
	}
	public void setCamJid(String mCamJid){
		camJid = mCamJid;
	}
	public String getCamJid(){
		return camJid;
	}
}
