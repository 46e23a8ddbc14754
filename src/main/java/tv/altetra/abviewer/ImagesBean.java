package tv.altetra.abviewer;

/**
 * One alarm picture (or the head of a group of them) as the alarm list shows it.
 * read stays null until the alarm server reports the entry as read.
 */
public class ImagesBean {

	/**
	 * A plain holder. Every field is null, and createTime 0, until it is set, and no setter checks
	 * its value.
	 */
	private String date;
	private String groupName;
	private String imageName;
	private String imageUrl;
	private String sensor;
	private String eventType;
	private String read;
	private long createTime;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getSensor() {
		return sensor;
	}

	public void setSensor(String sensor) {
		this.sensor = sensor;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getRead() {
		return read;
	}

	public void setRead(String read) {
		this.read = read;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
}
