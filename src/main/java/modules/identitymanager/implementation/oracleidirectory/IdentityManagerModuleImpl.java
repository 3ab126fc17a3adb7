/*
 * Entry point for the directory-backed identity module. It hands out one lazily created group
 * service and one user service per instance and reports fixed capabilities. Its static helpers run
 * searches under the configured groups or users base DN, and the group service uses
 * ldapGroupSearch for its list queries.
 */
package modules.identitymanager.implementation.oracleidirectory;

import java.io.IOException;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import modules.exceptions.ModuleException;
import modules.identitymanager.implementation.util.LDAPConfigurations;
import modules.identitymanager.implementation.util.LDAPUtils;
import modules.identitymanager.interfaces.GroupService;
import modules.identitymanager.interfaces.IdentityManagerModule;
import modules.identitymanager.interfaces.UserService;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

/**
 * This module allows a user and group synchronization with ORACLE INTERNET DIRECTORY.
 */
public class IdentityManagerModuleImpl implements IdentityManagerModule {

    public static String calculateDN(String name) throws NamingException, FinderException, CreateException {
        // For example, the name jdoe gives cn=jdoe followed by a comma and the users base DN; the
        // name is inserted as given.
        return "cn=" + name + "," + LDAPConfigurations.getUsersBaseDN();
    }

    public static List<SearchResult> ldapGroupSearch(LdapContext ctx, String search) throws NamingException,
            LDAPOperationException, IOException {
        return LDAPUtils.ldapSearch(ctx, LDAPConfigurations.getGroupsBaseDN(), search);
    }

    public static List<SearchResult> ldapUserSearch(LdapContext ctx, String search) throws NamingException,
            LDAPOperationException, IOException {
        return LDAPUtils.ldapSearch(ctx, LDAPConfigurations.getUsersBaseDN(), search);
    }

    /**
     * Created on the first call to group() and then reused for the life of this module object.
     */
    private GroupServiceImpl     groupService     = null;

    private UserServiceImpl      userService      = null;

    public String getIdentityManagerModuleName() {
        return "OID";
    }

    public GroupService group() {
        if (groupService == null) {
            groupService = new GroupServiceImpl();
        }
        return groupService;
    }

    public Boolean hasHierarchyStructure() throws ModuleException {
        return false;
    }

    public Boolean isPasswordAvailable() {
        return false;
    }

    /**
     * Uses the same rule as the services' write checks: anything other than the exact string FALSE
     * means read-only.
     */
    public Boolean isReadOnly() {
        return !"FALSE".equals(LDAPConfigurations.getReadOnly());
    }

    public UserService user() {
        if (userService == null) {
            userService = new UserServiceImpl();
        }
        return userService;
    }

}
