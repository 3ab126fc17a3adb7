// Stand-in for the host framework's directory helper: subtree searches whose results carry their entry's context.
package pt.bratevex.utils.ldap.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;

import pt.bratevex.utils.ldap.ILDAPUtils;
import pt.bratevex.utils.ldap.exception.LDAPOperationException;

public abstract class AbstractLDAPUtils implements ILDAPUtils {

	private Log logger;

	public void setLogger(Log logger) {
		this.logger = logger;
	}

	public List<SearchResult> doLDAPSearchMultipleReturns(LdapContext ctx, String searchBase, String search)
			throws NamingException, LDAPOperationException, IOException {
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// each result's getObject() is a context on its entry, which the caller closes
		controls.setReturningObjFlag(true);
		if (logger != null)
			logger.debug("LDAP search " + search + " under " + searchBase);
		List<SearchResult> results = new ArrayList<SearchResult>();
		NamingEnumeration<SearchResult> answer = ctx.search(searchBase, search, controls);
		try {
			while (answer.hasMore())
				results.add(answer.next());
		} finally {
			answer.close();
		}
		return results;
	}
}
