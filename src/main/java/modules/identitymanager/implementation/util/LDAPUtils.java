package modules.identitymanager.implementation.util;

import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import model.interfaces.GroupBMPLocal;
import model.interfaces.UserBMPData;
import model.interfaces.UserBMPLocal;
import model.interfaces.UserBMPLocalHome;
import model.interfaces.UserBMPUtil;
import model.interfaces.UserData;
import model.interfaces.UserDetailBMPData;
import model.interfaces.UserDetailBMPLocalHome;
import model.interfaces.UserDetailBMPUtil;
import model.transferobjects.IMGroup;

import modules.exceptions.ModuleException;
import modules.identitymanager.interfaces.IdentityManagerModule;
import modules.identitymanageruserpersonalizedinfo.interfaces.IdentityManagerUserPersonalizedInfoModule;
import modules.identitymanageruserpersonalizedinfo.transferobjects.UserPersonalizedInfo;

import pt.bratevex.dif.identity.ldap.IdentityManagerLDAPConfigurations;
import pt.bratevex.dif.identity.ldap.LDAPUtilsImplementation;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.config.ConfigurationsPreferencesImpl;
import pt.bratevex.utils.ldap.ILDAPUtils;
import pt.bratevex.utils.ldap.exception.LDAPOperationException;
import pt.bratevex.utils.ldap.impl.AbstractLDAPUtils;

public final class LDAPUtils {

    private static IdentityManagerLDAPConfigurations configurations = null;
    private static IdentityManagerModule identityManagerModule = null;
    private static pt.bratevex.utils.ldap.LDAPConfigurations ldapConfigurations = null;
    private static ILDAPUtils ldapUtils;

    public LDAPUtils() {
    }

    /**
	 * Converts a LDAP result values to {@link IMGroup}
	 *
	 * 
	 * @param group
	 * @param groupAttributes
	 * @param nameAttribute
	 * @param descAttribute
	 * @return {@link IMGroup}
	 * @throws NamingException
	 */
    public static IMGroup convertLDAPtoIM(GroupBMPLocal group, Attributes groupAttributes, String nameAttribute, String descAttribute)
            throws NamingException {
            IMGroup imGroup = new IMGroup();
            imGroup.setGroupId(group.getGroupId());
            imGroup.setName((String) groupAttributes.get(nameAttribute).get());
            if (groupAttributes.get(descAttribute) != null) {
                imGroup.setDescription((String) groupAttributes.get(descAttribute).get());
            } else {
                imGroup.setDescription(null);
            }
            imGroup.setInternal(group.getInternal());
            imGroup.setParentGroupId(group.getParentGroupId());
            imGroup.setIdentifier(group.getIdentifier());

            return imGroup;
        }

    private static UserData createNewUser(String userExternalId, SearchResult userSearchResult)
            throws ModuleException, NamingException, FinderException, CreateException {

            UserPersonalizedInfo finalUserPersonalizeInfo = new UserPersonalizedInfo();

            // Get the personalized information modules, to get the user groups and suspension status
            List<IdentityManagerUserPersonalizedInfoModule> userInfoModules = DIFIoCRegistry.getRegistry()
                    .getImplementations(IdentityManagerUserPersonalizedInfoModule.class);

            // Iterate over the user information providers
            for (IdentityManagerUserPersonalizedInfoModule userInfoImpl : userInfoModules) {
                // Get the user information from the provider
                UserPersonalizedInfo currentUserInfo = userInfoImpl.processUserInfo(userSearchResult.getAttributes());

                // If the object has the group specified
                if (currentUserInfo.getGroupId() != null) {
                    // It should only change the group once
                    if (finalUserPersonalizeInfo.getGroupId() != null && !currentUserInfo.getGroupId().equals(finalUserPersonalizeInfo.getGroupId())) {
                        throw new ModuleException(
                            "Error while creating new user registry. More than one IMUserInfoImpl changes the Group attribute! Please verify your implementation's.");
                    }
                    finalUserPersonalizeInfo.setGroupId(currentUserInfo.getGroupId());
                }

                // If the object has the suspension status specified
                if (currentUserInfo.getSuspension() != null) {
                    // It should only set the suspension once
                    if (finalUserPersonalizeInfo.getSuspension() != null && !currentUserInfo.getSuspension().equals(finalUserPersonalizeInfo.getSuspension())) {
                        throw new ModuleException(
                            "Error while creating new user registry. More than one IMUserInfoImpl changes the Suspension attribute! Please verify your implementation's.");
                    }
                    finalUserPersonalizeInfo.setSuspension(currentUserInfo.getSuspension());
                }

                // Add the details to create the user
                finalUserPersonalizeInfo.addDetails(currentUserInfo.getDetails());
            }

            // Create the user data object to be stored in the database
            UserBMPData data = new UserBMPData();
            if (finalUserPersonalizeInfo.getGroupId() != null) {
                data.setGroupId(finalUserPersonalizeInfo.getGroupId());
            }
            data.setSuspension(finalUserPersonalizeInfo.getSuspension() != null ? finalUserPersonalizeInfo.getSuspension().booleanValue() : false);

            data.setLoginName(null);
            data.setUserName(" ");
            data.setPassword(" ");
            data.setInternal(false);
            data.setEmailAddress(" ");
            data.setExternalId(userExternalId);

            // Create user
            UserData userData = UserBMPUtil.getLocalHome().create(data).getData();

            // Create the user details
            Iterator<String> iterator = finalUserPersonalizeInfo.getDetails().keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = finalUserPersonalizeInfo.getDetails().get(key);
                UserDetailBMPData detail = new UserDetailBMPData(userData.getUserId(), key, value);

                UserDetailBMPLocalHome home = UserDetailBMPUtil.getLocalHome();
                home.create(detail);
            }

            IdentityManagerModule module = getIdentityManagerImplementation();
            boolean userHaveGroup = false;

            for (Short groupId : module.user().getGroups(userData.getUserId())) {
                userHaveGroup = groupId.equals(userData.getGroupId());
                if (userHaveGroup) {
                    break;
                }
            }

            if (!userHaveGroup) {
                module.user().addGroup(userData.getGroupId(), userData.getUserId());
            }

            return userData;
        }

    /**
     * Searches an user on the database and, if not found creates the user
     *
     * 
     * @param userSearchResult
     *            the result of LDAP search
     * @return the userData if found or created
     * @throws NamingException
     * @throws FinderException
     * @throws CreateException
     * @throws ModuleException 
     */
    public static final UserData findByExternalId(SearchResult userSearchResult) throws NamingException, FinderException, CreateException, ModuleException {

            UserBMPLocalHome home = UserBMPUtil.getLocalHome();
            String userExternalId = userSearchResult.getNameInNamespace();
            Collection<UserBMPLocal> users = home.findByExternalIdCaseInsensive(userExternalId);

            UserData userData = null;
            //when the user already exists
            if (users != null && users.size() > 0) {
                Iterator<UserBMPLocal> userIterator = users.iterator();
                if (userIterator.hasNext()) {
                    UserBMPLocal user = userIterator.next();
                    userData = user.getData();
                }
            } else {
                // No user was found in the database... create user and details
                userData = createNewUser(userExternalId, userSearchResult);
            }

            return userData;
        }

    /**
	 * Creates an alternative loginName for a user IM
	 *
	 * @param loginName
	 *            the original login name
	 * @return the alternative login name
	 */
    public static String generateAlternativeName(String loginName) {
            return loginName + "i";
        }

    /**
	 * Get current ldap configurations
	 *
	 * @return IdentityManagerLDAPConfigurations
	 */
    protected static IdentityManagerLDAPConfigurations getConfigurations() {
            if (configurations == null) {
                configurations = (IdentityManagerLDAPConfigurations) new ConfigurationsPreferencesImpl()
                .readConfiguration(IdentityManagerLDAPConfigurations.class);
            }
            return configurations;
        }

    public static pt.bratevex.utils.ldap.LDAPConfigurations getDIF2LDAPConfigurations() {
            if (ldapConfigurations == null) {
                ldapConfigurations = (pt.bratevex.utils.ldap.LDAPConfigurations) new ConfigurationsPreferencesImpl()
                .readConfiguration(pt.bratevex.utils.ldap.LDAPConfigurations.class);
            }
            return ldapConfigurations;
        }

    /**
     * Creates an {@link LdapContext}
     *
     * 
     * @return {@link LdapContext}
     * @throws NamingException
     */
    public static final LdapContext getDirContext() throws NamingException {
            return login(LDAPConfigurations.getDNAccess(), LDAPConfigurations.getPasswordAcces(), false);
        }

    /**
     * @return the identityManagerImplementation
     */
    public static IdentityManagerModule getIdentityManagerImplementation() {
            if (identityManagerModule == null) {
                if (LDAPUtilsImplementation.AD.equals(getConfigurations().getLdapUtilsImplementation())) {
                    identityManagerModule = (IdentityManagerModule) DIFIoCRegistry
                    .getRegistry().getImplementation(IdentityManagerModule.class, LDAPUtilsImplementation.AD.getIdTag());
                } else if (LDAPUtilsImplementation.OPEN_LDAP.equals(configurations.getLdapUtilsImplementation())) {
                    identityManagerModule = (IdentityManagerModule) DIFIoCRegistry
                    .getRegistry().getImplementation(IdentityManagerModule.class, LDAPUtilsImplementation.OPEN_LDAP.getIdTag());
                } else if (LDAPUtilsImplementation.OID.equals(configurations.getLdapUtilsImplementation())) {
                    identityManagerModule = (IdentityManagerModule) DIFIoCRegistry
                    .getRegistry().getImplementation(IdentityManagerModule.class, LDAPUtilsImplementation.OID.getIdTag());
                } else {
                    throw new RuntimeException("Illegal value for LDAP Utils implementation: !! Use one of the following: " + LDAPUtilsImplementation.AD.getIdTag()
                            + ", " + LDAPUtilsImplementation.OPEN_LDAP.getIdTag() + ", " + LDAPUtilsImplementation.OID.getIdTag() + ".");
                }
            }
            return identityManagerModule;
        }

    /**
     * @return the ldapUtils
     */
    public static ILDAPUtils getLDAPUtils() {
            if (ldapUtils == null) {
                if (LDAPUtilsImplementation.AD.equals(getConfigurations().getLdapUtilsImplementation())) {
                    ldapUtils = (ILDAPUtils) DIFIoCRegistry
                    .getRegistry().getImplementation(ILDAPUtils.class, LDAPUtilsImplementation.AD.getIdTag());
                } else if (LDAPUtilsImplementation.OPEN_LDAP.equals(getConfigurations().getLdapUtilsImplementation())) {
                    ldapUtils = (ILDAPUtils) DIFIoCRegistry
                    .getRegistry().getImplementation(ILDAPUtils.class, LDAPUtilsImplementation.OPEN_LDAP.getIdTag());
                } else if (LDAPUtilsImplementation.OID.equals(getConfigurations().getLdapUtilsImplementation())) {
                    throw new RuntimeException("Oracle OID LDAP Utils implementation is not supported on this version! ");
                }
            }

            ldapUtils.setLogger(DIFLogger.getLogger());
            return ldapUtils;
        }

    /**
     * Creates an {@link LdapContext} usin the SSL access to LDAP
     *
     * 
     * @return {@link LdapContext}
     * @throws NamingException
     */
    public static final LdapContext getSecureDirContext() throws NamingException {
            return login(LDAPConfigurations.getDNAccess(), LDAPConfigurations.getPasswordAcces(), true);
        }

    /**
	 * Executes a LDAP search that may return multiple results.
	 * 
	 * @return a list of {@link SearchResult}
	 *
	 * @param searchBase
	 *            start point for search
	 * @param search
	 *            search
	 * @param ctx
	 *            {@link LdapContext}
	 * @throws NamingException
	 */
    public static final List<SearchResult> ldapSearch(LdapContext ctx, String searchBase, String search) throws NamingException, LDAPOperationException, IOException {
            return ((AbstractLDAPUtils)getLDAPUtils()).doLDAPSearchMultipleReturns(ctx, searchBase,search);
        }

    /**
     * Creates an {@link LdapContext} using unsecure access
     *
     * 
     * @param loginName
     *            - user login, usually uid=XYZ
     * @param passWord
     *            - password
     * @return {@link LdapContext}
     * @throws NamingException
     */
    public static final LdapContext login(String loginName, String passWord) throws NamingException {

            return login(loginName, passWord, false);
        }

    /**
     * Creates an {@link LdapContext} using plain or SSL access
     *
     * 
     * @param loginName
     *            - user login, usually uid=XYZ
     * @param passWord
     *            - password
     * @param secure
     *            using SSL ?
     * @return {@link LdapContext}
     * @throws NamingException
     */
    private static LdapContext login(String loginName, String passWord, Boolean secure) throws NamingException {
            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put("com.sun.jndi.ldap.connect.pool", "true");
            env.put("com.sun.jndi.ldap.connect.pool.maxsize", "100");
            env.put("com.sun.jndi.ldap.read.timeout", "0");

            env.put("com.sun.jndi.ldap.connect.timeout", "60000");

            env.put("java.naming.ldap.version", "3");
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, loginName);
            env.put(Context.SECURITY_CREDENTIALS, passWord);
            env.put("java.naming.referral", "ignore");

            if (secure) {
                env.put(Context.PROVIDER_URL, "ldaps://" + LDAPConfigurations.getHostName() + ":" + LDAPConfigurations.getSSLPort());
                env.put(Context.SECURITY_PROTOCOL, "ssl");

                // for a SSL secure connection
                env.put("java.naming.ldap.factory.socket", "javax.net.ssl.SSLSocketFactory");

                String keystore = System.getProperty("java.home") + "/lib/security/cacerts";
                System.setProperty("javax.net.ssl.trustStore", keystore);
            } else {
                env.put(Context.PROVIDER_URL, "ldap://" + LDAPConfigurations.getHostName() + ":" + LDAPConfigurations.getPort());
                env.put(Context.SECURITY_PROTOCOL, "plain");
            }

            // create the intial context
            return new InitialLdapContext(env, null);
        }
}
