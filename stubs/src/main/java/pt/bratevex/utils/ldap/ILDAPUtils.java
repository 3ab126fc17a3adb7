// Stand-in for the host framework's directory helper contract.
package pt.bratevex.utils.ldap;

import org.apache.commons.logging.Log;

public interface ILDAPUtils {

	public void setLogger(Log logger);
}
