/*
 * Exposes directory groups as IMGroup objects by handing every read and write to a
 * UserGroupSessionLocal bean, obtained from its local home on each call. No state is kept between
 * calls. List methods turn each GroupData into an IMGroup, and all of them except getChildGroups
 * sort the result by IMGroup's natural ordering. Checked naming, creation, finder and removal
 * exceptions are wrapped in ModuleException, so callers handle only that type. The two
 * createBasedInInternalGroup overloads and groupExistsOnExternal always throw, and main generates
 * and sorts sample groups to show the ordering.
 */
package modules.identitymanager.implementation.difdirectory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;
import javax.naming.NamingException;

import model.ejb.session.UserGroupSessionLocal;
import model.ejb.session.UserGroupSessionUtil;
import model.interfaces.GroupData;
import model.transferobjects.IMGroup;

import modules.exceptions.ModuleException;
import modules.identitymanager.implementation.masterimpl.GroupServiceMasterImpl;

/**
 * Base implementation with DIF Directory groups.
 * 
 */
public class GroupServiceImpl extends GroupServiceMasterImpl {

	/**
	 * Returns null rather than throwing when the session finds no group for the id, so callers
	 * must check the result.
	 */
	public IMGroup getById(Short groupId) throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			GroupData group = usrLocal.getGroup(groupId);
			if(group == null) return null;
			return new IMGroup(group);
		} catch (CreateException e) {
			throw new ModuleException(e);
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		}
	}

	/**
	 * Copies the session's sub-group list into IMGroup objects in the order the session returns
	 * them, with no sorting.
	 */
	public ArrayList<IMGroup> getChildGroups(Short groupId) throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			ArrayList<GroupData> groups = usrLocal.getSubGroupsIncluded(groupId);
			ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();
			for (GroupData group: groups) imGroups.add(new IMGroup(group));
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
	 * Sorting needs IMGroup to be Comparable. The size check only skips sorting an empty list, and
	 * the result would be the same without it.
	 */
	public ArrayList<IMGroup> getByNameAndParent(String name, Short parentID) throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			ArrayList<GroupData> groups = usrLocal.getGroupsByNameAndParentID(name, parentID);
			ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();
			for (GroupData group: groups) imGroups.add(new IMGroup(group));
			
			//ordena por nome
			if(imGroups.size()>0) 
				Collections.sort( imGroups );
			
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
	 * Same lookup as getByNameAndParent with a null parent id. What null means as a filter is left
	 * to the session bean. Sorting an empty list is harmless, so this method needs no size check.
	 */
	public ArrayList<IMGroup> getByName(String name) throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			ArrayList<GroupData> groups = usrLocal.getGroupsByNameAndParentID(name, null);
			ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();
			for (GroupData group: groups) imGroups.add(new IMGroup(group));
			//ordena por nome
			Collections.sort( imGroups );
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
	 * Besides finder failures, a RemoveException from the delete is also wrapped in
	 * ModuleException.
	 */
	public void remove(Short groupId) throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			usrLocal.deleteGroup(groupId);
		} catch (CreateException e) {
			throw new ModuleException(e);
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		} catch (RemoveException e) {
			throw new ModuleException(e);
		}
	}

	/**
	 * Fetches every group, wraps each one and sorts the whole list, so its cost grows with the
	 * total number of groups.
	 */
	public ArrayList<IMGroup> getAll() throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			ArrayList<GroupData> groups = usrLocal.getAllGroups();
			ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();
			for (GroupData group: groups) imGroups.add(new IMGroup(group));
			//ordena por nome
			if(imGroups.size()>0) 
				Collections.sort( imGroups );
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
	 * Only name, description, internal flag and parent id are passed on, so the group id on the
	 * argument is ignored and is not set from the new group.
	 */
	public void create(IMGroup group) throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			usrLocal.createGroup(group.getName(), group.getDescription(), group.getInternal(), group.getParentGroupId());
		} catch (CreateException e) {
			throw new ModuleException(e);
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		}
	}
	
	/**
	 * Not supported here: it always throws, so callers must not rely on it with this
	 * implementation.
	 */
	public void createBasedInInternalGroup(Short groupId) throws ModuleException {
		throw new ModuleException("This method is not supported by this implementation!");
	}

	/**
	 * The group id picks the record to change, and the other four fields are all passed in, so
	 * each of them is overwritten.
	 */
	public void update(IMGroup group) throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			usrLocal.updateGroup(
					group.getGroupId(), 
					group.getName(), 
					group.getDescription(),
					group.getInternal(),
					group.getParentGroupId()
				);
		} catch (CreateException e) {
			throw new ModuleException(e);
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		}
	}
	
	/**
	 * Base groups are chosen by the session bean, and this method only wraps and sorts them.
	 */
	public ArrayList<IMGroup> getBaseGroups() throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			ArrayList<GroupData> groups = usrLocal.getBaseGroups();
			ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();
			for (GroupData group: groups) imGroups.add(new IMGroup(group));
			//ordena por nome
			if(imGroups.size()>0) 
				Collections.sort( imGroups );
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
	 * Always throws, because this implementation keeps no external group ids to check.
	 */
	public boolean groupExistsOnExternal(String externalId) throws ModuleException {
		throw new ModuleException("This method is not supported by this implementation!");
	}
	
	public void createBasedInInternalGroup(Short groupId, String externalId) throws ModuleException {
		throw new ModuleException("This method is not supported by this implementation!");
	}
	
	/**
	 * Builds 6000 groups with random three-character names, then prints the names before and after
	 * sorting to show the natural ordering.
	 */
	public static void main(String[] args){
		ArrayList<IMGroup> lista = new ArrayList<IMGroup>();
		for(int i = 0; i< 6000;i++){
			Random r = new Random();
			String name = "" + (char)nextInt(r, 65,90) + (char)nextInt(r, 97,122) + (char)nextInt(r, 48,57);
			IMGroup group = new IMGroup();
			// Ids run from 0 to 5999, which fits in a Short.
			group.setGroupId(new Short(i+""));
			group.setName(name);
			lista.add(group);
		}
		System.out.println("Antes:\n");
		for(IMGroup groupObj : lista)
			System.out.println(groupObj.getName());
		// Sorts in place using IMGroup's compareTo.
		Collections.sort( lista );
		System.out.println("Depois:\n");
		for(IMGroup groupObj : lista)
			System.out.println(groupObj.getName());
	}
	
	/**
	 * Returns a value with both bounds included. For example, lower 48 and higher 57 give
	 * r.nextInt(10), so 0..9 shifted to 48..57.
	 */
	public static int nextInt(Random r, int lower, int higher) { 
    	// The +1 includes the upper bound, because Random.nextInt(n) excludes n.
    	return lower + r.nextInt(higher - lower + 1); //lower to higher
	}
}
