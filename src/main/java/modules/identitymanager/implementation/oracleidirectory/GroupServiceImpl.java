/*
 * Keeps each group as a local EJB record and a matching directory entry, linked through the
 * record's external id, which holds the entry's distinguished name. Write methods first check the
 * read-only setting, then change both sides. create and remove put the database back when the
 * directory step fails. Read methods search or fetch directory entries, match each one back to a
 * local record by that name, and convert the pair into IMGroup objects; lists are sorted before
 * they are returned. Each directory call opens its own context from LDAPUtils and closes it in a
 * finally block, and checked errors are wrapped in ModuleException.
 */
package modules.identitymanager.implementation.oracleidirectory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

import model.ejb.session.UserGroupSessionLocal;
import model.ejb.session.UserGroupSessionUtil;
import model.interfaces.GroupBMPData;
import model.interfaces.GroupBMPLocal;
import model.interfaces.GroupBMPUtil;
import model.interfaces.GroupData;
import model.interfaces.GroupLocal;
import model.interfaces.GroupLocalHome;
import model.interfaces.GroupPK;
import model.interfaces.GroupUtil;
import model.transferobjects.IMGroup;

import modules.exceptions.ModuleException;
import modules.identitymanager.implementation.masterimpl.GroupServiceMasterImpl;
import modules.identitymanager.implementation.util.LDAPConfigurations;
import modules.identitymanager.implementation.util.LDAPUtils;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

/**
 * <p>
 * Implementation of the conversion methods to deal with GROUP objects using the Oracle Internet Directory
 * specific attributes and syntax.
 * </p>
 */
public class GroupServiceImpl extends GroupServiceMasterImpl {

    public static final String CHILD_ATTRIBUTE = "uniquemember";

    /**
     * Attribute that update replaces with the new description; create also writes the description
     * under this same name.
     */
    public static final String DESCRITION_ATTRIBUTE = "description";

    private static final String GROUP_IDENTIFIER = "orclGroup";

    public static final String IDENTIFIER = "objectClass=orclGroup";

    /**
     * Attribute that update replaces with the new name; create writes the name both here and as
     * cn, and the read methods pass this name to the conversion.
     */
    public static final String NAME_ATTRIBUTE = "displayname";

    /** Escapes the characters that have a special meaning inside an LDAP search filter value. */
    private static String escapeFilterValue(String value) {
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            // Characters are mapped one at a time, so the backslashes added here are never escaped
            // a second time; for example "a*(b" becomes "a\2a\28b". A null value throws
            // NullPointerException at toCharArray, so callers must pass a non-null string.
            switch (c) {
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

    /**
     * Saves the local record first and then creates the directory entry. If any part of the
     * directory step fails, the new record is removed again and the failure is thrown as a
     * ModuleException.
     */
    public void create(IMGroup group) throws ModuleException {
        // Writes are allowed only when the setting is exactly the string FALSE; any other value,
        // including null, counts as read-only, and the same check guards every write method here.
        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new ModuleException("Operation not allowed. Ldap properties in read only mode.");
        }

        try {

            GroupLocalHome groupHome = GroupUtil.getLocalHome();
            // The escaped name becomes the CN under the groups base. For example, the name "Sales,
            // EU" gives CN=Sales\, EU followed by a comma and the base DN. The same string is
            // stored as the external id, which the read methods later compare against the names of
            // search results.
            String dn = "CN="+Rdn.escapeValue(group.getName())+","+LDAPConfigurations.getGroupsBaseDN();

            GroupBMPData data = new GroupBMPData();

            data.setName(group.getName());
            data.setExternalId(dn);
            data.setInternal(group.getInternal());
            data.setParentGroupId(group.getParentGroupId());

            // Created before the directory entry so that its id is available to find and delete
            // the record if the directory step fails.
            GroupBMPLocal newGroup = GroupBMPUtil.getLocalHome().create(data);

            try {
                // The true argument makes attribute ids case-insensitive, so objectclass or cn
                // match in whatever case they are written.
                Attributes attrs = new BasicAttributes(true);
                Attribute oc = new BasicAttribute("objectclass");
                oc.add("orclGroup");
                oc.add("orclPrivilegeGroup");
                oc.add("orclGroup");
                oc.add("groupOfUniqueNames");
                oc.add("top");
                attrs.put(oc);
                attrs.put("cn", group.getName());
                attrs.put("displayname", group.getName());
                // A null description would be an attribute with no values, which the directory refuses.
                if (group.getDescription() != null)
                    attrs.put("description", group.getDescription());
                attrs.put("orclisvisible", "true");

                LdapContext ctx = LDAPUtils.getDirContext();
                try {
                    // createSubcontext returns a context for the new entry, which is closed at
                    // once; the outer context is closed in finally either way.
                    ctx.createSubcontext(dn, attrs).close();
                } finally {
                    ctx.close();
                }

            } catch (Exception e) {
                e.printStackTrace();

                try {
                    // Undoes the record created above. After a successful removal, or after an EJB
                    // or remove failure, the original error e is the one wrapped. A failed lookup
                    // instead reaches the outer FinderException handler.
                    groupHome.findByPrimaryKey(new GroupPK(newGroup.getGroupId())).remove();
                } catch (EJBException e1) {
                    throw new ModuleException(e);
                } catch (RemoveException e1) {
                    throw new ModuleException(e);
                }
                throw new ModuleException(e);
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
     * Publishes an existing local group to the directory using the record's name and description.
     * The DN is stored as the record's external id only after the entry has been created, so a
     * failed directory call leaves the record unchanged.
     */
    public void createBasedInInternalGroup(Short groupId) throws ModuleException {
        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new ModuleException("Operation not allowed. Ldap properties in read only mode.");
        }
        try {
            GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));

            String dn = "CN="+Rdn.escapeValue(group.getName())+","+LDAPConfigurations.getGroupsBaseDN();

            Attributes attrs = new BasicAttributes(true);
            Attribute oc = new BasicAttribute("objectclass");
            oc.add("orclGroup");
            oc.add("orclPrivilegeGroup");
            oc.add("orclGroup");
            oc.add("groupOfUniqueNames");
            oc.add("top");
            attrs.put(oc);
            attrs.put("cn", group.getName());
            attrs.put("displayname", group.getName());
            // Skipped when the description is null, because an attribute with no values would be
            // refused.
            if (group.getDescription() != null)
                attrs.put("description", group.getDescription());
            attrs.put("orclisvisible", "true");

            LdapContext ctx = LDAPUtils.getDirContext();
            try {
                ctx.createSubcontext(dn, attrs).close();
            } finally {
                ctx.close();
            }

            GroupData groupData = group.getData();
            groupData.setExternalId(dn);
            group.setData(groupData);
        } catch (NamingException e) {
            throw new ModuleException(e);
        } catch (FinderException e) {
            throw new ModuleException(e);
        }
    }

    /**
     * Variant that takes a caller-given DN. After the same read-only check it always throws, so in
     * read-only mode the read-only message is the one reported.
     */
    public void createBasedInInternalGroup(Short groupId, String dn) throws ModuleException {
        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new ModuleException("Operation not allowed. Ldap properties in read only mode.");
        }

        throw new ModuleException("This method is not supported by this implementation!");
    }

    /**
     * Returns every directory group under the groups base that has a matching local record.
     * Entries for which findByExternalId returns null are left out of the result.
     */
    public ArrayList<IMGroup> getAll() throws ModuleException {
        ArrayList<IMGroup> groups = new ArrayList<IMGroup>();
        try {
            String search = "(objectClass=orclGroup)";
            LdapContext ctx = LDAPUtils.getDirContext();
            List<SearchResult> ldapGroups;
            try {
                // The whole result list is collected before the search context is closed in
                // finally, so the loop below works on results already fetched.
                ldapGroups = IdentityManagerModuleImpl.ldapGroupSearch(ctx, search);
            } finally {
                ctx.close();
            }

            // Each result carries its own Context object, which is closed after use whether or not
            // the entry was matched.
            for (SearchResult result : ldapGroups) {
                GroupBMPLocal group = findByExternalId(result.getNameInNamespace());
                if (group != null) {
                    groups.add(LDAPUtils.convertLDAPtoIM(group, result.getAttributes(), "displayname", "description"));
                }
                ((Context) result.getObject()).close();
            }

            // Sorted by IMGroup's natural ordering; the size check only avoids the call on an
            // empty list.
            if (groups.size() > 0) {
                Collections.sort(groups);
            }

            return groups;

        } catch (NamingException e) {
            throw new ModuleException(e);
        } catch (FinderException e) {
            throw new ModuleException(e);
        } catch (LDAPOperationException e) {
            throw new ModuleException(e);
        } catch (IOException e) {
            throw new ModuleException(e);
        }
    }

    /**
     * Base groups come from the session bean's list of local records, and each one is re-read
     * through getById. A record whose external id has no directory entry therefore makes the whole
     * call fail.
     */
    public ArrayList<IMGroup> getBaseGroups() throws ModuleException {
        try {
            UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
            ArrayList<GroupData> groups = usrLocal.getBaseGroups();

            ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();

            for (GroupData group : groups) {
                imGroups.add(getById(group.getGroupId()));
            }

            if (imGroups.size() > 0) {
                Collections.sort(imGroups);
            }

            return imGroups;
        } catch (CreateException e) {
            throw new ModuleException(e);
        } catch (NamingException e) {
            throw new ModuleException(e);
        } catch (FinderException e) {
            throw new ModuleException(e);
        }
    }

    /**
     * Combines the local record found by primary key with the attributes read at its external id.
     * A missing record or a missing entry ends in a ModuleException.
     */
    public IMGroup getById(Short groupId) throws ModuleException {
        IMGroup imGroup = null;
        try {
            GroupBMPLocal group = GroupBMPUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));

            LdapContext ctx = LDAPUtils.getDirContext();
            try {
                imGroup = LDAPUtils.convertLDAPtoIM(group, ctx.getAttributes(group.getExternalId()), "displayname",
                        "description");
            } finally {
                ctx.close();
            }

            return imGroup;
        } catch (NamingException e) {
            throw new ModuleException(e);
        } catch (FinderException e) {
            throw new ModuleException(e);
        }
    }

    /**
     * Same search with no parent restriction.
     */
    public ArrayList<IMGroup> getByName(String name) throws ModuleException {
        return getByNameAndParent(name, null);
    }

    public ArrayList<IMGroup> getByNameAndParent(String name, Short parentID) throws ModuleException {
        ArrayList<IMGroup> groups = new ArrayList<IMGroup>();
        try {
            StringBuffer search = new StringBuffer();
            // A null or empty name adds no cn clause, so every group under the base is searched.
            if ((name != null) && (!name.equals(""))) {
                search.append("(cn=*" + escapeFilterValue(name) + "*)");
            }
            // For example, name "ab" gives (&(cn=*ab*)(objectClass=orclGroup)); with no name the
            // filter is just (objectClass=orclGroup).
            if (search.length() > 0) {
                search.insert(0, "(&");
                search = search.append("(objectClass=orclGroup)");
                search = search.append(")");
            } else {
                search.append("");
                search = search.append("(objectClass=orclGroup)");
            }
            LdapContext ctx = LDAPUtils.getDirContext();
            List<SearchResult> ldapGroups;
            try {
                ldapGroups = IdentityManagerModuleImpl.ldapGroupSearch(ctx, search.toString());
            } finally {
                ctx.close();
            }

            for (SearchResult result : ldapGroups) {
                GroupBMPLocal group = findByExternalId(result.getNameInNamespace());
                // The parent filter is applied locally after the search. With a parentID, only
                // records whose parent group id equals it are kept; with null, any matched record
                // is kept.
                if (group != null && (parentID == null || (parentID != null && parentID.equals(group.getParentGroupId())))) {
                    groups.add(LDAPUtils.convertLDAPtoIM(group, result.getAttributes(), "displayname", "description"));
                }
                ((Context) result.getObject()).close();
            }

            if (groups.size() > 0) {
                Collections.sort(groups);
            }

            return groups;

        } catch (NamingException e) {
            throw new ModuleException(e);
        } catch (FinderException e) {
            throw new ModuleException(e);
        } catch (LDAPOperationException e) {
            throw new ModuleException(e);
        } catch (IOException e) {
            throw new ModuleException(e);
        }
    }

    /**
     * Sub-groups come from the session bean. Those with no external id exist only locally and are
     * skipped, because getById reads the directory entry at that id.
     */
    public ArrayList<IMGroup> getChildGroups(Short groupId) throws ModuleException {
        ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();
        try {
            UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
            ArrayList<GroupData> groups = usrLocal.getSubGroupsIncluded(groupId);

            for (GroupData group : groups) {
                if (group.getExternalId() != null)
                    imGroups.add(getById(group.getGroupId()));
            }

            return imGroups;
        } catch (NamingException e) {
            throw new ModuleException(e);
        } catch (FinderException e) {
            throw new ModuleException(e);
        } catch (CreateException e) {
            throw new ModuleException(e);
        }
    }

    /**
     * Any NamingException, including a name that is not found, is reported as false rather than
     * thrown. A successful lookup yields true unless it returns null.
     */
    public boolean groupExistsOnExternal(String externalId) throws ModuleException {
        boolean result = false;
        try {
            LdapContext ctx = LDAPUtils.getDirContext();
            Object obj;
            try {
                obj = ctx.lookup(externalId);
            } finally {
                ctx.close();
            }
            result = (obj != null);
        } catch (NamingException e) {
            result = false;
        }
        return result;
    }

    /**
     * Deletes the local record first, keeping a copy of its data, and then deletes the directory
     * entry at the stored external id.
     */
    public void remove(Short groupId) throws ModuleException {
        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new ModuleException("Operation not allowed. Ldap properties in read only mode.");
        }

        try {
            GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));
            GroupData groupDataBackup = group.getData();
            group.remove();

            try {
                LdapContext ctx = LDAPUtils.getDirContext();
                try {
                    ctx.destroySubcontext(groupDataBackup.getExternalId());
                } finally {
                    ctx.close();
                }

            } catch (Exception e) {
                // The directory deletion failed, so the record is rebuilt from the backup with
                // every saved field, putting the database back in step with the directory.
                try {
                    GroupBMPData data = new GroupBMPData();

                    data.setGroupId(groupDataBackup.getGroupId());
                    data.setName(groupDataBackup.getName());
                    data.setExternalId(groupDataBackup.getExternalId());
                    data.setInternal(groupDataBackup.getInternal());
                    data.setParentGroupId(groupDataBackup.getParentGroupId());
                    data.setBaseGroup(groupDataBackup.getBaseGroup());
                    data.setDescription(groupDataBackup.getDescription());

                    // The row is rebuilt from the backup under its own id, and the directory error is
                    // still thrown, so the caller sees the failure.
                    GroupBMPUtil.getLocalHome().create(data);

                    throw new ModuleException(e);
                } catch (CreateException e1) {
                    // If rebuilding the record fails, the original directory error is still the
                    // one wrapped.
                    throw new ModuleException(e);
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
     * Replaces displayname and description in the entry at the record's external id. cn, and so
     * the DN, are not touched, so a rename does not move the entry or change the stored external
     * id.
     */
    public void update(IMGroup newGroup) throws ModuleException {
        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new ModuleException("Operation not allowed. Ldap properties in read only mode.");
        }
        try {
            GroupLocalHome home = GroupUtil.getLocalHome();
            GroupLocal group = home.findByPrimaryKey(new GroupPK(newGroup.getGroupId()));

            ModificationItem[] mods = new ModificationItem[2];

            mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(NAME_ATTRIBUTE, newGroup
                    .getName()));
            mods[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(DESCRITION_ATTRIBUTE,
                    newGroup.getDescription()));

            LdapContext ctx = LDAPUtils.getDirContext();
            try {
                ctx.modifyAttributes(group.getExternalId(), mods);
            } finally {
                ctx.close();
            }

            // The parent link is held only in the local record. It changes only when a non-null
            // new parent differs from the current one, so a null parent leaves the old link in
            // place. A directory failure above stops the method before this point.
            if ((newGroup.getParentGroupId() != null)
                    && (!newGroup.getParentGroupId().equals(group.getParentGroupId()))) {
                GroupData data = group.getData();
                data.setParentGroupId(newGroup.getParentGroupId());
                group.setData(data);
            }
        } catch (NamingException e) {
            throw new ModuleException(e);
        } catch (FinderException e) {
            throw new ModuleException(e);
        }
    }
}
