// Stand-in for the host application's data model: the local view of one user row as the user entity bean names it.
package model.interfaces;

public class UserBMPLocal extends UserLocal {

	UserBMPLocal(Long userId) {
		super(userId);
	}
}
