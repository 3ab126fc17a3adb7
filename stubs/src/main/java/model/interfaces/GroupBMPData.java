// Stand-in for the host application's data model: the group value object as the group entity bean names it.
package model.interfaces;

public class GroupBMPData extends GroupData {
}
