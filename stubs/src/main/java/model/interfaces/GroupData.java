// Stand-in for the host application's data model: the value object of a group row.
package model.interfaces;

public class GroupData {

	private Short groupId;
	private String name;
	private String description;
	private Boolean internal;
	private Short parentGroupId;
	private String externalId;
	private Boolean baseGroup;
	private Short identifier;

	public GroupData() {
	}

	GroupData(GroupData other) {
		groupId = other.groupId;
		name = other.name;
		description = other.description;
		internal = other.internal;
		parentGroupId = other.parentGroupId;
		externalId = other.externalId;
		baseGroup = other.baseGroup;
		identifier = other.identifier;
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

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public Boolean getBaseGroup() {
		return baseGroup;
	}

	public void setBaseGroup(Boolean baseGroup) {
		this.baseGroup = baseGroup;
	}

	public Short getIdentifier() {
		return identifier;
	}

	public void setIdentifier(Short identifier) {
		this.identifier = identifier;
	}
}
