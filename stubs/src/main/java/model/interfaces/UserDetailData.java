// Stand-in for the host application's data model: the value object of a user detail row (key and value).
package model.interfaces;

public class UserDetailData {

	private Long userId;
	private String key;
	private String value;

	public UserDetailData() {
	}

	UserDetailData(Long userId, String key, String value) {
		this.userId = userId;
		this.key = key;
		this.value = value;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
