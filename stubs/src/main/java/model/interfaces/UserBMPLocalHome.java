// Stand-in for the host application's data model: the user home, which finds and creates user rows.
package model.interfaces;

import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

public class UserBMPLocalHome {

	UserBMPLocalHome() {
	}

	/** Stores the values as given (the password too). */
	public UserBMPLocal create(UserBMPData data) throws CreateException {
		return new UserBMPLocal(ModelStore.createUser(data).getUserId());
	}

	public UserBMPLocal findByPrimaryKey(UserPK key) throws FinderException {
		if (ModelStore.getUser(key.userId) == null) {
			throw new ObjectNotFoundException("No user " + key.userId);
		}
		return new UserBMPLocal(key.userId);
	}

	/** The users whose external id is this one, ignoring case. */
	public Collection<UserBMPLocal> findByExternalIdCaseInsensive(String externalId) throws FinderException {
		ArrayList<UserBMPLocal> result = new ArrayList<UserBMPLocal>();
		for (UserData user : ModelStore.getUsers()) {
			if (externalId.equalsIgnoreCase(user.getExternalId())) {
				result.add(new UserBMPLocal(user.getUserId()));
			}
		}
		return result;
	}
}
