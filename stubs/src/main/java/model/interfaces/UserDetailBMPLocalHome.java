// Stand-in for the host application's data model: the user detail home, which creates and finds detail rows.
package model.interfaces;

import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public class UserDetailBMPLocalHome {

	UserDetailBMPLocalHome() {
	}

	/** A user has one value per key. */
	public UserDetailBMPLocal create(UserDetailBMPData data) throws CreateException {
		if (!ModelStore.addDetail(data.getUserId(), data.getKey(), data.getValue())) {
			throw new CreateException("User " + data.getUserId() + " already has the detail " + data.getKey());
		}
		return new UserDetailBMPLocal(data.getUserId(), data.getKey());
	}

	public Collection<UserDetailBMPLocal> findByUser(Long userId) throws FinderException {
		ArrayList<UserDetailBMPLocal> result = new ArrayList<UserDetailBMPLocal>();
		for (UserDetailData detail : ModelStore.getDetails(userId)) {
			result.add(new UserDetailBMPLocal(userId, detail.getKey()));
		}
		return result;
	}
}
