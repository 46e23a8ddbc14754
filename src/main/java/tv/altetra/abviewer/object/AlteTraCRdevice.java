/*
 * Plain holder for a device's node ID, channel number and name, all kept as strings with no
 * validation or derived state.
 */
package tv.altetra.abviewer.object;

public class AlteTraCRdevice {
	
	private String nodeId;
	private String isDevName;
	private String channelNum;

	public void setNodeId(String node_id) {
		nodeId = node_id;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setChannelNum(String channel_num) {
		channelNum = channel_num;
	}

	public String getChannelNum() {
		return channelNum;
	}

	public void setDevName(String device_name) {
		isDevName = device_name;
	}

	public String getDevName() {
		return isDevName;
	}
}
