/*
 * Pairs a camera id with the IP that UPnPService parsed from the device URL.
 */
package tv.altetra.event;

public class NewUPnPDeviceEvent {
	public String camera_id;
	public String camera_ip;
	
	public NewUPnPDeviceEvent(String camjid, String camip){
		camera_id = camjid;
		camera_ip = camip;
	}
}
