// Stand-in for the host application's data model: a membership row (a user in a group).
package model.interfaces;

public class UserGroupData {

	private final Short groupId;
	private final Long userId;

	UserGroupData(Short groupId, Long userId) {
		this.groupId = groupId;
		this.userId = userId;
	}

	public Short getGroupId() {
		return groupId;
	}

	public Long getUserId() {
		return userId;
	}
}
