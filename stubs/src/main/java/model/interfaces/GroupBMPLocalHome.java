// Stand-in for the host application's data model: the group entity bean's home, which also creates group rows.
package model.interfaces;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public class GroupBMPLocalHome extends GroupLocalHome {

	GroupBMPLocalHome() {
	}

	/** Fails naming groups_ukey when the parent already has a group of this name. */
	public GroupBMPLocal create(GroupBMPData data) throws CreateException {
		return new GroupBMPLocal(ModelStore.createGroup(data).getGroupId());
	}

	/** The groups whose external id is this one, ignoring case. */
	public Collection<GroupBMPLocal> findByExternalIdCaseInsensive(String externalId) throws FinderException {
		return find(externalId, true);
	}
}
