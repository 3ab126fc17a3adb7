// Stand-in for the host application's data model: a group as the identity manager hands it out.
package model.transferobjects;

import model.interfaces.GroupData;

/** Sorts by name, ignoring case first. */
public class IMGroup implements Comparable<IMGroup> {

	private Short groupId;
	private String name;
	private String description;
	private Boolean internal;
	private Short parentGroupId;
	private Short identifier;

	public IMGroup() {
	}

	public IMGroup(GroupData data) {
		groupId = data.getGroupId();
		name = data.getName();
		description = data.getDescription();
		internal = data.getInternal();
		parentGroupId = data.getParentGroupId();
		identifier = data.getIdentifier();
	}

	public int compareTo(IMGroup other) {
		int result = name.compareToIgnoreCase(other.name);
		return result != 0 ? result : name.compareTo(other.name);
	}

	public Short getGroupId() {
		return groupId;
	}

	public void setGroupId(Short groupId) {
		this.groupId = groupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getInternal() {
		return internal;
	}

	public void setInternal(Boolean internal) {
		this.internal = internal;
	}

	public Short getParentGroupId() {
		return parentGroupId;
	}

	public void setParentGroupId(Short parentGroupId) {
		this.parentGroupId = parentGroupId;
	}

	public Short getIdentifier() {
		return identifier;
	}

	public void setIdentifier(Short identifier) {
		this.identifier = identifier;
	}
}
