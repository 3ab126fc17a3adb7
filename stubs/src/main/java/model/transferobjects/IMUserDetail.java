// Stand-in for the host application's data model: a user detail (key and value) as the identity manager hands it out.
package model.transferobjects;

import model.interfaces.UserDetailData;

public class IMUserDetail {

	private final Long userId;
	private final String key;
	private final String value;

	public IMUserDetail(UserDetailData data) {
		userId = data.getUserId();
		key = data.getKey();
		value = data.getValue();
	}

	public Long getUserId() {
		return userId;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
