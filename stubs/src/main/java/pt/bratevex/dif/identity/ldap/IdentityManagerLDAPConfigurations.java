// Stand-in for the host framework's identity manager settings (file IdentityManagerLDAPConfigurations.properties).
package pt.bratevex.dif.identity.ldap;

import java.util.Map;

public class IdentityManagerLDAPConfigurations {

	private LDAPUtilsImplementation ldapUtilsImplementation;
	private String groupsBaseDN;
	private String usersBaseDN;
	private String readOnly;
	private Map<String, String> userDetailsMap;
	private String bulkParameterAttribute;
	private String userProfileDnAttribute;

	public LDAPUtilsImplementation getLdapUtilsImplementation() {
		return ldapUtilsImplementation;
	}

	public void setLdapUtilsImplementation(LDAPUtilsImplementation ldapUtilsImplementation) {
		this.ldapUtilsImplementation = ldapUtilsImplementation;
	}

	public String getGroupsBaseDN() {
		return groupsBaseDN;
	}

	public void setGroupsBaseDN(String groupsBaseDN) {
		this.groupsBaseDN = groupsBaseDN;
	}

	public String getUsersBaseDN() {
		return usersBaseDN;
	}

	public void setUsersBaseDN(String usersBaseDN) {
		this.usersBaseDN = usersBaseDN;
	}

	public String getReadOnly() {
		return readOnly;
	}

	public void setReadOnly(String readOnly) {
		this.readOnly = readOnly;
	}

	public Map<String, String> getUserDetailsMap() {
		return userDetailsMap;
	}

	public void setUserDetailsMap(Map<String, String> userDetailsMap) {
		this.userDetailsMap = userDetailsMap;
	}

	public String getBulkParameterAttribute() {
		return bulkParameterAttribute;
	}

	public void setBulkParameterAttribute(String bulkParameterAttribute) {
		this.bulkParameterAttribute = bulkParameterAttribute;
	}

	public String getUserProfileDnAttribute() {
		return userProfileDnAttribute;
	}

	public void setUserProfileDnAttribute(String userProfileDnAttribute) {
		this.userProfileDnAttribute = userProfileDnAttribute;
	}
}
