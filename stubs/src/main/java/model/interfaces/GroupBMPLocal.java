// Stand-in for the host application's data model: the local view of one group row as the group entity bean names it.
package model.interfaces;

public class GroupBMPLocal extends GroupLocal {

	GroupBMPLocal(Short groupId) {
		super(groupId);
	}
}
