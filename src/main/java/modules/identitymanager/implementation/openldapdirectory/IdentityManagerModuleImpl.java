/*
 * Backs the identity module with an LDAP directory. Static helpers build a group's DN and run
 * searches under configured base DNs for the group service, while each instance lazily creates one
 * group service and one user service and reports fixed capabilities, with read-only status read
 * from configuration.
 */
package modules.identitymanager.implementation.openldapdirectory;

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
	 * Builds the DN for the given name, placed under the same parent as the base group of the given group.
	 */
	public static String calculateDN(String name, Short groupId) throws NamingException, FinderException, CreateException {
		// The session bean maps the given group to its base group, whose stored DN supplies the
		// container for the new entry.
		Short groupOU = UserGroupSessionUtil.getLocalHome().create().getGroupBaseGroup(groupId);
        GroupLocalHome home = GroupUtil.getLocalHome();
        GroupLocal group = home.findByPrimaryKey(new GroupPK(groupOU));
		// Everything from the first comma of the base group's DN is kept. For example,
		// "cn=Base,ou=groups,dc=org" with name "Sales" gives "cn=Sales,ou=groups,dc=org". The name
		// is RDN-escaped so commas or plus signs in it stay part of the cn.
		return "cn="+ Rdn.escapeValue(name) + group.getExternalId().substring(group.getExternalId().indexOf(","));
	}

	public static List<SearchResult> ldapGroupSearch(LdapContext ctx, String search) throws NamingException, LDAPOperationException, IOException {
		// Searches only under the groups base DN, unlike ldapSearch below, which starts at the
		// overall base DN.
		return LDAPUtils.ldapSearch(ctx, LDAPConfigurations.getGroupsBaseDN(), search);
	}

	public static List<SearchResult> ldapSearch(LdapContext ctx, String search) throws NamingException, LDAPOperationException, IOException {
		return LDAPUtils.ldapSearch(ctx, LDAPConfigurations.getBaseDN(), search);
	}

    private GroupServiceImpl groupService = null;

    private UserServiceImpl userService = null;

    public String getIdentityManagerModuleName() {
    
        return "OPENLDAP";
    }

    public GroupService group() {
    
        // Created on the first call and reused by later calls on this instance.
        if(groupService == null) {
            groupService = new GroupServiceImpl();
        }
        
        return groupService;
    }

    public Boolean hasHierarchyStructure() throws ModuleException {
    
        return true;
    }

    public Boolean isPasswordAvailable() {
    
        return false;
    }
 
    public Boolean isReadOnly() {
        
        // Any value other than exactly "FALSE", null included, counts as read-only, which is the
        // same test GroupServiceImpl makes before each write.
        return !"FALSE".equals(LDAPConfigurations.getReadOnly());
    }
    
    public UserService user() {
    
        if(userService == null) {
            userService = new UserServiceImpl();
        }
        
        return userService;
    }
}
