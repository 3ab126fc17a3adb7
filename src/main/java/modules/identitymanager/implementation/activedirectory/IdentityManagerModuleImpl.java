/*
 * Entry point of the directory-backed identity manager. It hands out one group service and one
 * user service per instance, each created on first request, and reports fixed capabilities
 * (hierarchy yes, passwords no) plus the read-only state. Its two static helpers are used by the
 * group service to build DNs and to run searches scoped to the configured base DN.
 */
package modules.identitymanager.implementation.activedirectory;

import java.io.IOException;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

import model.ejb.session.UserGroupSessionUtil;
import model.interfaces.GroupLocal;
import model.interfaces.GroupLocalHome;
import model.interfaces.GroupPK;
import model.interfaces.GroupUtil;

import modules.exceptions.ModuleException;
import modules.identitymanager.implementation.util.LDAPConfigurations;
import modules.identitymanager.implementation.util.LDAPUtils;
import modules.identitymanager.interfaces.GroupService;
import modules.identitymanager.interfaces.IdentityManagerModule;
import modules.identitymanager.interfaces.UserService;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

public class IdentityManagerModuleImpl implements IdentityManagerModule {
	
	/**
	 * Finds the base group of groupId's tree through the session bean, then keeps everything from
	 * the first comma of that base group's DN onward. For example, the name Team with the base DN
	 * CN=Base,OU=Groups,DC=x gives CN=Team,OU=Groups,DC=x.
	 */
	public static String calculateDN(String name, Short groupId) throws NamingException, FinderException, CreateException {
        Short groupOU = UserGroupSessionUtil.getLocalHome().create().getGroupBaseGroup(groupId);
        GroupLocalHome home = GroupUtil.getLocalHome();
        GroupLocal group = home.findByPrimaryKey(new GroupPK(groupOU));
        return "CN="+Rdn.escapeValue(name)+group.getExternalId().substring(group.getExternalId().indexOf(","));		
	}
	
	public static List<SearchResult> ldapSearch(LdapContext ctx, String search) throws NamingException, LDAPOperationException, IOException {
		return LDAPUtils.ldapSearch(ctx, LDAPConfigurations.getBaseDN(), search);
	}
	
	private GroupServiceImpl groupService = null;
	private UserServiceImpl  userService  = null;
	
	public String getIdentityManagerModuleName() {
		return "AD";
	}

	public GroupService group() {
		if (groupService == null)
			groupService = new GroupServiceImpl();
		return groupService;
	}

	public Boolean hasHierarchyStructure() throws ModuleException {
		return true;
	}

	public Boolean isPasswordAvailable() {
		return false;
	}

	public Boolean isReadOnly() {
		// Uses the same exact "FALSE" test as the group service's write methods, so the two always
		// agree.
		return !("FALSE".equals(LDAPConfigurations.getReadOnly()));
	}

	public UserService user() {
		if (userService == null)
			userService = new UserServiceImpl();
		return userService;
	}

}
