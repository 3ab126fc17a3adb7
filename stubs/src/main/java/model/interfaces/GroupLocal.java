// Stand-in for the host application's data model: the local view of one group row.
package model.interfaces;

import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;

public class GroupLocal {

	private final Short groupId;

	GroupLocal(Short groupId) {
		this.groupId = groupId;
	}

	public Short getGroupId() {
		return groupId;
	}

	public String getName() {
		return getData().getName();
	}

	public String getDescription() {
		return getData().getDescription();
	}

	public Boolean getInternal() {
		return getData().getInternal();
	}

	public Short getParentGroupId() {
		return getData().getParentGroupId();
	}

	public String getExternalId() {
		return getData().getExternalId();
	}

	public Short getIdentifier() {
		return getData().getIdentifier();
	}

	public GroupData getData() {
		GroupData data = ModelStore.getGroup(groupId);
		if (data == null) {
			throw new NoSuchObjectLocalException("No group " + groupId);
		}
		return data;
	}

	public void setData(GroupData data) {
		if (!ModelStore.setGroup(groupId, data)) {
			throw new NoSuchObjectLocalException("No group " + groupId);
		}
	}

	/** Removes the row only (not its memberships). */
	public void remove() throws RemoveException {
		if (!ModelStore.removeGroup(groupId)) {
			throw new RemoveException("No group " + groupId);
		}
	}
}
