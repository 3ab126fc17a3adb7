// Stand-in for the host application's data model: the primary key of a user row.
package model.interfaces;

public class UserPK {

	final Long userId;

	public UserPK(Long userId) {
		this.userId = userId;
	}
}
