/*
 * Keeps users in an LDAP directory in step with local user entity rows, and reads them back as
 * IMUser transfer objects. Lookups build search filters from the inetOrgPerson class plus escaped
 * uid, sn or mail clauses and run them through IdentityManagerModuleImpl.ldapSearch. Each hit is
 * then matched to its database row by DN with LDAPUtils.findByExternalId and converted by
 * convertLDAPtoIM. Writes first check the read-only setting, then change the database and the
 * directory in a fixed order; create and remove try to undo the first step when the second fails.
 * Each directory call opens its own context from LDAPUtils and closes it in a finally block.
 */
package modules.identitymanager.implementation.openldapdirectory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import model.interfaces.GroupBMPLocal;
import model.interfaces.GroupLocal;
import model.interfaces.GroupPK;
import model.interfaces.GroupUtil;
import model.interfaces.UserBMPData;
import model.interfaces.UserBMPLocal;
import model.interfaces.UserBMPUtil;
import model.interfaces.UserData;
import model.interfaces.UserDetailBMPLocal;
import model.interfaces.UserDetailBMPLocalHome;
import model.interfaces.UserDetailBMPUtil;
import model.interfaces.UserLocal;
import model.interfaces.UserPK;
import model.interfaces.UserUtil;
import model.transferobjects.IMUser;

import modules.exceptions.ModuleException;
import modules.identitymanager.implementation.masterimpl.GroupServiceMasterImpl;
import modules.identitymanager.implementation.masterimpl.UserServiceLdapImpl;
import modules.identitymanager.implementation.util.LDAPConfigurations;
import modules.identitymanager.implementation.util.LDAPUtils;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

import util.sql.OrderByClause;

/**
 * Users are stored twice: as inetOrgPerson entries in the directory and as local rows whose
 * external id holds the entry's DN. Group membership is kept in the groupOfNames entries' member
 * values. Every write method refuses to run unless the read-only setting is exactly "FALSE".
 */
public class UserServiceImpl extends UserServiceLdapImpl {

    /**
     * Object class that marks user entries. It is the first objectClass value written when an
     * entry is created, and it forms the filter clause in IDENTIFIER_FINAL.
     */
    private static final String IDENTIFIER_CLASS_USER = "inetOrgPerson";

    /**
     * Filter clause without outer parentheses. Callers wrap it, as in
     * "(objectClass=inetOrgPerson)", and getLDAPUserIdentifier hands it to the superclass.
     */
    private static final String IDENTIFIER_FINAL = "objectClass=" + UserServiceImpl.IDENTIFIER_CLASS_USER;

    /**
     * Attribute holding the login. getByLogin matches it exactly and getByGroupIdAndUserAndLogin
     * matches substrings of it.
     */
    private static final String LOGIN_ATTRIBUTE = "uid";

    private static final String MAIL_ATTRIBUTE = "mail";

    /**
     * The user's display name is kept in sn; cn holds the login instead.
     */
    private static final String NAME_ATTRIBUTE = "sn";

    /**
     * Written when an entry is created and when the password changes; no method in this class
     * reads it back.
     */
    private static final String PASSWORD_ATTRIBUTE = "userPassword";

    // Escapes the characters with a special meaning in LDAP search filters
    private static String escapeFilterValue(String value) {

        if (value == null) {
            return null;
        }
        // Each special character becomes a backslash and its two-digit hex code, so "a*(b" becomes
        // "a\2a\28b". All other characters are copied unchanged, so the value can only match
        // literally.
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                // The backslash is escaped as well, so a backslash already in the input cannot
                // start an escape of its own.
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    public UserServiceImpl() {

        super();
    }

    /**
     * Adds the user's DN to the member values of the group's directory entry. Both ids are first
     * resolved to database rows, whose external ids give the user DN and the group DN. A missing
     * row raises FinderException, which is wrapped in ModuleException. create,
     * createBasedInInternalUser, update and getGroups all call this method.
     */
    public void addGroup(Short groupId, Long userId) throws ModuleException {

        // Verify if the Ldap properties are in read-only mode
        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new ModuleException("Operation not allowed. Ldap properties in read only mode.");
        }

        try {
            // The user DN is whatever external id the row holds at this moment. Callers that
            // change the row before calling this method rely on that.
            UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(new UserPK(userId));
            GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));

            // Adding with a value appends this DN to the group's member values instead of
            // replacing them.
            ModificationItem[] mods = new ModificationItem[1];
            mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(GroupServiceImpl.CHILD_ATTRIBUTE, user.getExternalId()));

            LdapContext ctx = LDAPUtils.getDirContext();
            try {
                ctx.modifyAttributes(group.getExternalId(), mods);
            } finally {
                ctx.close();
            }
        } catch (NamingException e) {
            throw new ModuleException(e);
        } catch (FinderException e) {
            throw new ModuleException(e);
        }
    }

    /**
     * Binds with the user's DN and password; returns the user's entry when the bind succeeds.
     */
    private SearchResult authenticateOnExternalSystem(String loginName, String password) throws ModuleException {

        SearchResult result = null;

        // Returns null for a null or empty password and never sends it to the bind. An empty
        // password is commonly treated by LDAP servers as an unauthenticated bind, and such a bind
        // succeeds.
        if (password == null || password.length() == 0) {
            return result;
        }

        try {
            // getByLogin returns null when no entry has this uid and throws when several do. An
            // unknown login therefore yields null rather than an error.
            SearchResult searchResult = getByLogin(loginName);
            if (searchResult != null) {
                // A failed bind throws NamingException, so the result is only set once the bind
                // has returned.
                LdapContext ctx = LDAPUtils.login(searchResult.getNameInNamespace(), password);
                result = searchResult;
                // Only the bind's own context is closed here. The search result's object is closed
                // by the callers once they have read its attributes.
                ctx.close();
            }

            return result;
        } catch (NamingException e) {
            throw new ModuleException(e);
        }
    }

    /**
     * Returns true only when the bind succeeds for this login and password. A blank password, an
     * unknown or duplicate login, a wrong password and any directory error all give false.
     */
    public Boolean canAuthenticateOnExternalSystem(String loginName, String password) throws ModuleException {

        Boolean result = false;
        try {
            // Any failure, including a wrong password, counts as "cannot authenticate" rather
            // than an error.
            SearchResult searchResult = authenticateOnExternalSystem(loginName, password);
            result = (searchResult != null);
            if (searchResult != null) {
                ((Context)searchResult.getObject()).close();
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Builds the transfer object from the database ids and the entry's uid, sn and optional mail.
     * The entry must carry uid and sn. A missing mail value becomes a null email address. The
     * group id is passed through the superclass's verifyGroupIdFromUserDnProfile, together with
     * the entry's attributes, before it is set.
     */
    @Override
    protected IMUser convertLDAPtoIM(Long userId, Short groupId, Attributes userAttributes)
            throws NamingException, FinderException, ModuleException {

        IMUser user = new IMUser();
        user.setUserId(userId);
        user.setGroupId(this.verifyGroupIdFromUserDnProfile(groupId, userAttributes));
        user.setLoginName((String)userAttributes.get(LOGIN_ATTRIBUTE).get());
        user.setUserName((String)userAttributes.get(NAME_ATTRIBUTE).get());
        // The internal and suspension flags are left null because the directory entry carries
        // neither.
        user.setInternal(null);
        user.setSuspension(null);
        if (userAttributes.get(MAIL_ATTRIBUTE) != null) {
            user.setEmailAddress((String)userAttributes.get(MAIL_ATTRIBUTE).get());
        } else {
            user.setEmailAddress(null);
        }

        return user;
    }

    /**
     * Runs the full search with no paging, so the count covers every matching entry that has a
     * database row.
     */
    public int count(Short groupId, String username, String loginname) throws ModuleException {

        return getByGroupIdAndUserAndLogin(groupId, username, loginname, null).size();
    }

    /**
     * Creates the database row, then the directory entry, then the group membership. When a later
     * step fails, the new entry is destroyed and the row is removed again. The method then throws
     * a ModuleException that carries the original cause. On success it returns the caller's object
     * with its new user id filled in.
     */
    public IMUser create(IMUser userData, String password) throws ModuleException {

        // Verify if the Ldap properties are in read-only mode
        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new ModuleException("Operation not allowed. Ldap properties in read only mode.");
        }

        try {
            // The entry goes in the same container as the base group of the user's group. See
            // calculateDN.
            String userDN = IdentityManagerModuleImpl.calculateDN(userData.getLoginName(), userData.getGroupId());

            UserBMPData data = new UserBMPData();
            data.setGroupId(userData.getGroupId());
            data.setLoginName(userData.getLoginName());
            data.setUserName(" ");
            data.setPassword(" ");
            // Null flags default to false and a null email defaults to a single space, the same
            // placeholder used for the name and password.
            data.setInternal((userData.getInternal() == null) ? false : userData.getInternal());
            data.setSuspension((userData.getSuspension() == null) ? false : userData.getSuspension());
            data.setEmailAddress((userData.getEmailAddress() == null) ? " " : userData.getEmailAddress());
            data.setExternalId(userDN);

            // The database row is created first so its generated id is known; name and password
            // hold a single-space placeholder because the real values are written to LDAP.
            UserBMPLocal newUser = UserBMPUtil.getLocalHome().create(data);
            // The generated id is copied back to the caller's object, which is also the return
            // value. addGroup below uses it to look the row up.
            userData.setUserId(newUser.getUserId());

            // Create the LDAP user
            try {
                // The true flag makes attribute ids case-insensitive, so "UID" and "uid" name the
                // same attribute in this set.
                Attributes attrs = new BasicAttributes(true);
                Attribute oc = new BasicAttribute("objectClass");
                oc.add(UserServiceImpl.IDENTIFIER_CLASS_USER);
                oc.add("organizationalPerson");
                oc.add("person");
                oc.add("top");
                attrs.put(oc);
                attrs.put(LOGIN_ATTRIBUTE, userData.getLoginName());
                // cn holds the login, as the DN's first part does.
                attrs.put("cn", userData.getLoginName());
                attrs.put(NAME_ATTRIBUTE, userData.getUserName());
                attrs.put(MAIL_ATTRIBUTE, (userData.getEmailAddress() == null) ? " " : userData.getEmailAddress());
                // The password goes only to the directory entry; the row keeps the single-space
                // placeholder.
                attrs.put(PASSWORD_ATTRIBUTE, password);
                // When a profile DN attribute is configured, it receives the DN of the user's
                // group entry. A null or empty setting, or a null group id, leaves it out.
                String userDnProfile = LDAPConfigurations.getUserProfileDnAttribute();
                if (userDnProfile != null && !"".equals(userDnProfile) && userData.getGroupId() != null) {
                    GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(userData.getGroupId()));
                    attrs.put(userDnProfile, group.getExternalId());
                }

                // The entry must exist before addGroup, which puts the user's DN into the group's
                // member values.
                LdapContext ctx = LDAPUtils.getDirContext();
                try {
                    // The subcontext returned for the new entry is closed at once, because only
                    // the entry's creation matters here.
                    ctx.createSubcontext(userDN, attrs).close();
                } finally {
                    ctx.close();
                }

                try {
                    this.addGroup(userData.getGroupId(), userData.getUserId());
                } catch (ModuleException e) {
                    // The new entry is removed too, so that it does not stand in the way of a retry.
                    ctx = LDAPUtils.getDirContext();
                    try {
                        ctx.destroySubcontext(userDN);
                    } finally {
                        ctx.close();
                    }
                    // The rethrown ModuleException is caught by the outer handler below, which
                    // then removes the database row as well.
                    throw e;
                }

                return userData;
            } catch (Exception e) {
                try {
                    // Whether or not the removal succeeds, the exception thrown carries the
                    // original cause e and not any removal error.
                    newUser.remove();
                    throw new ModuleException(e);
                } catch (EJBException e1) {
                    throw new ModuleException(e);
                } catch (RemoveException e1) {
                    throw new ModuleException(e);
                }
            }
        } catch (NamingException e) {
            throw new ModuleException(e);
        } catch (FinderException e) {
            throw new ModuleException(e);
        } catch (CreateException e) {
            throw new ModuleException(e);
        }
    }

    /**
     * Links an entry that already exists in the directory to a new database row in the given
     * group, and writes nothing to the directory. The login must match exactly one entry. If none
     * matches, the "Does not exist" error is thrown; if several match, getByLogin throws its
     * duplicate error.
     */
    public IMUser createBasedInExternalUser(String login, Short groupId) throws ModuleException {

        // Verify if the Ldap properties are in read-only mode
        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new ModuleException("Operation not allowed. Ldap properties in read only mode.");
        }

        IMUser imUser = null;
        try {
            SearchResult result = this.getByLogin(login);
            if (result == null) {
                throw new ModuleException("Does not exist an user with this login");
            }
            // The entry's full DN becomes the external id that later lookups use to find this row.
            String userDN = result.getNameInNamespace();

            // Name, password and email get the single-space placeholder, as in create. The
            // returned object takes its real values from the entry's attributes.
            UserBMPData data = new UserBMPData();
            data.setGroupId(groupId);
            data.setLoginName(login);
            data.setUserName(" ");
            data.setPassword(" ");
            data.setInternal(false);
            data.setSuspension(false);
            data.setEmailAddress(" ");
            data.setExternalId(userDN);

            UserBMPLocal newUser = UserBMPUtil.getLocalHome().create(data);
            // The group id comes from the new row. No member value is added to the group entry
            // here.
            imUser = convertLDAPtoIM(newUser.getUserId(), newUser.getGroupId(), result.getAttributes());
            ((Context)result.getObject()).close();
            return imUser;
        } catch (NamingException e) {
            throw new ModuleException(e);
        } catch (FinderException e) {
            throw new ModuleException(e);
        } catch (CreateException e) {
            throw new ModuleException(e);
        }
    }

    /**
     * Copies an existing database user into a new directory entry, together with the password held
     * in the row. It then blanks the name and password in the row, points the row at the entry and
     * joins the user to its group entry.
     */
    public void createBasedInInternalUser(Long userId) throws ModuleException {

        // Verify if the Ldap properties are in read-only mode
        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new ModuleException("Operation not allowed. Ldap properties in read only mode.");
        }

        try {
            UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(new UserPK(userId));
            UserData userData = user.getData();
            // The DN is computed from the login and group id the same way as in create.
            String userDN = IdentityManagerModuleImpl.calculateDN(userData.getLoginName(), userData.getGroupId());

            Attributes attrs = new BasicAttributes(true);
            Attribute oc = new BasicAttribute("objectClass");
            oc.add(UserServiceImpl.IDENTIFIER_CLASS_USER);
            oc.add("organizationalPerson");
            oc.add("person");
            oc.add("top");
            attrs.put(oc);
            attrs.put(LOGIN_ATTRIBUTE, userData.getLoginName());
            attrs.put("cn", userData.getLoginName());
            attrs.put(NAME_ATTRIBUTE, userData.getUserName());
            attrs.put(MAIL_ATTRIBUTE, (userData.getEmailAddress() == null) ? " " : userData.getEmailAddress());
            // Unlike in create, the password comes from the database row, so the entry receives it
            // in whatever form the row stores it.
            attrs.put(PASSWORD_ATTRIBUTE, userData.getPassword());
            String userDnProfile = LDAPConfigurations.getUserProfileDnAttribute();
            if (userDnProfile != null && !"".equals(userDnProfile) && userData.getGroupId() != null) {
                GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(userData.getGroupId()));
                attrs.put(userDnProfile, group.getExternalId());
            }

            LdapContext ctx = LDAPUtils.getDirContext();
            try {
                ctx.createSubcontext(userDN, attrs).close();
            } finally {
                ctx.close();
            }

            // The name and password are cleared in the database only after the LDAP entry holding
            // them exists, so a failure above leaves the database row unchanged. The external id
            // is stored before addGroup, which reads it back from the row.
            userData.setUserName(" ");
            userData.setPassword(" ");
            userData.setExternalId(userDN);
            user.setData(userData);
            // If this call fails, the new entry and the updated row stay as they are; this method
            // does not undo them.
            this.addGroup(userData.getGroupId(), userData.getUserId());
        } catch (NamingException e) {
            throw new ModuleException(e);
        } catch (FinderException e) {
            throw new ModuleException(e);
        } catch (CreateException e) {
            throw new ModuleException(e);
        }
    }

    /**
     * Finds users by an optional group, a partial name and a partial login, and returns only
     * entries that have a database row. A null or zero group id means all groups. A null or empty
     * username or loginname adds no clause. When orderBy is given, only one page of users is
     * returned.
     */
    public ArrayList<IMUser> getByGroupIdAndUserAndLogin(Short groupId, String username, String loginname,
            OrderByClause orderBy) throws ModuleException {

        ArrayList<IMUser> users = new ArrayList<IMUser>();
        try {
            StringBuffer search = new StringBuffer();
            ArrayList<String> usersGroupMembers = new ArrayList<String>();
            if (groupId != null && groupId.intValue() != 0) {
                GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));

                LdapContext ctx = LDAPUtils.getDirContext();
                NamingEnumeration<?> groupAttributes;
                try {
                    groupAttributes = ctx.getAttributes(group.getExternalId()).get(GroupServiceImpl.CHILD_ATTRIBUTE).getAll();
                } finally {
                    ctx.close();
                }
                // Each member value is a DN. Empty strings are dropped, and each remaining DN is
                // used below only for its first RDN.
                while (groupAttributes.hasMore()) {
                    String member = (String)groupAttributes.next();
                    // The empty placeholder that every groupOfNames entry is created with is no
                    // member.
                    if (member.length() > 0) {
                        usersGroupMembers.add(member);
                    }
                }
                // A group with no members has no users; without this the search below would run
                // with no member clause and return every user.
                if (usersGroupMembers.size() == 0) {
                    return users;
                }
            }
            // With members a and b and username "Jo", the full filter becomes
            // "(&(|(uid=a)(cn=b))(sn=*Jo*)(objectClass=inetOrgPerson))".
            if (usersGroupMembers.size() > 0) {
                for (int i = 0; i < usersGroupMembers.size(); i++) {
                    if (i == 0) {
                        search.append("(|");
                    }
                    String userDN = usersGroupMembers.get(i);
                    // Each member DN is reduced to its first RDN, so "uid=jdoe,ou=users" becomes
                    // the clause "(uid=jdoe)".
                    search.append("(" + userDN.substring(0, userDN.indexOf(",")) + ")");
                }
                search.append(")");
            }
            if (username != null && !username.equals("")) {
                // Name and login are matched as substrings, so "Jo" matches any sn that contains
                // Jo. Escaping makes any *, parenthesis or backslash in the input match literally.
                search.append("(" + NAME_ATTRIBUTE + "=*" + escapeFilterValue(username) + "*)");
            }
            if (loginname != null && !loginname.equals("")) {
                search.append("(" + LOGIN_ATTRIBUTE + "=*" + escapeFilterValue(loginname) + "*)");
            }
            // Without any clause the filter is the bare "(objectClass=inetOrgPerson)".
            if (search.length() > 0) {
                search.insert(0, "(&");
                // The closing "))" ends both the class clause and the "(&" inserted at the front.
                search.append("(" + UserServiceImpl.IDENTIFIER_FINAL + "))");
            } else {
                search.append("(" + UserServiceImpl.IDENTIFIER_FINAL + ")");
            }

            LdapContext ctx = LDAPUtils.getDirContext();
            List<SearchResult> ldapUsers;
            try {
                ldapUsers = IdentityManagerModuleImpl.ldapSearch(ctx, search.toString());
            } finally {
                ctx.close();
            }

            // Paging counts only results that have a database row. pageCount starts at 1 and moves
            // up each time resultCount reaches rowsPerPage. Users are kept only while pageCount
            // equals the requested page number. With 10 rows per page and page 2, the first 10
            // matched users are skipped and the next 10 are added. The loop stops when the 20th
            // match moves the count on to page 3.
            if (orderBy != null) {
                int pageCount = 1;
                int resultCount = 0;
                for (SearchResult result : ldapUsers) {
                    UserData user = LDAPUtils.findByExternalId(result);

                    if (user != null) {
                        resultCount++;
                        if (pageCount == orderBy.getPagerQuery().getNumList()) {
                            users.add(convertLDAPtoIM(user.getUserId(), user.getGroupId(), result.getAttributes()));
                        }
                    }

                    // Results without a row do not raise resultCount, so they never complete a
                    // page.
                    if (resultCount == orderBy.getRowsPerPage()) {
                        pageCount++;
                        resultCount = 0;
                        if (pageCount > orderBy.getPagerQuery().getNumList()) {
                            break;
                        }
                    }
                    ((Context)result.getObject()).close();
                }
            } else {
                for (SearchResult result : ldapUsers) {
                    // Entries that have no database row matching their DN are left out of the
                    // result.
                    UserData user = LDAPUtils.findByExternalId(result);

                    if (user != null) {
                        users.add(convertLDAPtoIM(user.getUserId(), user.getGroupId(), result.getAttributes()));
                    }
                    ((Context)result.getObject()).close();
                }
            }
        } catch (NamingException e) {
            throw new ModuleException(e);
        } catch (FinderException e) {
            throw new ModuleException(e);
        } catch (CreateException e) {
            throw new ModuleException(e);
        } catch (LDAPOperationException e) {
            throw new ModuleException(e);
        } catch (IOException e) {
            throw new ModuleException(e);
        }

        return users;
    }

    /**
     * Reads the user's current attributes directly from the entry named by the row's external id.
     * A row with a null or empty external id is rejected with a ModuleException.
     */
    public IMUser getById(Long userId) throws ModuleException {

        IMUser result = null;
        try {
            UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(new UserPK(userId));
            if (user.getExternalId() == null || user.getExternalId().equals("")) {
                throw new ModuleException("The user " + userId + " doesn't belogns to a external system!");
            }
            LdapContext ctx = LDAPUtils.getDirContext();
            try {
                result = convertLDAPtoIM(user.getUserId(), user.getGroupId(), ctx.getAttributes(user.getExternalId()));
            } finally {
                ctx.close();
            }

            return result;
        } catch (FinderException e) {
            throw new ModuleException(e);
        } catch (NamingException e) {
            throw new ModuleException(e);
        }
    }

    /**
     * Finds the single LDAP user entry with the given login; fails if more than one exists.
     */
    private SearchResult getByLogin(String loginName) throws ModuleException {

        SearchResult result = null;
        try {
            Boolean userLoaded = false;
            // Matches uid exactly, with the login escaped, so a login that contains * does not act
            // as a wildcard.
            String search = "(&(" + UserServiceImpl.IDENTIFIER_FINAL + ")(" + LOGIN_ATTRIBUTE + "=" + escapeFilterValue(loginName) + "))";
            LdapContext ctx = LDAPUtils.getDirContext();
            List<SearchResult> ldapUsers;
            try {
                ldapUsers = IdentityManagerModuleImpl.ldapSearch(ctx, search);
            } finally {
                ctx.close();
            }

            // With no hit the method returns null. A second hit throws inside the loop, and the
            // catch below wraps that in ModuleException.
            for (SearchResult searchResult : ldapUsers) {
                if (userLoaded == false) {
                    userLoaded = true;
                    result = searchResult;
                } else {
                    throw new Exception("Exists more than one user with the same login!");
                }
            }

            return result;
        } catch (NamingException e) {
            throw new ModuleException(e);
        } catch (Exception e) {
            throw new ModuleException(e);
        }
    }

    /**
     * Returns null when no entry has this login. Otherwise the entry is matched to its row by DN
     * and converted, and the search result's object is closed afterwards.
     */
    public IMUser getByLoginname(String loginName) throws ModuleException {

        IMUser imUser = null;

        SearchResult result = this.getByLogin(loginName);
        if (result != null) {
            try {
                UserData user = LDAPUtils.findByExternalId(result);
                imUser = convertLDAPtoIM(user.getUserId(), user.getGroupId(), result.getAttributes());
                ((Context)result.getObject()).close();
            } catch (NamingException e) {
                throw new ModuleException(e);
            } catch (FinderException e) {
                throw new ModuleException(e);
            } catch (CreateException e) {
                throw new ModuleException(e);
            }
        }

        return imUser;
    }

    /**
     * Same conversion as getByLoginname, but the entry is returned only after a successful bind
     * with the given password. A blank password or an unknown login gives null. A failed bind
     * comes back as a ModuleException, whereas canAuthenticateOnExternalSystem turns it into
     * false.
     */
    public IMUser getByLoginnameAndPassword(String loginName, String password) throws ModuleException {

        IMUser imUser = null;

        SearchResult searchResult = this.authenticateOnExternalSystem(loginName, password);
        if (searchResult != null) {
            try {
                UserData user = LDAPUtils.findByExternalId(searchResult);
                imUser = convertLDAPtoIM(user.getUserId(), user.getGroupId(), searchResult.getAttributes());
                ((Context)searchResult.getObject()).close();
            } catch (NamingException e) {
                throw new ModuleException(e);
            } catch (FinderException e) {
                throw new ModuleException(e);
            } catch (CreateException e) {
                throw new ModuleException(e);
            }
        }

        return imUser;
    }

    /**
     * Returns the ids of the groups whose directory entries list the user's DN as a member and
     * that also have a database row. Whenever the method returns, the list includes the user's own
     * group id.
     */
    public ArrayList<Short> getGroups(Long userId) throws ModuleException {

        ArrayList<Short> groups = new ArrayList<Short>();
        // Set once the user's own group id appears among the groups found; it decides whether the
        // membership is added below.
        boolean baseGroupInLDAP = false;
        try {
            UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(new UserPK(userId));
            // Lists every group entry whose member values contain the user's DN.
            String search = "(&(" + GroupServiceImpl.IDENTIFIER + ")(" + GroupServiceImpl.CHILD_ATTRIBUTE + "=" + escapeFilterValue(user.getExternalId()) + "))";

            LdapContext ctx = LDAPUtils.getDirContext();
            List<SearchResult> ldapGroups;
            try {
                ldapGroups = IdentityManagerModuleImpl.ldapGroupSearch(ctx, search);
            } finally {
                ctx.close();
            }

            for (SearchResult searchResult : ldapGroups) {
                // The group row is looked up by the entry's DN. Group entries without a row are
                // skipped.
                GroupBMPLocal childGroup = GroupServiceMasterImpl.findByExternalId(searchResult.getNameInNamespace());
                if (childGroup != null) {
                    if ((!baseGroupInLDAP) && (childGroup.getGroupId().equals(user.getGroupId()))) {
                        baseGroupInLDAP = true;
                    }
                    groups.add(childGroup.getGroupId());
                }
                ((Context)searchResult.getObject()).close();
            }
            // When the user's own group is not among its LDAP groups, the membership is added in
            // LDAP as a side effect. That write fails when LDAP is read-only, so this read fails
            // too.
            if (!baseGroupInLDAP) {
                this.addGroup(user.getGroupId(), user.getUserId());
                groups.add(user.getGroupId());
            }
        } catch (NamingException e) {
            throw new ModuleException(e);
        } catch (FinderException e) {
            throw new ModuleException(e);
        } catch (LDAPOperationException e) {
            throw new ModuleException(e);
        } catch (IOException e) {
            throw new ModuleException(e);
        }

        return groups;
    }

    /**
     * Gives the superclass the object class clause that identifies user entries.
     */
    @Override
    protected String getLDAPUserIdentifier() {

        return UserServiceImpl.IDENTIFIER_FINAL;
    }

    /**
     * Rows hold only a placeholder password here, so this method always throws.
     */
    public String getUserPassword(Long userId) throws ModuleException {

        throw new ModuleException("This method is not supported by this implementation!");
    }

    /**
     * The users whose mail attribute equals the given address.
     */
    public ArrayList<IMUser> getUsersByEmail(String email) throws ModuleException {

        ArrayList<IMUser> users = new ArrayList<IMUser>();
        try {
            // Matches mail exactly after escaping, so an address that contains * matches only
            // literally.
            String search = "(&(" + UserServiceImpl.IDENTIFIER_FINAL + ")(" + MAIL_ATTRIBUTE + "=" + escapeFilterValue(email) + "))";
            LdapContext ctx = LDAPUtils.getDirContext();
            List<SearchResult> ldapUsers;
            try {
                ldapUsers = IdentityManagerModuleImpl.ldapSearch(ctx, search);
            } finally {
                ctx.close();
            }

            // As in the group search, entries without a database row are skipped, and each
            // result's object is closed after it is read.
            for (SearchResult result : ldapUsers) {
                UserData user = LDAPUtils.findByExternalId(result);

                if (user != null) {
                    users.add(convertLDAPtoIM(user.getUserId(), user.getGroupId(), result.getAttributes()));
                }
                ((Context)result.getObject()).close();
            }
        } catch (NamingException e) {
            throw new ModuleException(e);
        } catch (FinderException e) {
            throw new ModuleException(e);
        } catch (CreateException e) {
            throw new ModuleException(e);
        } catch (LDAPOperationException e) {
            throw new ModuleException(e);
        } catch (IOException e) {
            throw new ModuleException(e);
        }

        return users;
    }

    public void remove(Long userId) throws ModuleException {

        // Verify if the Ldap properties are in read-only mode
        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new ModuleException("Operation not allowed. Ldap properties in read only mode.");
        }

        // The database rows go first, then the LDAP entry. If the LDAP delete fails, the user row
        // is recreated from the backup under its own id, without its password or its detail rows,
        // and the LDAP error is rethrown.
        try {
            UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(new UserPK(userId));
            // The row's data is saved before removal. It supplies the DN for the directory delete
            // and the values used to recreate the row if that delete fails.
            UserData userDataBackup = user.getData();

            UserDetailBMPLocalHome homeDetail = UserDetailBMPUtil.getLocalHome();
            Collection<?> coll = homeDetail.findByUser(userId);
            Iterator<?> iter = coll.iterator();
            while (iter.hasNext()) {
                UserDetailBMPLocal detail = (UserDetailBMPLocal) iter.next();
                detail.remove();
            }
            // The detail rows, found by user id, are removed before the user row itself.
            user.remove();

            // Remove the LDAP user
            try {
                LdapContext ctx = LDAPUtils.getDirContext();
                try {
                    ctx.destroySubcontext(userDataBackup.getExternalId());
                } finally {
                    ctx.close();
                }
            } catch (Exception e) {
                try {
                    UserBMPData data = new UserBMPData();
                    // The saved user id is set explicitly, so the recreated row has the same id as
                    // before.
                    data.setUserId(userDataBackup.getUserId());
                    data.setEmailAddress(userDataBackup.getEmailAddress());
                    data.setExternalId(userDataBackup.getExternalId());
                    data.setLoginName(userDataBackup.getLoginName());
                    data.setUserName(userDataBackup.getUserName());
                    data.setGroupId(userDataBackup.getGroupId());
                    data.setInternal(userDataBackup.getInternal());
                    data.setSuspension(userDataBackup.getSuspension());

                    UserBMPUtil.getLocalHome().create(data);
                    throw new ModuleException(e);
                } catch (CreateException e1) {
                    throw new ModuleException(e1);
                }
            }
        } catch (NamingException e) {
            throw new ModuleException(e);
        } catch (FinderException e) {
            throw new ModuleException(e);
        } catch (EJBException e) {
            throw new ModuleException(e);
        } catch (RemoveException e) {
            throw new ModuleException(e);
        }
    }

    /**
     * Removes only this user's DN from the group entry's member values, leaving the other members
     * in place. Neither database row is changed.
     */
    public void removeGroup(Short groupId, Long userId) throws ModuleException {

        // Verify if the Ldap properties are in read-only mode
        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new ModuleException("Operation not allowed. Ldap properties in read only mode.");
        }

        try {
            UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(new UserPK(userId));
            GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));

            ModificationItem[] mods = new ModificationItem[1];
            // REMOVE_ATTRIBUTE with a value deletes just that value. If the DN is not a member,
            // the directory reports an error, which is wrapped in ModuleException.
            mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(GroupServiceImpl.CHILD_ATTRIBUTE, user.getExternalId()));

            LdapContext ctx = LDAPUtils.getDirContext();
            try {
                ctx.modifyAttributes(group.getExternalId(), mods);
            } finally {
                ctx.close();
            }
        } catch (FinderException e) {
            throw new ModuleException(e);
        } catch (NamingException e) {
            throw new ModuleException(e);
        }
    }

    /**
     * In a single modify call, replaces the non-null login, name and email on the entry, and the
     * profile DN attribute when one is configured. Fields that are null are left unchanged. If the
     * group id has changed, the new id is then saved in the row and the membership moves from the
     * old group entry to the new one.
     */
    public void update(IMUser imUser) throws ModuleException {

        // Verify if the Ldap properties are in read-only mode
        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new ModuleException("Operation not allowed. Ldap properties in read only mode.");
        }

        try {
            UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(new UserPK(imUser.getUserId()));

            // Change LDAP user attributes - the password is not changed here
            ArrayList<ModificationItem> itens = new ArrayList<ModificationItem>();
            if (imUser.getLoginName() != null) {
                itens.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(LOGIN_ATTRIBUTE, imUser.getLoginName())));
            }
            if (imUser.getUserName() != null) {
                itens.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(NAME_ATTRIBUTE, imUser.getUserName())));
            }
            if (imUser.getEmailAddress() != null) {
                itens.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(MAIL_ATTRIBUTE, imUser.getEmailAddress())));
            }
            String userDnProfile = LDAPConfigurations.getUserProfileDnAttribute();
            if (userDnProfile != null && !"".equals(userDnProfile) && imUser.getGroupId() != null) {
                GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(imUser.getGroupId()));
                itens.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(userDnProfile, group.getExternalId())));
            }
            // When every field is null and no profile attribute applies, no modify call is made.
            if (itens.size() > 0) {
                ModificationItem[] mods = itens.toArray(new ModificationItem[itens.size()]);
                LdapContext ctx = LDAPUtils.getDirContext();
                try {
                    ctx.modifyAttributes(user.getExternalId(), mods);
                } finally {
                    ctx.close();
                }
            }

            // Verify groupid change
            if ((imUser.getGroupId() != null) && (user.getGroupId() != null)) {
                if (!user.getGroupId().equals(imUser.getGroupId())) {
                    Short oldGroupid = user.getGroupId();
                    UserData userData = user.getData();
                    // The new group id is stored before the LDAP calls because addGroup below
                    // reads it back from the row.
                    userData.setGroupId(imUser.getGroupId());
                    user.setData(userData);

                    // remove old ldap group and add new ldap group
                    this.removeGroup(oldGroupid, user.getUserId());
                    this.addGroup(user.getGroupId(), user.getUserId());
                }
            }
        } catch (NamingException e) {
            throw new ModuleException(e);
        } catch (FinderException e) {
            throw new ModuleException(e);
        }
    }

    /**
     * A null password does nothing, but the read-only check still runs first. Otherwise the
     * userPassword value on the entry named by the row's external id is replaced, and the row is
     * not changed.
     */
    public void updatePassword(Long userId, String newPassword) throws ModuleException {

        // Verify if the Ldap properties are in read-only mode
        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new ModuleException("Operation not allowed. Ldap properties in read only mode.");
        }

        if (newPassword != null) {
            try {
                UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(new UserPK(userId));
                ModificationItem[] mods = new ModificationItem[1];
                // REPLACE_ATTRIBUTE swaps every existing password value for this one.
                mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(PASSWORD_ATTRIBUTE, newPassword));

                LdapContext ctx = LDAPUtils.getDirContext();
                try {
                    ctx.modifyAttributes(user.getExternalId(), mods);
                } finally {
                    ctx.close();
                }
            } catch (NamingException e) {
                throw new ModuleException(e);
            } catch (FinderException e) {
                throw new ModuleException(e);
            }
        }
    }
}
