// Stand-in for the host application's data model: the user and group session bean, over the in-memory store.
package model.ejb.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

import model.exceptions.DIFModelException;
import model.interfaces.GroupData;
import model.interfaces.ModelStore;
import model.interfaces.UserBMPData;
import model.interfaces.UserData;
import model.interfaces.UserDetailData;
import model.interfaces.UserGroupData;

import util.cripto.CryptoUtil;
import util.sql.OrderByClause;

/**
 * Rows come back as copies, in id order; a missing row read by id gives null. Passwords are kept
 * encrypted with CryptoUtil.
 */
public class UserGroupSessionLocal {

	UserGroupSessionLocal() {
	}

	public GroupData getGroup(Short groupId) throws FinderException {
		return ModelStore.getGroup(groupId);
	}

	public GroupData getGroupByIdentifier(Short identifier) throws FinderException {
		for (GroupData group : ModelStore.getGroups()) {
			if (group.getIdentifier() != null && group.getIdentifier().equals(identifier)) {
				return group;
			}
		}
		return null;
	}

	public ArrayList<GroupData> getAllGroups() throws FinderException {
		return ModelStore.getGroups();
	}

	public ArrayList<GroupData> getBaseGroups() throws FinderException {
		ArrayList<GroupData> result = new ArrayList<GroupData>();
		for (GroupData group : ModelStore.getGroups()) {
			if (group.getParentGroupId() == null) {
				result.add(group);
			}
		}
		return result;
	}

	/** The direct children of the group. */
	public ArrayList<GroupData> getSubGroupsIncluded(Short groupId) throws FinderException {
		ArrayList<GroupData> result = new ArrayList<GroupData>();
		for (GroupData group : ModelStore.getGroups()) {
			if (groupId.equals(group.getParentGroupId())) {
				result.add(group);
			}
		}
		return result;
	}

	/** The group, then its parent, up to its base group; empty when there is no such group. */
	public ArrayList<GroupData> getParentGroupsIncluded(Short groupId) throws FinderException {
		ArrayList<GroupData> result = new ArrayList<GroupData>();
		for (GroupData group = ModelStore.getGroup(groupId); group != null; group = ModelStore.getGroup(group.getParentGroupId())) {
			result.add(group);
		}
		return result;
	}

	/** The id of the group's base group; null when there is no such group. */
	public Short getGroupBaseGroup(Short groupId) throws FinderException {
		ArrayList<GroupData> groups = getParentGroupsIncluded(groupId);
		return groups.isEmpty() ? null : groups.get(groups.size() - 1).getGroupId();
	}

	/** Groups whose name matches the regular expression, under the parent (any when null). */
	public ArrayList<GroupData> getGroupsByNameAndParentID(String name, Short parentGroupId) throws FinderException {
		ArrayList<GroupData> result = new ArrayList<GroupData>();
		for (GroupData group : ModelStore.getGroups()) {
			if ((parentGroupId == null || parentGroupId.equals(group.getParentGroupId()))
					&& group.getName() != null && group.getName().matches(name)) {
				result.add(group);
			}
		}
		return result;
	}

	/** Fails naming groups_ukey when the parent already has a group of this name. */
	public GroupData createGroup(String name, String description, Boolean internal, Short parentGroupId)
			throws CreateException, FinderException {
		GroupData data = new GroupData();
		data.setName(name);
		data.setDescription(description);
		data.setInternal(internal);
		data.setParentGroupId(parentGroupId);
		return ModelStore.createGroup(data);
	}

	/** Changes the values that are not null. */
	public void updateGroup(Short groupId, String name, String description, Boolean internal, Short parentGroupId)
			throws FinderException {
		GroupData group = ModelStore.getGroup(groupId);
		if (group == null) {
			throw new ObjectNotFoundException("No group " + groupId);
		}
		if (name != null) {
			group.setName(name);
		}
		if (description != null) {
			group.setDescription(description);
		}
		if (internal != null) {
			group.setInternal(internal);
		}
		if (parentGroupId != null) {
			group.setParentGroupId(parentGroupId);
		}
		ModelStore.setGroup(groupId, group);
	}

	/** Removes the group and its memberships. */
	public void deleteGroup(Short groupId) throws FinderException, RemoveException {
		if (!ModelStore.removeGroup(groupId)) {
			throw new ObjectNotFoundException("No group " + groupId);
		}
		ModelStore.removeMemberships(groupId, null);
	}

	public UserData getUser(Long userId) throws FinderException {
		return ModelStore.getUser(userId);
	}

	public UserData getUser(String loginName) throws FinderException {
		return getUser(loginName, null, false);
	}

	/** The user with this login and this encrypted password. */
	public UserData getUser(String loginName, String password) throws FinderException {
		return getUser(loginName, password, true);
	}

	private UserData getUser(String loginName, String password, boolean withPassword) {
		for (UserData user : ModelStore.getUsers()) {
			if (loginName.equals(user.getLoginName()) && (!withPassword || password.equals(user.getPassword()))) {
				return user;
			}
		}
		return null;
	}

	/**
	 * The users of the group (as base group or member; any when null or 0) whose name and login
	 * contain the given ones, ignoring case (any when null or empty). With an OrderByClause, only
	 * its page.
	 */
	public ArrayList<UserData> getUser(Short groupId, String userName, String loginName, OrderByClause orderBy)
			throws FinderException {
		ArrayList<UserData> users = findUsers(groupId, userName, loginName);
		if (orderBy == null) {
			return users;
		}
		int from = Math.min((orderBy.getPagerQuery().getNumList() - 1) * orderBy.getRowsPerPage(), users.size());
		int to = Math.min(from + orderBy.getRowsPerPage(), users.size());
		return new ArrayList<UserData>(users.subList(from, to));
	}

	public int getUserCount(Short groupId, String userName, String loginName) throws FinderException {
		return findUsers(groupId, userName, loginName).size();
	}

	private ArrayList<UserData> findUsers(Short groupId, String userName, String loginName) {
		ArrayList<UserData> result = new ArrayList<UserData>();
		for (UserData user : ModelStore.getUsers()) {
			if ((groupId == null || groupId.intValue() == 0 || groupId.equals(user.getGroupId())
					|| isMember(groupId, user.getUserId()))
					&& contains(user.getUserName(), userName) && contains(user.getLoginName(), loginName)) {
				result.add(user);
			}
		}
		return result;
	}

	private boolean isMember(Short groupId, Long userId) {
		for (UserGroupData membership : ModelStore.getMemberships()) {
			if (membership.getGroupId().equals(groupId) && membership.getUserId().equals(userId)) {
				return true;
			}
		}
		return false;
	}

	private static boolean contains(String value, String part) {
		return part == null || part.isEmpty() || (value != null && value.toLowerCase().contains(part.toLowerCase()));
	}

	public ArrayList<UserBMPData> getAllUsers() throws FinderException {
		return ModelStore.getUsers();
	}

	public ArrayList<UserData> getUserByEmailAddress(String emailAddress) throws FinderException {
		ArrayList<UserData> result = new ArrayList<UserData>();
		for (UserData user : ModelStore.getUsers()) {
			if (emailAddress.equals(user.getEmailAddress())) {
				result.add(user);
			}
		}
		return result;
	}

	/** The users having every one of the details (key and value). */
	public ArrayList<UserBMPData> getUsers(HashMap<String, String> details) throws FinderException {
		ArrayList<UserBMPData> result = new ArrayList<UserBMPData>();
		for (UserBMPData user : ModelStore.getUsers()) {
			HashMap<String, String> userDetails = new HashMap<String, String>();
			for (UserDetailData detail : ModelStore.getDetails(user.getUserId())) {
				userDetails.put(detail.getKey(), detail.getValue());
			}
			if (userDetails.entrySet().containsAll(details.entrySet())) {
				result.add(user);
			}
		}
		return result;
	}

	/** Stores the password encrypted. */
	public UserData createUser(String loginName, String userName, Short groupId, String password, Boolean internal,
			Boolean suspension) throws CreateException, FinderException {
		UserData data = new UserData();
		data.setLoginName(loginName);
		data.setUserName(userName);
		data.setGroupId(groupId);
		data.setPassword(CryptoUtil.encript(password));
		data.setInternal(internal);
		data.setSuspension(suspension);
		return ModelStore.createUser(data);
	}

	/** Changes the values that are not null; a password is stored encrypted. */
	public void updateUser(UserData data) throws FinderException {
		UserData user = ModelStore.getUser(data.getUserId());
		if (user == null) {
			throw new ObjectNotFoundException("No user " + data.getUserId());
		}
		if (data.getLoginName() != null) {
			user.setLoginName(data.getLoginName());
		}
		if (data.getUserName() != null) {
			user.setUserName(data.getUserName());
		}
		if (data.getPassword() != null) {
			user.setPassword(CryptoUtil.encript(data.getPassword()));
		}
		if (data.getGroupId() != null) {
			user.setGroupId(data.getGroupId());
		}
		if (data.getInternal() != null) {
			user.setInternal(data.getInternal());
		}
		if (data.getSuspension() != null) {
			user.setSuspension(data.getSuspension());
		}
		if (data.getEmailAddress() != null) {
			user.setEmailAddress(data.getEmailAddress());
		}
		if (data.getExternalId() != null) {
			user.setExternalId(data.getExternalId());
		}
		ModelStore.setUser(user.getUserId(), user);
	}

	/** Removes the user with its memberships and details. */
	public void deleteUser(Long userId) throws FinderException, RemoveException {
		if (!ModelStore.removeUser(userId)) {
			throw new ObjectNotFoundException("No user " + userId);
		}
		ModelStore.removeMemberships(null, userId);
		ModelStore.removeDetails(userId, null);
	}

	public void addGroupUser(Short groupId, Long userId) throws FinderException {
		ModelStore.addMembership(groupId, userId);
	}

	/** Nothing happens when the user is not in the group. */
	public void removeGroupUser(Short groupId, Long userId) throws FinderException, RemoveException {
		ModelStore.removeMemberships(groupId, userId);
	}

	/** The user's memberships (not its base group). */
	public ArrayList<UserGroupData> getUserGroups(Long userId) throws FinderException {
		ArrayList<UserGroupData> result = new ArrayList<UserGroupData>();
		for (UserGroupData membership : ModelStore.getMemberships()) {
			if (membership.getUserId().equals(userId)) {
				result.add(membership);
			}
		}
		return result;
	}

	public ArrayList<UserDetailData> getUserDetails(Long userId) throws FinderException {
		return ModelStore.getDetails(userId);
	}

	/** A user has one value per key: fails when one of the keys is taken. */
	public void createDetails(Long userId, HashMap<String, String> details) throws DIFModelException, FinderException {
		for (Map.Entry<String, String> detail : details.entrySet()) {
			if (!ModelStore.addDetail(userId, detail.getKey(), detail.getValue())) {
				throw new DIFModelException("User " + userId + " already has the detail " + detail.getKey());
			}
		}
	}

	/** Fails when the user has no such detail. */
	public void updateDetail(Long userId, String key, String value) throws DIFModelException, FinderException {
		if (!ModelStore.setDetail(userId, key, value)) {
			throw new DIFModelException("User " + userId + " has no detail " + key);
		}
	}
}
