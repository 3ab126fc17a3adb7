// Stand-in for the host application's data model: the user detail value object as the detail entity bean names it.
package model.interfaces;

public class UserDetailBMPData extends UserDetailData {

	public UserDetailBMPData(Long userId, String key, String value) {
		super(userId, key, value);
	}
}
