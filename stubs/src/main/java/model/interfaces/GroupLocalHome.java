// Stand-in for the host application's data model: the home that finds group rows.
package model.interfaces;

import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

public class GroupLocalHome {

	GroupLocalHome() {
	}

	public GroupBMPLocal findByPrimaryKey(GroupPK key) throws FinderException {
		if (ModelStore.getGroup(key.groupId) == null) {
			throw new ObjectNotFoundException("No group " + key.groupId);
		}
		return new GroupBMPLocal(key.groupId);
	}

	public Collection<GroupLocal> findByExternalId(String externalId) throws FinderException {
		return new ArrayList<GroupLocal>(find(externalId, false));
	}

	ArrayList<GroupBMPLocal> find(String externalId, boolean ignoreCase) {
		ArrayList<GroupBMPLocal> result = new ArrayList<GroupBMPLocal>();
		for (GroupData group : ModelStore.getGroups()) {
			if (ignoreCase ? externalId.equalsIgnoreCase(group.getExternalId()) : externalId.equals(group.getExternalId())) {
				result.add(new GroupBMPLocal(group.getGroupId()));
			}
		}
		return result;
	}
}
