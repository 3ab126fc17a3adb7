package modules.identitymanager.interfaces;

import java.util.ArrayList;
import java.util.HashMap;

import model.transferobjects.IMUser;
import model.transferobjects.IMUserDetail;
import model.transferobjects.IMUserIterator;

import modules.exceptions.ModuleException;

import util.sql.OrderByClause;

public interface UserService {

	/**
	 * Get the information for a given user ID in the identity manager
	 * @param userId
	 * @return
	 */
	public IMUser getById(Long userId) throws ModuleException;

	/**
	 * Get all users according to a given group ID
	 * @param groupId
	 * @param name
	 * @param loginname
	 * @param orderByClaused
	 * @return
	 * @throws ModuleException
	 */
	public ArrayList<IMUser> getByGroupIdAndUserAndLogin(Short groupId, String name, String loginname, OrderByClause orderByClaused) throws ModuleException;

	/**
	 * Count all users according to a given group ID and it's a name
	 * @param groupId
	 * @param name
	 * @param loginname
	 * @return
	 * @throws ModuleException
	 */
	public int count(Short groupId, String name, String loginname) throws ModuleException;

	/**
	 * Get information for a specific user by given their login name
	 * @param loginname
	 * @return
	 */
	public IMUser getByLoginname(String loginname) throws ModuleException;

	/**
	 * Adds a user to a given group
	 * @param groupId
	 * @param userId
	 */
	public void addGroup(Short groupId, Long userId) throws ModuleException;

	/**
	 * Create a new user in the identity manager
	 * @param user
	 * @param password
	 * @return
	 */
	public IMUser create(IMUser user, String password) throws ModuleException;

	/**
	 * Create an Identity Manager representation of an external user based in it's information to a given group ID
	 * @param loginName
	 * @param groupId
	 * @return
	 * @throws ModuleException
	 */
	public IMUser createBasedInExternalUser(String loginName, Short groupId) throws ModuleException;

	/**
	 * Create an Identity Manager representation of an internal user based in the information of an external user
	 * @param uniqueIdentifier
	 * @throws ModuleException
	 */
	public void createBasedInInternalUser(Long uniqueIdentifier) throws ModuleException;

	/**
	 * Get the information for a given login name and password in the identity manager
	 * @param loginName
	 * @param password
	 * @return IMUser
	 * @throws ModuleException
	 */
	public IMUser getByLoginnameAndPassword(String loginName, String password) throws ModuleException;

	/**
	 * Returns true if the password exists and the login name also exists
	 * @param loginName
	 * @param password
	 * @return Boolean
	 * @throws ModuleException
	 */
	public Boolean canAuthenticateOnExternalSystem(String loginName, String password) throws ModuleException;

	/**
	 * Get an array list of groups for a given user ID. If the user exists but doesn't belongs to any group it returns an empty array list
	 * @param userId
	 * @return
	 * @throws ModuleException
	 */
	public ArrayList<Short> getGroups(Long userId) throws ModuleException;

	/**
	 * Removes a user from a given group, this method must check if user belongs to the group and then remove acordingly 
	 * @param groupId
	 * @param userId
	 */
	public void removeGroup(Short groupId, Long userId) throws ModuleException;

	/**
	 * Get an array list of users for a given details set.
	 * @param details
	 * @return
	 * @throws ModuleException
	 */
	public ArrayList<IMUser> getByDetails(HashMap<String, String> details) throws ModuleException;

	/**
	 * Remove an existing user from the identity manager
	 * @param userId
	 */
	public void remove(Long userId) throws ModuleException;

	/**
	 * Update the information for a given user ID in the identity manager
	 * @param user
	 */
	public void update(IMUser user) throws ModuleException;

	/**
	 * Get the user information for a given user ID from the identity manager
	 * @param userId
	 * @return
	 */
	public ArrayList<IMUserDetail> getDetails(Long userId) throws ModuleException;

	/**
	 * Create details for a given user
	 * @param userId
	 * @param details
	 */
	public void createDetails(Long userId, HashMap<String, String> details) throws ModuleException;

    /**
     * This method should UPDATE the detail that is setted for a given user in the identity manager
     * @param userId
     * @param detail
     * @param value
     * @throws ModuleException
     */
    public void updateDetail(Long userId, String detail, String value)  throws ModuleException;

    /**
     * This method should CHANGE the detail that is setted for a given user in the identity manager
     * @param userId
     * @param detail
     * @param value
     * @throws ModuleException
     */
    public void changeDetail(Long userId, String detail, String value)  throws ModuleException;

	/**
	 * Get an iterator of all users for a given module instance
	 * @return
	 */
	public IMUserIterator getAll() throws ModuleException;

	/**
	 * Get password of a given user id
	 * @param userId
	 * @return
	 * @throws ModuleException
	 */
	public String getUserPassword(Long userId) throws ModuleException;

	/**
	 * Get an array list of user for a given mail address
	 * @param email
	 * @return
	 * @throws ModuleException
	 */
	public ArrayList<IMUser> getUsersByEmail(String email) throws ModuleException;

	/**
	 * Updates user password
	 * @param userId
	 * @param newPassword
	 * @throws ModuleException
	 */
	public void updatePassword(Long userId, String newPassword) throws ModuleException;

}
