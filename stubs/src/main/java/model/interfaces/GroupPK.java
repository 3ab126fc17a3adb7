// Stand-in for the host application's data model: the primary key of a group row.
package model.interfaces;

public class GroupPK {

	final Short groupId;

	public GroupPK(Short groupId) {
		this.groupId = groupId;
	}
}
