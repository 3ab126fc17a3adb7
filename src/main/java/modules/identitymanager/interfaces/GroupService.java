package modules.identitymanager.interfaces;

import java.util.ArrayList;

import model.transferobjects.IMGroup;

import modules.exceptions.ModuleException;

/**
 * Group contract of an identity manager module, reached through IdentityManagerModule.group().
 * That accessor is documented to return null when the service is not available, so callers check
 * for null before use. Group ids are Short throughout, including the value getByUniqueIdentifier
 * returns, while UserService keys users by Long. Every method declares ModuleException. getByName
 * and getByNameAndParent are documented as regular-expression searches, so a name containing
 * pattern characters is not matched literally. The two createBasedInInternalGroup overloads differ
 * only by the extra name argument.
 */
public interface GroupService {

	/**
	 * Returns an array list of IMGroup objects that have no parent
	 * @return
	 * @throws ModuleException
	 */
	public ArrayList<IMGroup> getBaseGroups() throws ModuleException;
	
	/**
	 * Returns an array list of IMGroup objects that are the children for a given group ID
	 * @param groupId
	 * @return
	 */
	public ArrayList<IMGroup> getChildGroups(Short groupId) throws ModuleException;

	/**
	 * Returns information for a given group ID
	 * @param groupId
	 * @return
	 * @throws ModuleException
	 */
	public IMGroup getById(Short groupId) throws ModuleException;

	/**
	 * Returns all information for all groups
	 * @return
	 * @throws ModuleException
	 */
	public ArrayList<IMGroup> getAll() throws ModuleException;

	/**
	 * Returns an array list of IMGroup objects according to a regular expression search whose name field matches given name
	 * parameter.
	 * @param name
	 * @return
	 * @throws ModuleException
	 */
	public ArrayList<IMGroup> getByName(String name) throws ModuleException;

	/**
	 * Returns an array list of IMGroup objects according to a regular expression search whose name field matches given name
	 * parameter and a parent id
	 * @param name
	 * @param parentId
	 * @return
	 * @throws ModuleException
	 */
	public ArrayList<IMGroup> getByNameAndParent(String name, Short parentId) throws ModuleException;

	/**
	 * Create an Identity Manager representation of an internal group based in the information of an external group
	 * @param groupId
	 * @throws ModuleException
	 */
	public void createBasedInInternalGroup(Short groupId) throws ModuleException;

	/**
	 * Create an Identity Manager representation of an internal group based in the information of an external group
	 * @param groupId
	 * @param name
	 * @throws ModuleException
	 */
	public void createBasedInInternalGroup(Short groupId, String name) throws ModuleException;

	/**
	 * Create a new group in the identity manager
	 * @param group
	 */
	public void create(IMGroup group) throws ModuleException;

	/**
	 * Update the information for a given group in the identity manager
	 * @param group
	 */
	public void update(IMGroup group) throws ModuleException;

	/**
	 * Remove an existing group from the identity manager
	 * @param groupId
	 */
	public void remove(Short groupId) throws ModuleException;

    /**
	 * Check if a group exists on the external system by getting the group identified by unique identifier
	 * @param uniqueIdentifier
	 * @return
	 * @throws ModuleException
	 */
	public Short getByUniqueIdentifier(Short uniqueIdentifier) throws ModuleException;

	/**
	 * Returns all parents with its ancestors for a certain group
	 * @param groupId
	 * @return
	 * @throws ModuleException
	 */
	public ArrayList<Short> getParentGroups(Short groupId) throws ModuleException;

	/**
	 * Check if a certain group exists on the external system for a given group name
	 * @param name
	 * @return
	 * @throws ModuleException
	 */
	public boolean groupExistsOnExternal(String name) throws ModuleException;

	/**
	 * Check if a certain group can be deleted
	 * @param groupId
	 * @return
	 * @throws ModuleException
	 */
	public boolean canDelete(Short groupId) throws ModuleException;
}
