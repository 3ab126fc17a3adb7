// Stand-in for the host application's data model: the user value object as the user entity bean names it.
package model.interfaces;

public class UserBMPData extends UserData {

	public UserBMPData() {
	}

	UserBMPData(UserData other) {
		super(other);
	}
}
