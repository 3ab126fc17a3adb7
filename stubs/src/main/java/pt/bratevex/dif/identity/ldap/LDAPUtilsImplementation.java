// Stand-in for the host framework's choice of directory implementation.
package pt.bratevex.dif.identity.ldap;

public enum LDAPUtilsImplementation {

	AD("AD"), OPEN_LDAP("OPENLDAP"), OID("OID");

	private final String idTag;

	private LDAPUtilsImplementation(String idTag) {
		this.idTag = idTag;
	}

	/** The id under which the registry binds this implementation. */
	public String getIdTag() {
		return idTag;
	}
}
