// Stand-in for the host application's data model: the local view of one user detail row.
package model.interfaces;

import javax.ejb.RemoveException;

public class UserDetailBMPLocal {

	private final Long userId;
	private final String key;

	UserDetailBMPLocal(Long userId, String key) {
		this.userId = userId;
		this.key = key;
	}

	public void remove() throws RemoveException {
		if (!ModelStore.removeDetails(userId, key)) {
			throw new RemoveException("No detail " + key + " of user " + userId);
		}
	}
}
