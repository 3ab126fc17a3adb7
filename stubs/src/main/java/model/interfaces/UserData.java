// Stand-in for the host application's data model: the value object of a user row.
package model.interfaces;

public class UserData {

	private Long userId;
	private String loginName;
	private String userName;
	private String password;
	private Short groupId;
	private Boolean internal;
	private Boolean suspension;
	private String emailAddress;
	private String externalId;

	public UserData() {
	}

	UserData(UserData other) {
		userId = other.userId;
		loginName = other.loginName;
		userName = other.userName;
		password = other.password;
		groupId = other.groupId;
		internal = other.internal;
		suspension = other.suspension;
		emailAddress = other.emailAddress;
		externalId = other.externalId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Short getGroupId() {
		return groupId;
	}

	public void setGroupId(Short groupId) {
		this.groupId = groupId;
	}

	public Boolean getInternal() {
		return internal;
	}

	public void setInternal(Boolean internal) {
		this.internal = internal;
	}

	public Boolean getSuspension() {
		return suspension;
	}

	public void setSuspension(Boolean suspension) {
		this.suspension = suspension;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}
}
