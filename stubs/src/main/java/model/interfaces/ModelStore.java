// Stand-in for the host application's data model: the one in-memory store of group, user, membership and detail rows.
package model.interfaces;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.ejb.CreateException;

/**
 * The rows live in static fields for the life of the JVM, in id order. Every method is synchronized
 * and hands out copies: a changed value object changes no row until it is written back.
 */
public final class ModelStore {

	private static final Map<Short, GroupData> groups = new LinkedHashMap<Short, GroupData>();
	private static final Map<Long, UserData> users = new LinkedHashMap<Long, UserData>();
	private static final ArrayList<UserGroupData> memberships = new ArrayList<UserGroupData>();
	private static final ArrayList<UserDetailData> details = new ArrayList<UserDetailData>();
	private static short lastGroupId;
	private static long lastUserId;

	private ModelStore() {
	}

	/**
	 * Group names are unique under one parent (the key groups_ukey). A group without a parent is a
	 * base group. A row keeps the id it is given (a row being restored), else it takes the next one.
	 */
	public static synchronized GroupData createGroup(GroupData data) throws CreateException {
		for (GroupData row : groups.values()) {
			if (Objects.equals(row.getParentGroupId(), data.getParentGroupId()) && Objects.equals(row.getName(), data.getName())) {
				throw new CreateException("duplicate key value violates unique constraint \"groups_ukey\"");
			}
		}
		GroupData row = new GroupData(data);
		row.setGroupId(data.getGroupId() == null ? ++lastGroupId : data.getGroupId());
		row.setBaseGroup(row.getParentGroupId() == null);
		groups.put(row.getGroupId(), row);
		return new GroupData(row);
	}

	/** Null when there is no such group. */
	public static synchronized GroupData getGroup(Short groupId) {
		GroupData row = groups.get(groupId);
		return row == null ? null : new GroupData(row);
	}

	public static synchronized ArrayList<GroupData> getGroups() {
		ArrayList<GroupData> result = new ArrayList<GroupData>();
		for (GroupData row : groups.values()) {
			result.add(new GroupData(row));
		}
		return result;
	}

	/** Writes the values to the group with this id; false when there is none. */
	public static synchronized boolean setGroup(Short groupId, GroupData data) {
		if (!groups.containsKey(groupId)) {
			return false;
		}
		GroupData row = new GroupData(data);
		row.setGroupId(groupId);
		row.setBaseGroup(row.getParentGroupId() == null);
		groups.put(groupId, row);
		return true;
	}

	public static synchronized boolean removeGroup(Short groupId) {
		return groups.remove(groupId) != null;
	}

	public static synchronized UserBMPData createUser(UserData data) {
		UserData row = new UserData(data);
		row.setUserId(data.getUserId() == null ? ++lastUserId : data.getUserId());
		users.put(row.getUserId(), row);
		return new UserBMPData(row);
	}

	/** Null when there is no such user. */
	public static synchronized UserBMPData getUser(Long userId) {
		UserData row = users.get(userId);
		return row == null ? null : new UserBMPData(row);
	}

	public static synchronized ArrayList<UserBMPData> getUsers() {
		ArrayList<UserBMPData> result = new ArrayList<UserBMPData>();
		for (UserData row : users.values()) {
			result.add(new UserBMPData(row));
		}
		return result;
	}

	/** Writes the values to the user with this id; false when there is none. */
	public static synchronized boolean setUser(Long userId, UserData data) {
		if (!users.containsKey(userId)) {
			return false;
		}
		UserData row = new UserData(data);
		row.setUserId(userId);
		users.put(userId, row);
		return true;
	}

	public static synchronized boolean removeUser(Long userId) {
		return users.remove(userId) != null;
	}

	public static synchronized ArrayList<UserGroupData> getMemberships() {
		return new ArrayList<UserGroupData>(memberships);
	}

	public static synchronized void addMembership(Short groupId, Long userId) {
		for (UserGroupData row : memberships) {
			if (Objects.equals(row.getGroupId(), groupId) && Objects.equals(row.getUserId(), userId)) {
				return;
			}
		}
		memberships.add(new UserGroupData(groupId, userId));
	}

	/** A null group or user stands for any. */
	public static synchronized void removeMemberships(Short groupId, Long userId) {
		for (Iterator<UserGroupData> rows = memberships.iterator(); rows.hasNext();) {
			UserGroupData row = rows.next();
			if ((groupId == null || groupId.equals(row.getGroupId()))
					&& (userId == null || userId.equals(row.getUserId()))) {
				rows.remove();
			}
		}
	}

	/** A user has one value per key: false when the key is taken. */
	public static synchronized boolean addDetail(Long userId, String key, String value) {
		if (findDetail(userId, key) != null) {
			return false;
		}
		details.add(new UserDetailData(userId, key, value));
		return true;
	}

	public static synchronized ArrayList<UserDetailData> getDetails(Long userId) {
		ArrayList<UserDetailData> result = new ArrayList<UserDetailData>();
		for (UserDetailData row : details) {
			if (Objects.equals(row.getUserId(), userId)) {
				result.add(new UserDetailData(row.getUserId(), row.getKey(), row.getValue()));
			}
		}
		return result;
	}

	/** False when the user has no such key. */
	public static synchronized boolean setDetail(Long userId, String key, String value) {
		UserDetailData row = findDetail(userId, key);
		if (row != null) {
			row.setValue(value);
		}
		return row != null;
	}

	/** A null key stands for all of the user's details. False when none was removed. */
	public static synchronized boolean removeDetails(Long userId, String key) {
		boolean removed = false;
		for (Iterator<UserDetailData> rows = details.iterator(); rows.hasNext();) {
			UserDetailData row = rows.next();
			if (Objects.equals(row.getUserId(), userId) && (key == null || key.equals(row.getKey()))) {
				rows.remove();
				removed = true;
			}
		}
		return removed;
	}

	private static UserDetailData findDetail(Long userId, String key) {
		for (UserDetailData row : details) {
			if (Objects.equals(row.getUserId(), userId) && Objects.equals(row.getKey(), key)) {
				return row;
			}
		}
		return null;
	}
}
