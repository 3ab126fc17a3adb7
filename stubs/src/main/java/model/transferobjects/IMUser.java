// Stand-in for the host application's data model: a user as the identity manager hands it out.
package model.transferobjects;

import model.interfaces.UserData;

public class IMUser {

	private Long userId;
	private String loginName;
	private String userName;
	private String password;
	private Short groupId;
	private Boolean internal;
	private Boolean suspension;
	private String emailAddress;

	public IMUser() {
	}

	public IMUser(UserData data) {
		userId = data.getUserId();
		loginName = data.getLoginName();
		userName = data.getUserName();
		password = data.getPassword();
		groupId = data.getGroupId();
		internal = data.getInternal();
		suspension = data.getSuspension();
		emailAddress = data.getEmailAddress();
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
}
