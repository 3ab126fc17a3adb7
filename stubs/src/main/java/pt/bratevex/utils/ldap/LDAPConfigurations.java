// Stand-in for the host framework's directory connection settings (file LDAPConfigurations.properties).
package pt.bratevex.utils.ldap;

public class LDAPConfigurations {

	private String hostName;
	private String port;
	private String sslPort;
	private String userDN;
	private String password;
	private String baseSearchDN;
	private Boolean allowDistinguishedNameModifications = false;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getSslPort() {
		return sslPort;
	}

	public void setSslPort(String sslPort) {
		this.sslPort = sslPort;
	}

	public String getUserDN() {
		return userDN;
	}

	public void setUserDN(String userDN) {
		this.userDN = userDN;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getBaseSearchDN() {
		return baseSearchDN;
	}

	public void setBaseSearchDN(String baseSearchDN) {
		this.baseSearchDN = baseSearchDN;
	}

	public Boolean getAllowDistinguishedNameModifications() {
		return allowDistinguishedNameModifications;
	}

	public void setAllowDistinguishedNameModifications(Boolean allowDistinguishedNameModifications) {
		this.allowDistinguishedNameModifications = allowDistinguishedNameModifications;
	}
}
