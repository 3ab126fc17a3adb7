/*
 * Keeps groups in two stores in step: a row in the local group store, reached through the Group
 * and GroupBMP entity homes, and a group entry in an LDAP directory, linked by the row's external
 * id, which holds the entry's DN. Each write method first checks that the read-only setting is
 * exactly "FALSE". Create, remove and update then change one store and undo that change if the
 * other store fails. Reads go the other way: either directory search results are kept only when a
 * row has the same DN, or rows are looked up and filled in with directory attributes, and most
 * lists are sorted by IMGroup's own ordering. DNs come from IdentityManagerModuleImpl.calculateDN,
 * which places a group in its base group's container.
 */
package modules.identitymanager.implementation.activedirectory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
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

import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.ldap.exception.LDAPOperationException;

public class GroupServiceImpl extends GroupServiceMasterImpl {

    private static int ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP  = 0x00000004;
    private static int ADS_GROUP_TYPE_GLOBAL_GROUP        = 0x00000002;
    private static int ADS_GROUP_TYPE_LOCAL_GROUP         = 0x00000004;
    /**
     * As an int this is negative, so GLOBAL_GROUP + SECURITY_ENABLED = 2 + 0x80000000 is written
     * as groupType "-2147483646".
     */
    private static int ADS_GROUP_TYPE_SECURITY_ENABLED    = 0x80000000;
    private static int ADS_GROUP_TYPE_UNIVERSAL_GROUP     = 0x00000008;
    
    static final String CHILD_ATTRIBUTE = "member";
    public static final String DESCRITION_ATTRIBUTE = "description";
    private static final String GROUP_IDENTIFIER = "group";
    public static final String IDENTIFIER = "objectClass=group";
    
    public static final String NAME_ATTRIBUTE = "sAMAccountName";

    public GroupServiceImpl() {

    }

    /**
     * Escapes the characters with a special meaning in LDAP search filters.
     */
    private static String escapeFilterValue(String value) {
        // Backslash, asterisk, both parentheses and NUL each become a backslash plus their
        // two-digit hex code, so a name like a*b is searched as the literal a\2ab rather than as a
        // wildcard. Every other character passes through unchanged. Backslash is handled in the
        // same single pass, so escapes added here are never escaped a second time.
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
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
     * Creates a new group on the external identity manager provider and on GIAF.
     * 
     * @param group
     *  The group to be created
     * @throws ModuleException 
     */
    @Override
    public void create(IMGroup group) throws ModuleException {
        // Writes are refused unless the setting is exactly "FALSE"; null, lowercase "false" or any
        // other value all count as read-only, the same test IdentityManagerModuleImpl.isReadOnly
        // uses.
        if(!"FALSE".equals(LDAPConfigurations.getReadOnly())){
        	throw new ModuleException("Operation not allowed. Ldap properties in read only mode.");
        }
        
        Attributes attrs =  new BasicAttributes(true);
        try {
        	// The DN is computed before anything is stored, so a failure here leaves both stores
        	// untouched.
        	String dn = IdentityManagerModuleImpl.calculateDN(group.getName(), group.getParentGroupId());
            GroupBMPData data = new GroupBMPData();
            data.setName(group.getName());
            data.setExternalId(dn);
            data.setInternal(group.getInternal());
            data.setParentGroupId(group.getParentGroupId());
            // The row is created first. If the directory step below fails, the row is removed
            // again, so no row is left pointing at an entry that was never made.
            GroupBMPLocal newGroup = GroupBMPUtil.getLocalHome().create(data);        	
        	
            try{
                attrs.put("objectClass", GROUP_IDENTIFIER);	
                attrs.put("name",  group.getName());
                attrs.put("sAMAccountName", group.getName());
                attrs.put("description", group.getDescription());
                attrs.put("groupType", Integer.toString(ADS_GROUP_TYPE_GLOBAL_GROUP + ADS_GROUP_TYPE_SECURITY_ENABLED));

                LdapContext ctx = LDAPUtils.getDirContext();
                try {
                    ctx.createSubcontext(dn, attrs).close();
                } finally {
                    ctx.close();
                }
            } catch (Exception e){
            	e.printStackTrace();
            	try {
            		GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(newGroup.getGroupId())).remove();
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
     * Publishes an existing row to the directory. createGroupOnExternal places the entry in the
     * base group's container, choosing a free name, and the DN it returns is then saved as the
     * row's external id. The row is updated only after the entry exists, so a directory failure
     * leaves the row unchanged.
     */
    @Override
	public void createBasedInInternalGroup(Short groupId) throws ModuleException {
       if(!"FALSE".equals(LDAPConfigurations.getReadOnly())){
        	throw new ModuleException("Operation not allowed. Ldap properties in read only mode.");
        }
        
        Attributes attrs =  new BasicAttributes(true);
        try {
        	GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));
        	String name = group.getName();
        	String dn = createGroupOnExternal(attrs, group, name);
        	
            GroupData groupData = group.getData();
            groupData.setExternalId(dn);
            group.setData(groupData);
        	
        } catch (NamingException e) {
            throw new ModuleException(e);
        } catch (FinderException e) {
            throw new ModuleException(e);
		} catch (CreateException e) {
			throw new ModuleException(e);
		}
	}
	
	/**
	 * Like the one-argument form, but the entry goes directly under the given container dn instead
	 * of the base group's container. A free name is found by probing the directory before the
	 * entry is created.
	 */
	@Override
	public void createBasedInInternalGroup(Short groupId, String dn)throws ModuleException {
		if(!"FALSE".equals(LDAPConfigurations.getReadOnly())){
			throw new ModuleException("Operation not allowed. Ldap properties in read only mode.");
		}

		Attributes attrs = new BasicAttributes(true);
		try {
			GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));
			// Rdn.escapeValue protects special characters in the name; for example, a name
			// containing a comma gets a backslash before that comma, so it cannot end the RDN
			// early.
			String groupdn = "CN="+Rdn.escapeValue(group.getName())+","+dn;

			String groupName = group.getName();
			LdapContext ctx = LDAPUtils.getDirContext();
			try {
				// Keeps generating alternative names until the DN is not yet taken
				boolean validDN = false;
				while (!validDN) {
					try {
						// list succeeds only when the DN already exists, so success means the name
						// is taken and an alternative is tried. NameNotFoundException ends the
						// loop. Any other NamingException leaves the loop and is wrapped below.
						ctx.list(groupdn).close();
						groupName = LDAPUtils.generateAlternativeName(groupName);
						groupdn = "CN="+Rdn.escapeValue(groupName)+","+dn;
					} catch (NameNotFoundException e) {
						validDN = true;
					}
				}

				attrs.put("objectClass", GROUP_IDENTIFIER);
				attrs.put("name", groupName);
				attrs.put("sAMAccountName", groupName);
				// A null or empty description falls back to the row's name, which is the original
				// name even when an alternative CN is used.
				attrs.put("description", (group.getDescription()!=null && group.getDescription().length()>0) ? group.getDescription() : group.getName());
				attrs.put("groupType", Integer.toString(ADS_GROUP_TYPE_GLOBAL_GROUP+ADS_GROUP_TYPE_SECURITY_ENABLED));

				ctx.createSubcontext(groupdn, attrs).close();
			} finally {
				ctx.close();
			}

			// The row records the DN that was actually created, which may carry an alternative
			// name.
			GroupData groupData = group.getData();
			groupData.setExternalId(groupdn);
			group.setData(groupData);
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		} 
	}


    /**
     * Creates the entry in the base group's container and returns its DN. On
     * NameAlreadyBoundException it calls itself with LDAPUtils.generateAlternativeName(name),
     * repeating until a name is accepted. The same attrs object is reused on each retry: because
     * the attribute ids stay the same, each put replaces the previous value, so the retry carries
     * the new name.
     */
    private String createGroupOnExternal(Attributes attrs, GroupLocal group, String name) throws NamingException, FinderException, CreateException {
        try {
            String dn = IdentityManagerModuleImpl.calculateDN(name, group.getParentGroupId());

            attrs.put("objectClass", GROUP_IDENTIFIER);	
            attrs.put("name", name);
            attrs.put("sAMAccountName", name);
            attrs.put("description", (group.getDescription()!=null && group.getDescription().length()>0) ? group.getDescription() : group.getName());
            attrs.put("groupType", Integer.toString(ADS_GROUP_TYPE_GLOBAL_GROUP+ADS_GROUP_TYPE_SECURITY_ENABLED));

            LdapContext ctx = LDAPUtils.getDirContext();
            try {
                ctx.createSubcontext(dn, attrs).close();
            } finally {
                ctx.close();
            }
            return dn;
        } catch (NameAlreadyBoundException e) {
            // The DN is taken: retry with an alternative name
            return createGroupOnExternal(attrs, group, LDAPUtils.generateAlternativeName(name));
        }
    }

    /**
     * Retrieves all groups from the external identity manager provider and filters them so only the groups known
     * by GIAF are returned.
     * 
     * @return
     *  List of groups
     * @throws ModuleException
     */
    public ArrayList<IMGroup> getAll() throws ModuleException {
        ArrayList<IMGroup> groups = new ArrayList<IMGroup>();
        try {
            // Every group under the configured base DN is fetched. Only entries whose DN matches a
            // stored row's external id become results, built from the sAMAccountName and
            // description attributes; entries without a row give null and are skipped.
            String search = "(objectClass=group)";
            LdapContext ctx = LDAPUtils.getDirContext();
            try {
                List<SearchResult> ldapGroups = IdentityManagerModuleImpl.ldapSearch(ctx, search);
                for (SearchResult searchResult : ldapGroups) {
                    DIFLogger.getLogger().debug("Found Group with DN: "+searchResult.getNameInNamespace());
                    GroupBMPLocal group = findByExternalId(searchResult.getNameInNamespace());
                    DIFLogger.getLogger().debug("Group found on DIFdb: "+(group!=null));
                    if (group != null)
                        groups.add(LDAPUtils.convertLDAPtoIM(group, searchResult.getAttributes(), NAME_ATTRIBUTE, DESCRITION_ATTRIBUTE));                                
                    ((Context) searchResult.getObject()).close();
                }
            } finally {
                ctx.close();
            }
            // Sorting uses IMGroup's natural order; an empty list is returned as is.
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

    @Override
    public ArrayList<IMGroup> getBaseGroups() throws ModuleException {
        try {
            // Base groups come from the session bean's row list, and each one is then read from
            // the directory through getById, one connection per group. A missing row or entry for
            // any one group makes the whole call fail.
            UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
            ArrayList<GroupData> groups = usrLocal.getBaseGroups();
            ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();
            for (GroupData group : groups) {
                imGroups.add(this.getById(group.getGroupId()));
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
     * Retrieves a group from the external identity manager provider
     * 
     * @param groupId
     *  The group's unique id
     * @return
     *  The retrieved group
     * @throws ModuleException
     */
    public IMGroup getById(Short groupId) throws ModuleException {
        IMGroup imGroup = null;
        try {
            // A missing row raises FinderException and a missing directory entry raises
            // NamingException, and both are wrapped. The row's external id is used directly as the
            // DN to read.
            GroupBMPLocal group = GroupBMPUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));
            LdapContext ctx = LDAPUtils.getDirContext();
            try {
                imGroup = LDAPUtils.convertLDAPtoIM(group, ctx.getAttributes(group.getExternalId()), NAME_ATTRIBUTE, DESCRITION_ATTRIBUTE);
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
     * Retrieves all group's with the name that matches the name introduced.
     * 
     * @param name
     *  The name parameter used as a filter
     * @return
     *  The retrieved groups
     * @throws ModuleException
     */
    public ArrayList<IMGroup> getByName(String name) throws ModuleException {
        // Passing a null parent turns off the parent filter in getByNameAndParent.
        return getByNameAndParent(name, null);
    }
    
    /**
     * Retrieves all group's with the name that matches the name introduced and the 
     * parent = groupId introduced.
     * 
     * @param name
     *   The name parameter used as a filter
     * @param parentID
     *   The parentID parameter used as a filter
     * @return
     * The retrieved groups
     * @throws ModuleException
     */
	@Override
	public ArrayList<IMGroup> getByNameAndParent(String name, Short parentID) throws ModuleException {
		ArrayList<IMGroup> groups = new ArrayList<IMGroup>(); 
		try {
			// For the name "ab" the filter becomes (&(cn=*ab*)(objectClass=group)), a substring
			// match on cn. For a null or empty name it is just (objectClass=group). The name is
			// escaped first, so any * or parentheses it contains are matched literally.
			StringBuffer search = new StringBuffer();
			if(name != null && !name.equals("")) {
				search.append("(cn=*"+escapeFilterValue(name)+"*)");
			}
			if(search.length() > 0) {
				search.insert(0,"(&");
				search = search.append ("(objectClass=group)");
				search = search.append(")");
			} else {
				search.append("");
				search = search.append("(objectClass=group)");
			} 
			
            LdapContext ctx = LDAPUtils.getDirContext();
            List<SearchResult> ldapGroups;
            try {
                // The search context is closed straight after the search; the loop below works
                // only on the returned list.
                ldapGroups = IdentityManagerModuleImpl.ldapSearch(ctx, search.toString());
            } finally {
                ctx.close();
            }
            for (SearchResult searchResult : ldapGroups) {
            	GroupBMPLocal group = findByExternalId(searchResult.getNameInNamespace());
            	if (group != null){
            		// A row passes the parent filter only when parentID is null or equals its
            		// stored parent id, so only direct children of that parent are kept, not
            		// deeper descendants.
            		if(parentID == null || (parentID != null && parentID.equals(group.getParentGroupId()))){
            			groups.add(LDAPUtils.convertLDAPtoIM(group, searchResult.getAttributes(), NAME_ATTRIBUTE, DESCRITION_ATTRIBUTE));
            		}                    
            	}
               ((Context) searchResult.getObject()).close();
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
	 * Retrieves the group children.
	 * 
	 * @param groupId
	 *  The parent group id
	 * @return
	 *  The children for the groupId introduced
	 * @throws ModuleException
	 */
	@Override
    public ArrayList<IMGroup> getChildGroups(Short groupId) throws ModuleException {
		ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();
        try {
            // Rows without an external id have no directory entry and are skipped. Each remaining
            // group is read through getById; if one fails, the error is logged at debug level and
            // that group is left out, so the list can be partial. Unlike the other list methods,
            // this one returns its list unsorted.
            UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
            ArrayList<GroupData> groups = usrLocal.getSubGroupsIncluded(groupId);
            for (GroupData group : groups) {
            	if (group.getExternalId() != null) {
            		try {
            			imGroups.add(this.getById(group.getGroupId()));
            		} catch (Exception e) {
            			DIFLogger.getLogger().debug(e);
            		}
            	}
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
	 * Checks if the group active directory DN exists.
	 * 
     * @param externalId
     *  The external id of the group
     * @return
     * true/false depending if the external id (active directory DN) exists or not
     * @throws ModuleException
	 */
	@Override
	public boolean groupExistsOnExternal(String externalId) throws ModuleException {
		boolean result = false;
		try{
            LdapContext ctx = LDAPUtils.getDirContext();
            Object obj;
            try {
                // Any NamingException, whether the DN is unknown or the connection or lookup
                // fails, yields false.
                obj = ctx.lookup(externalId);
            } finally {
                ctx.close();
            }
            result = obj != null;				
		} catch (NamingException e){
			result = false;
		}			
		return result;
	}

	/**
	 * Deletes the group from both identity manager providers (external and GIAF). 
	 * 
	 * @param groupId
	 *  The group id
	 * @throws ModuleException
	 */
	@Override
    public void remove(Short groupId) throws ModuleException {
		if(!"FALSE".equals(LDAPConfigurations.getReadOnly())){
        	throw new ModuleException("Operation not allowed. Ldap properties in read only mode.");
           }
		try {
			GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));
			// The row's data is copied before removal, so the row can be recreated under the same
			// id if the directory delete fails.
			GroupData groupDataBackup = group.getData();
			// The row is removed first. An EJBException or RemoveException here stops the method
			// before the directory is touched.
			group.remove();
			try {
	            LdapContext ctx = LDAPUtils.getDirContext();
	            try {
	                // Any exception from connecting, deleting or closing triggers the restore
	                // below.
	                ctx.destroySubcontext(groupDataBackup.getExternalId());
	            } finally {
	                ctx.close();
	            }
			} catch (Exception e) {
				try {
		            // Recreates the row from the backup, under its own id. The original directory error is rethrown
		            // whether or not this succeeds.
		            GroupBMPData data = new GroupBMPData();
		            data.setGroupId(groupDataBackup.getGroupId());
		            data.setName(groupDataBackup.getName());
		            data.setExternalId(groupDataBackup.getExternalId());
		            data.setInternal(groupDataBackup.getInternal());
		            data.setParentGroupId(groupDataBackup.getParentGroupId());
		            data.setBaseGroup(groupDataBackup.getBaseGroup());
		            data.setDescription(groupDataBackup.getDescription());
		            GroupBMPUtil.getLocalHome().create(data);
					throw new ModuleException(e);
				} catch (CreateException e1) {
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
	 * Update the group attributes, except the group name after it is created on the active directory
	 * Active directory Cannot rename the CN of the group once it's created
	 * 
	 * @param newGroup
	 *  The group to be updated
	 * @throws ModuleException
	 */
	@Override
    public void update(IMGroup newGroup) throws ModuleException {    	
        if(!"FALSE".equals(LDAPConfigurations.getReadOnly())){
        	throw new ModuleException("Operation not allowed. Ldap properties in read only mode.");
           }
		try {
			GroupLocalHome home = GroupUtil.getLocalHome();  	
			GroupLocal group = home.findByPrimaryKey(new GroupPK(newGroup.getGroupId()));
			
			// Only sAMAccountName and description are replaced. The CN and the row's stored name
			// stay as they are, so a new name shows only in the directory's account name.
			ModificationItem[] mods = new ModificationItem[2];
			
			// Active directory Cannot rename the CN of the group once it's created
			mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("sAMAccountName", newGroup.getName()));
			mods[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("description", newGroup.getDescription()));

			LdapContext ctxToModify = LDAPUtils.getDirContext();
			try {
				// Attribute changes reach the directory before any move, and they are not undone
				// if the move below fails.
				ctxToModify.modifyAttributes(group.getExternalId(), mods);
			} finally {
				ctxToModify.close();
			}
			
            // A move needs the configuration flag and a non-null parent that differs from the
            // current one. Groups of one tree share the base group's container, so the DN may
            // stay; the entry is renamed only when it changes, and the new parent is stored either way.
            if (LDAPUtils.getDIF2LDAPConfigurations().getAllowDistinguishedNameModifications()){
				if ((newGroup.getParentGroupId() != null) && (!newGroup.getParentGroupId().equals(group.getParentGroupId()))){
					String oldGroupDN = group.getExternalId();
			        Short oldParentGroupId = group.getParentGroupId();
					// The new DN uses the new name and the container of the new parent's base
					// group. For example, the name Team in a tree whose base group is
					// CN=Base,OU=G,DC=x gives CN=Team,OU=G,DC=x.
					String newGroupDN = IdentityManagerModuleImpl.calculateDN(newGroup.getName(), newGroup.getParentGroupId());
					GroupData data = group.getData();
					data.setExternalId(newGroupDN);
					data.setParentGroupId(newGroup.getParentGroupId());
					// The row is changed before the rename; if the rename fails, the catch below
					// writes the old DN and parent back.
					group.setData(data);						
					try {
						if (!oldGroupDN.equals(newGroupDN)){
							LdapContext ctxToRename = LDAPUtils.getDirContext();
							try {
								ctxToRename.rename(oldGroupDN, newGroupDN);
							} finally {
								ctxToRename.close();
							}
						}
					} catch (Exception e) {
						// Re-reads the row's data so that only the two moved fields are reverted.
						data = group.getData();
						data.setExternalId(oldGroupDN);
						data.setParentGroupId(oldParentGroupId);
						group.setData(data);
						throw new ModuleException(e);
					}  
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
}
