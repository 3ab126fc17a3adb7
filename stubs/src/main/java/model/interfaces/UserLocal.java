// Stand-in for the host application's data model: the local view of one user row.
package model.interfaces;

import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;

public class UserLocal {

	private final Long userId;

	UserLocal(Long userId) {
		this.userId = userId;
	}

	public Long getUserId() {
		return userId;
	}

	public Short getGroupId() {
		return getData().getGroupId();
	}

	public String getExternalId() {
		return getData().getExternalId();
	}

	public UserData getData() {
		UserData data = ModelStore.getUser(userId);
		if (data == null) {
			throw new NoSuchObjectLocalException("No user " + userId);
		}
		return data;
	}

	public void setData(UserData data) {
		if (!ModelStore.setUser(userId, data)) {
			throw new NoSuchObjectLocalException("No user " + userId);
		}
	}

	/** Removes the row only (not its memberships or details). */
	public void remove() throws RemoveException {
		if (!ModelStore.removeUser(userId)) {
			throw new RemoveException("No user " + userId);
		}
	}
}
