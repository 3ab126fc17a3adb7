package modules.identitymanager.implementation.openldapdirectory;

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

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

/**
 * Groups are stored twice: as groupOfNames entries in the directory and as local rows whose
 * external id holds the entry's DN. Every write method refuses to run unless the read-only setting
 * is exactly "FALSE".
 */
public class GroupServiceImpl extends GroupServiceMasterImpl {

	public static final String CHILD_ATTRIBUTE = "member";

    public static final String DESCRITION_ATTRIBUTE = "description";

    private static final String GROUP_IDENTIFIER = "groupOfNames";

    /**
     * This is a bare filter body, so callers wrap it in parentheses, giving
     * "(objectClass=groupOfNames)".
     */
    public static final String IDENTIFIER = "objectClass="+GROUP_IDENTIFIER;

    public static final String NAME_ATTRIBUTE = "cn";
    
    /**
     * Escapes the characters that have a special meaning in an LDAP search filter value.
     * 
     * @param value the raw value
     * @return the escaped value
     */
    private static String escapeFilterValue(String value) {
        // Each character is handled on its own, so escaping a backslash cannot double-escape a
        // later one. For example, "a*(b" becomes "a\2a\28b". A null value throws, so callers check
        // for null or empty first.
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
     * Creates a new group in the LDAP repository.
     * 
     * @param group the new group.
     * 
     * @throws ModuleException problem creating new group.
     */
    public void create(IMGroup group) throws ModuleException {
    	
        // The match is case-sensitive and exact. Null, "false" or any other value counts as
        // read-only.
        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new ModuleException("Operation not allowed. Ldap properties in read only mode.");
        }
        
        Attributes attrs = new BasicAttributes(true);
        
        try {
            // The parent group id decides which container the DN is placed in. See calculateDN.
            String dn = IdentityManagerModuleImpl.calculateDN(group.getName(), group.getParentGroupId());
            
            GroupBMPData data = new GroupBMPData();
            data.setName(group.getName());
            data.setExternalId(dn);
            data.setInternal(group.getInternal());
            data.setParentGroupId(group.getParentGroupId());

            // The local row is created before the directory entry. If the directory step fails for
            // any reason, the row is removed again so that no row points at a missing entry.
            GroupBMPLocal newGroup = GroupBMPUtil.getLocalHome().create(data);
            try {
                attrs.put("objectClass", GROUP_IDENTIFIER);
                // groupOfNames requires at least one member value, so an empty placeholder value
                // is written.
                attrs.put(CHILD_ATTRIBUTE, "");
                attrs.put(NAME_ATTRIBUTE, group.getName());
                attrs.put(DESCRITION_ATTRIBUTE, group.getDescription());
                
                LdapContext ctx = LDAPUtils.getDirContext();
                try {
                    ctx.createSubcontext(dn, attrs).close();
                } finally {
                    ctx.close();
                }
                
            } catch(Exception e) {
            	e.printStackTrace();
            	try{
                    GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(newGroup.getGroupId())).remove();
            	} catch(EJBException e1) {
                    throw new ModuleException(e);
            	} catch(RemoveException e1) {
                    throw new ModuleException(e);
            	}
            	throw new ModuleException(e);
            }            
        } catch(NamingException e) {
            throw new ModuleException(e);
        } catch(FinderException e) {
            throw new ModuleException(e);
        } catch(CreateException e) {
            throw new ModuleException(e);
        }        
    }

	/**
	 * Creates a new group in the external system based in an internal group
	 * data
	 * 
	 * @param groupId
	 * 
	 * @throws ModuleException
	 */
    public void createBasedInInternalGroup(Short groupId) throws ModuleException {
        
        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new ModuleException("Operation not allowed. Ldap properties in read only mode.");
        }
        
        Attributes attrs = new BasicAttributes(true);

        try {
	        GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId)); 	        
	        String name = group.getName();	        
	        // The returned DN may carry an alternative name if the first one was taken. Only that
	        // returned DN is stored as the external id.
	        String dn = createGroupOnExternal(attrs, group, name);   	        	        
	        GroupData groupData = group.getData();
	        groupData.setExternalId(dn);
	        group.setData(groupData);	        
        } catch(NamingException e) {
            throw new ModuleException(e);
        } catch(FinderException e) {
            throw new ModuleException(e);
        } catch(CreateException e) {
            throw new ModuleException(e);
        } 
        
    }

    public void createBasedInInternalGroup(Short groupId, String dn) throws ModuleException {
        
        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new ModuleException("Operation not allowed. Ldap properties in read only mode.");
        }
        
        Attributes attrs = new BasicAttributes(true);

        try {
	        GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));
            
	        // Rdn.escapeValue keeps separators in the name from splitting the DN. For example,
	        // "A,B" becomes "A\,B".
	        String groupdn = "CN=" + Rdn.escapeValue(group.getName()) + "," + dn;
	        String groupName = group.getName();
	        
            LdapContext ctx = LDAPUtils.getDirContext();
	        
            try {
	            // look for a DN that is not yet in use
	            boolean validDN = false;
	            // A successful list means the DN is already in use, so another name is generated. Only
	            // NameNotFoundException ends the loop. Any other naming error propagates and nothing
	            // is created.
	            while(!validDN) {
	        	    try {
	        		    ctx.list(groupdn).close();
	        		    groupName = LDAPUtils.generateAlternativeName(groupName);
	        		    groupdn = "CN=" + Rdn.escapeValue(groupName) + "," + dn;
	        	    } catch(NameNotFoundException e) {
	        		    validDN = true;
	        	    }
	            }
	        
                attrs.put("objectClass", GROUP_IDENTIFIER);
                attrs.put(CHILD_ATTRIBUTE, "");
                attrs.put(NAME_ATTRIBUTE, groupName);
                // When the description is null or empty, the group name is written instead.
                attrs.put(DESCRITION_ATTRIBUTE, (group.getDescription() != null && group.getDescription().length() > 0 ? group.getDescription() : group.getName()));
            
                ctx.createSubcontext(groupdn, attrs).close();
            } finally {
                ctx.close();
            }
            
            // The external id is stored only after the entry exists, so a failed create leaves the
            // local row unchanged.
            GroupData groupData = group.getData();
            groupData.setExternalId(groupdn);
	        group.setData(groupData);	        
        } catch(NamingException e) {
            throw new ModuleException(e);
        } catch(FinderException e) {
            throw new ModuleException(e);
        } 
        
    }
    
    /**
	 * Private method used to create the group in the external system
	 * 
	 * @param attrs
	 * @param group
	 * @param name
	 * @return the DN of the created group
	 * @throws NamingException
	 * @throws FinderException
	 * @throws CreateException
	 */
	private String createGroupOnExternal(Attributes attrs, GroupLocal group, String name) throws NamingException, FinderException, CreateException {
		
		// attrs is reused across retries. put replaces the earlier cn, so each attempt writes the
		// current name.
		try {
			String dn = IdentityManagerModuleImpl.calculateDN(name, group.getParentGroupId());
			attrs.put("objectClass", GROUP_IDENTIFIER);
            attrs.put(CHILD_ATTRIBUTE, "");
            attrs.put(NAME_ATTRIBUTE, name);
            attrs.put(DESCRITION_ATTRIBUTE, (group.getDescription() != null && group.getDescription().length() > 0 ? group.getDescription() : group.getName()));
            
            LdapContext ctx = LDAPUtils.getDirContext();
            try {
                ctx.createSubcontext(dn, attrs).close();
            } finally {
                ctx.close();
            }
            
            return dn;
		} catch (NameAlreadyBoundException e) {
			// This recurses with a new name until one is not already bound. Any other naming error
			// propagates.
			return createGroupOnExternal(attrs, group, LDAPUtils.generateAlternativeName(name));
		} 
	}

    /**
     * Retrieves all the existing groups in the LDAP repository.
     * Note that exist external groups that do not have an entry in the local DB. Such groups are skipped.
     * 
     * @return group ArrayList
     * 
     * @throws ModuleException problem loading groups.
     */
    public ArrayList<IMGroup> getAll() throws ModuleException {
    
        ArrayList<IMGroup> groups = new ArrayList<IMGroup>();
        
        try {
            String search = "(" + IDENTIFIER + ")";
            
            LdapContext ctx = LDAPUtils.getDirContext();
            try {
                // The search runs from the general base DN, not the groups base DN.
                List<SearchResult> ldapGroups = IdentityManagerModuleImpl.ldapSearch(ctx, search);
            
                for(SearchResult result : ldapGroups) {
            	
            	    // Directory groups without a local row are left out of the result.
            	    GroupBMPLocal group = findByExternalId(result.getNameInNamespace());
            	    if(group != null) {
            		    groups.add(LDAPUtils.convertLDAPtoIM(group, result.getAttributes(), NAME_ATTRIBUTE, DESCRITION_ATTRIBUTE));
            	    }
            	    ((Context)result.getObject()).close();
                }
            
            } finally {
                ctx.close();
            }
            
            // The order comes from IMGroup's natural ordering.
            if(groups.size() > 0) {
            	Collections.sort(groups);
            }
            
        } catch(NamingException e) {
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
     * Retrieves all the base groups.
     * 
     * @return group groups ArrayList
     * 
     * @throws ModuleException problem loading groups.
     */
    public ArrayList<IMGroup> getBaseGroups() throws ModuleException {

        ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();
        
        try {
            UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
            ArrayList<GroupData> groups = usrLocal.getBaseGroups();
            for(GroupData group : groups) {
                // Each base group costs one directory read. A base group whose DN is missing in
                // the directory fails the whole call.
                imGroups.add(getById(group.getGroupId()));
            }
            
            if(imGroups.size() > 0) {
            	Collections.sort(imGroups);
            }
            
        } catch(CreateException e) {
            throw new ModuleException(e);
        } catch(NamingException e) {
            throw new ModuleException(e);
        } catch (FinderException e) {
            throw new ModuleException(e);
        }
        
        return imGroups;
    }

    /**
     * Retrieves the group that has the given id.
     * 
     * @param groupId the Group id for serching.
     * 
     * @return loaded group.
     * 
     * @throws ModuleException problem loading group/s.
     */
    public IMGroup getById(Short groupId) throws ModuleException {

        IMGroup imGroup = null;
        
        try {
            GroupBMPLocal group = GroupBMPUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));
            
            LdapContext ctx = LDAPUtils.getDirContext();
            try {
                // A missing entry at the stored DN raises NamingException, which is wrapped in
                // ModuleException.
                imGroup = LDAPUtils.convertLDAPtoIM(group, ctx.getAttributes(group.getExternalId()), NAME_ATTRIBUTE, DESCRITION_ATTRIBUTE);
            } finally {
                ctx.close();
            }
            
        } catch(NamingException e) {
            throw new ModuleException(e);
        } catch(FinderException e) {
            throw new ModuleException(e);
        } 
                
        return imGroup;
    }

    /**
     * Retrieves all the group that name is similar to the given param.
     * 
     * @param name the name for serching.
     * 
     * @return loaded groups.
     * 
     * @throws ModuleException problem loading group/s.
     */
    public ArrayList<IMGroup> getByName(String name) throws ModuleException {
    
        return getByNameAndParent(name, null);
    }

    public ArrayList<IMGroup> getByNameAndParent(String name, Short parentID) throws ModuleException {

        ArrayList<IMGroup> groups = new ArrayList<IMGroup>();

        try {
            StringBuffer search = new StringBuffer();
            
            if((name != null) && (!name.equals(""))) {
                // This is a substring match on cn. For example, "adm" gives
                // "(&(cn=*adm*)(objectClass=groupOfNames))". A null or empty name falls through to
                // the bare "(objectClass=groupOfNames)".
                search.append("("+NAME_ATTRIBUTE+"=*" + escapeFilterValue(name) + "*)");
            }
            
            if(search.length() > 0) {
                search.insert(0, "(&");
                search = search.append("(" + IDENTIFIER + ")");
                search = search.append(")");
            }else{
                search.append("");
                search = search.append("(" + IDENTIFIER + ")");
            	
            }
            
            LdapContext ctx = LDAPUtils.getDirContext();
            List<SearchResult> ldapGroups;
            try {
                ldapGroups = IdentityManagerModuleImpl.ldapSearch(ctx, search.toString());
                // The results are already held in the list, so the context can be closed before they
                // are read.
            } finally {
                ctx.close();
            }
            
            for(SearchResult result : ldapGroups) {
            	GroupBMPLocal group = findByExternalId(result.getNameInNamespace());
            	if(group != null) {
            		// A null parentID means no filtering by parent. Otherwise the parent must
            		// match exactly.
            		if(parentID == null || (parentID != null && parentID.equals(group.getParentGroupId()))) {
                        groups.add(LDAPUtils.convertLDAPtoIM(group, result.getAttributes(), NAME_ATTRIBUTE, DESCRITION_ATTRIBUTE));
            		}
            	}
            	((Context)result.getObject()).close();
            }
            
            if(groups.size() > 0) {
            	Collections.sort(groups);
            }
            
        } catch(NamingException e) {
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
     * Retrieves all the child groups that belongs to given id.
     * Note that exist external groups that do not have an entry in the local DB. This case the name can not be loaded.
     * 
     * @param groupId the Group id for serching.
     * 
     * @return loaded groups.
     * 
     * @throws ModuleException problem loading group/s.
     */
    public ArrayList<IMGroup> getChildGroups(Short groupId) throws ModuleException {

        ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();

        try {
            UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
            ArrayList<GroupData> groups = usrLocal.getSubGroupsIncluded(groupId);
            
            for(GroupData group : groups) {
            	// Sub-groups without an external id have no directory entry and are skipped, so
            	// getById is never asked to read a null DN.
            	if(group.getExternalId() != null)
            		imGroups.add(getById(group.getGroupId()));
            }
            
        } catch(NamingException e) {
            throw new ModuleException(e);
        } catch(FinderException e) {
            throw new ModuleException(e);
        } catch(CreateException e) {
            throw new ModuleException(e);
        } 
        
        return imGroups;
    }

	/**
	 * Check if the group (with the give external ID) exists on external group system.
	 * 
	 * @return true if the group exists on external group system, false otherwise
	 */
	public boolean groupExistsOnExternal(String externalId) throws ModuleException {
		
        boolean result = false;
        
        try {
        	LdapContext ctx = LDAPUtils.getDirContext();
			Object obj;
			try {
				// Any naming error, including an unreachable server, is reported as false rather than
				// thrown.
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
     * Removes the group from the LDAP repository.
     * 
     * @param groupId the group id.
     * 
     * @throws ModuleException problem removing the group.
     */
    public void remove(Short groupId) throws ModuleException {
   
        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new ModuleException("Operation not allowed. Ldap properties in read only mode.");
        }
        
        try {
            GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));

            // The data is copied before removal so the row can be rebuilt if the directory delete
            // fails.
            GroupData groupDataBackup = group.getData();
            
            // The row is removed first. If destroying the entry then fails, the row is recreated
            // from the copy, under its own id, and ModuleException is thrown in either case.
            group.remove();
            
            try {
                LdapContext ctx = LDAPUtils.getDirContext();
                try {
                    ctx.destroySubcontext(groupDataBackup.getExternalId());
                } finally {
                    ctx.close();
                }
            } catch (Exception e) {
            	try {
                    GroupBMPData data = new GroupBMPData();
                    data.setGroupId(groupDataBackup.getGroupId());
                    data.setName(groupDataBackup.getName());
                    data.setExternalId(groupDataBackup.getExternalId());
                    data.setInternal(groupDataBackup.getInternal());
                    data.setParentGroupId(groupDataBackup.getParentGroupId());
                    data.setBaseGroup(groupDataBackup.getBaseGroup());
                    data.setDescription(groupDataBackup.getDescription());

                    GroupBMPUtil.getLocalHome().create(data);
            	} catch(CreateException e1) {
            		throw new ModuleException(e);
            	}
            	throw new ModuleException(e);
            }            
        } catch(NamingException e) {
            throw new ModuleException(e);
        } catch(FinderException e) {
            throw new ModuleException(e);
        } catch(EJBException e) {
            throw new ModuleException(e);
        	
        } catch (RemoveException e) {
            throw new ModuleException(e);
		}
        
    }

    /**
     * Updates the data of a group. Only the name and description are updated . 
     * 
     * @param newGroup the modified group
     * 
     * @throws ModuleException problem updating group.
     */
	public void update(IMGroup newGroup) throws ModuleException {
    
        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new ModuleException("Operation not allowed. Ldap properties in read only mode.");
        }
		
        try {
        	GroupLocalHome home = GroupUtil.getLocalHome();
	        GroupLocal group = home.findByPrimaryKey(new GroupPK(newGroup.getGroupId())); 
			
			// The entry is renamed or moved first, only when the configuration allows DN changes
			// and a non-null parent is given: cn is the entry's RDN, so the directory refuses to
			// replace it below until the DN carries the new name.
			if(LDAPUtils.getDIF2LDAPConfigurations().getAllowDistinguishedNameModifications() && newGroup.getParentGroupId() != null) {
				// update group DN if needed
				String oldGroupDN = group.getExternalId();
				Short oldParentGroupId = group.getParentGroupId();
				String newGroupDN = IdentityManagerModuleImpl.calculateDN(newGroup.getName(), newGroup.getParentGroupId());
				// Groups under one base group share its container, so a new parent may keep the
				// DN; the new parent is stored all the same.
				if(!oldGroupDN.equals(newGroupDN) || !newGroup.getParentGroupId().equals(oldParentGroupId)) {
					// The local row is pointed at the new DN before the rename. If the rename
					// fails, the old DN and parent are restored and ModuleException is thrown.
					GroupData data = group.getData();
					data.setExternalId(newGroupDN);
					data.setParentGroupId(newGroup.getParentGroupId());
					group.setData(data);
					try{
						if(!oldGroupDN.equals(newGroupDN)) {
	                		LdapContext ctxToRename = LDAPUtils.getDirContext();
	        				try {
	        					ctxToRename.rename(oldGroupDN, newGroupDN);
	        				} finally {
	        					ctxToRename.close();
	        				}
						}
	                } catch(Exception e) {
	                	data = group.getData();
						data.setExternalId(oldGroupDN);
						data.setParentGroupId(oldParentGroupId);
						group.setData(data);
	                	throw new ModuleException(e);
	                }
				}
			}
			
			// Name and description are replaced in the directory after any rename.
			ModificationItem[] mods = new ModificationItem[2];
			mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("cn", newGroup.getName()));
			mods[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("description", newGroup.getDescription()));
			LdapContext ctxToModify = LDAPUtils.getDirContext();
			try {
				ctxToModify.modifyAttributes(group.getExternalId(), mods);
			} finally {
				ctxToModify.close();
			}
			
		} catch(NamingException e) {
            throw new ModuleException(e);
		} catch (FinderException e) {
            throw new ModuleException(e);
		} catch (CreateException e) {
            throw new ModuleException(e);
		}
    }

}
