/*
 * Implements the user service on top of the local user and group session bean. Each supported
 * method creates a fresh UserGroupSessionLocal from the local home and delegates to it. Returned
 * UserData rows are converted to IMUser transfer objects, and every checked exception is rewrapped
 * as ModuleException. Single-user lookups return null when the session finds no user. The only
 * state kept between calls is the key constant used to decrypt stored passwords. The three
 * external-system operations always throw.
 */
package modules.identitymanager.implementation.difdirectory;

import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;
import javax.naming.NamingException;

import model.ejb.session.UserGroupSessionLocal;
import model.ejb.session.UserGroupSessionUtil;
import model.exceptions.DIFModelException;
import model.interfaces.UserBMPData;
import model.interfaces.UserData;
import model.interfaces.UserDetailData;
import model.interfaces.UserGroupData;
import model.transferobjects.IMUser;
import model.transferobjects.IMUserDetail;

import modules.exceptions.ModuleException;
import modules.identitymanager.implementation.masterimpl.UserServiceMasterImpl;

import util.cripto.CryptoUtil;
import util.sql.OrderByClause;

/**
 * Base implementation with DIF Directory users.
 * 
 */
public class UserServiceImpl extends UserServiceMasterImpl {

	/**
	 * Key passed to CryptoUtil.deencript in getUserPassword; it is the only field of this class
	 * and is read on each call.
	 */
	private final String KEY_STRING = "PLACEHOLDER_KEY";

	/**
	 * Membership is written in a single session call, and each of its checked failures is
	 * rewrapped unchanged as ModuleException.
	 */
	public void addGroup(Short groupId, Long userId) throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			usrLocal.addGroupUser(groupId, userId);
		} catch (CreateException e) {
			throw new ModuleException(e);
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		}
	}
	
	/**
	 * Always throws ModuleException, so callers must use an implementation that supports external
	 * authentication before calling this.
	 */
	public Boolean canAuthenticateOnExternalSystem(String loginName, String password) throws ModuleException {
		throw new ModuleException("This method is not supported by this implementation!");
	}
	
	/**
	 * Works as an upsert. It reads all of the user's details and scans them for the key, then
	 * either updates the existing value or creates a new one-entry detail. The key match uses
	 * String.equals, so it is case-sensitive.
	 */
	public final void changeDetail(Long userId, String detailKey, String detailValue) throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			ArrayList<UserDetailData> details = usrLocal.getUserDetails(userId);
			
			// The scan does not stop at the first match, but one match or several lead to the same
			// single updateDetail call.
			Boolean keyExists = false;
			for(UserDetailData detail:details){
				if(detail.getKey().equals(detailKey)){
					keyExists = true;
				}
			}
			
			if(keyExists){
				usrLocal.updateDetail(userId, detailKey, detailValue);
			}else{
				// Example: changeDetail(5L, "phone", "123") for a user with no "phone" detail
				// builds {phone=123} and hands it to createDetails.
				HashMap<String, String> newDetails = new HashMap<String, String>();
				newDetails.put(detailKey,detailValue);
				usrLocal.createDetails(userId, newDetails);
			}
			
		} catch (CreateException e) {
			throw new ModuleException(e);
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (DIFModelException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		}
	}
	
	/**
	 * The three filters are passed as given, so how a null filter is treated is decided by the
	 * session's getUserCount.
	 */
	public int count(Short groupId, String userName, String loginName) throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			return usrLocal.getUserCount(groupId, userName, loginName);
		} catch (CreateException e) {
			throw new ModuleException(e);
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		}
	}

	/**
	 * The password is passed to createUser exactly as received, and the returned row is wrapped in
	 * IMUser. A null row from the session yields null rather than an exception.
	 */
	public IMUser create(IMUser userData, String password) throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			UserData user = usrLocal.createUser(
					userData.getLoginName(),
					userData.getUserName(),
					userData.getGroupId(),
					password,
					userData.getInternal(),
					userData.getSuspension());
			
			if(user == null) 
				return null;
			
			return new IMUser(user);
		} catch (CreateException e) {
			throw new ModuleException(e);
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		}
	}
	
	/**
	 * Like the other external-system operations, this always throws ModuleException.
	 */
	public IMUser createBasedInExternalUser(String externalId, Short groupId) throws ModuleException {
		throw new ModuleException("This method is not supported by this implementation!");
	}
	
	public void createBasedInInternalUser(Long userId) throws ModuleException {
		throw new ModuleException("This method is not supported by this implementation!");
	}

	/**
	 * The whole map is handed to the session in one call. DIFModelException, which only the detail
	 * methods catch, is rewrapped as well.
	 */
	public final void createDetails(Long userId, HashMap<String, String> details) throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			usrLocal.createDetails(userId, details);
		} catch (CreateException e) {
			throw new ModuleException(e);
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (DIFModelException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		}
	}
	
	/**
	 * Finds matching users by their detail map, then reloads each one through getById, which costs
	 * one extra session lookup per user. If a user no longer exists at reload time, getById
	 * returns null and that null is added to the list. No match gives an empty list.
	 */
	public final ArrayList<IMUser> getByDetails(HashMap<String, String> details) throws ModuleException {
		ArrayList<IMUser> imUsers = new ArrayList<IMUser>();
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			ArrayList<UserBMPData> users = usrLocal.getUsers(details);
			for(UserBMPData user:users){
				imUsers.add(getById(user.getUserId()));
			}
			return imUsers;
		}  catch (CreateException e) {
			throw new ModuleException(e);
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		}
	}
	
	/**
	 * Unlike getByDetails, the rows from the session are wrapped directly, and the session applies
	 * the ordering from orderByClause.
	 */
	public ArrayList<IMUser> getByGroupIdAndUserAndLogin(Short groupId,
			String name, String loginName, OrderByClause orderByClause)
			throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			ArrayList<IMUser> imUsers = new ArrayList<IMUser>();
			ArrayList<UserData> users = usrLocal.getUser(groupId, name, loginName, orderByClause);
			for(UserData user:users){
				imUsers.add(new IMUser(user));
			}
			return imUsers;
		}  catch (CreateException e) {
			throw new ModuleException(e);
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		}
	}

	public IMUser getById(Long userId) throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			UserData user = usrLocal.getUser(userId);
			
			if(user == null) 
				return null;
			
			return new IMUser(user);
		} catch (CreateException e) {
			throw new ModuleException(e);
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		}
	}

	public IMUser getByLoginname(String loginName) throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			UserData user = usrLocal.getUser(loginName);
			
			if(user == null) 
				return null;
			
			return new IMUser(user);
		} catch (CreateException e) {
			throw new ModuleException(e);
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		}
	}
	
	/**
	 * The session is queried with the login name and the CryptoUtil.encript form of the password,
	 * and a null result means no user was returned. On a hit, the row's password field is replaced
	 * with the plain value the caller supplied before conversion to IMUser.
	 */
	public IMUser getByLoginnameAndPassword(String loginName, String password) throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			
			UserData user = usrLocal.getUser(loginName, CryptoUtil.encript(password));
			
			if(user == null) 
				return null;
			else 
				user.setPassword(password);
			
			return new IMUser(user);
		} catch (CreateException e) {
			throw new ModuleException(e);
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		}
	}
	
	/**
	 * Each UserDetailData becomes an IMUserDetail in the order the session returns them. A user
	 * with no details yields an empty list.
	 */
	public final ArrayList<IMUserDetail> getDetails(Long userId) throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			ArrayList<UserDetailData> details = usrLocal.getUserDetails(userId);
			ArrayList<IMUserDetail> imDetails = new ArrayList<IMUserDetail>();
			for(UserDetailData detail:details){
				imDetails.add(new IMUserDetail(detail));
			}
			return imDetails;
		} catch (CreateException e) {
			throw new ModuleException(e);
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		}
	}

	/**
	 * Returns null when the user does not exist. Otherwise it returns the group ids from the
	 * membership list plus the user's base group id. Example: base group 3 with memberships [1, 3]
	 * gives [1, 3], while memberships [1] give [1, 3] with the base id appended last.
	 */
	public ArrayList<Short> getGroups(Long userId) throws ModuleException {
		boolean baseGroupInLDAP = false;
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			UserData userData = usrLocal.getUser(userId);
			
			if(userData == null) 
				return null;
			
			ArrayList<UserGroupData> groups = usrLocal.getUserGroups(userId);
			ArrayList<Short> imGroups = new ArrayList<Short>();
			for (UserGroupData group: groups){
				// The flag records whether the base group was already among the memberships, so
				// the appended base id is never duplicated.
				if(!baseGroupInLDAP&&group.getGroupId().equals(userData.getGroupId())) baseGroupInLDAP = true;
				imGroups.add(group.getGroupId());
			}
			// the user's base group is always part of the result
			if(!baseGroupInLDAP) imGroups.add(userData.getGroupId());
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
	 * Reads the stored password of the user and decrypts it with KEY_STRING. A missing user yields
	 * null.
	 */
	public String getUserPassword(Long userId) throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			UserData user = usrLocal.getUser(userId);
			
			if(user == null) 
				return null;
			
			String passwd = CryptoUtil.deencript(user.getPassword(), KEY_STRING);
			return passwd;
		}  catch (CreateException e) {
			throw new ModuleException(e);
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		}
	}

	/**
	 * filterString is passed unchanged to getUserByEmailAddress, and each returned row becomes an
	 * IMUser. No rows give an empty list.
	 */
	public ArrayList<IMUser> getUsersByEmail(String filterString) throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			ArrayList<IMUser> imUsers = new ArrayList<IMUser>();
			ArrayList<UserData> users = usrLocal.getUserByEmailAddress(filterString);
			for(UserData user:users){
				imUsers.add(new IMUser(user));
			}
			return imUsers;
		}  catch (CreateException e) {
			throw new ModuleException(e);
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		}
	}

	/**
	 * RemoveException is caught only here and in removeGroup, the two methods that call deleting
	 * session operations.
	 */
	public void remove(Long userId) throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			usrLocal.deleteUser(userId);
		}catch (CreateException e) {
			throw new ModuleException(e);
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		} catch (RemoveException e) {
			throw new ModuleException(e);
		}
	}
	
	public void removeGroup(Short groupId, Long userId) throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			usrLocal.removeGroupUser(groupId, userId);
		}catch (CreateException e) {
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
	 * Builds a partial UserData holding the id plus only the non-null fields of imUser. Password
	 * and suspension are never copied here, so they are left out of this update.
	 */
	public void update(IMUser imUser) throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			boolean existsDataToChange = false; 
			UserData user = new UserData();
			user.setUserId(imUser.getUserId());
			
			if (imUser.getGroupId()!=null){
				existsDataToChange = true;
				user.setGroupId(imUser.getGroupId());
			}
			
			if (imUser.getInternal()!=null){
				existsDataToChange = true;
				user.setInternal(imUser.getInternal());
			}
			
			if (imUser.getLoginName()!=null){
				existsDataToChange = true;
				user.setLoginName(imUser.getLoginName());
			}
			
			if (imUser.getUserName()!=null){
				existsDataToChange = true;
				user.setUserName(imUser.getUserName());
			}
			
			if (imUser.getEmailAddress()!=null){
				existsDataToChange = true;
				user.setEmailAddress(imUser.getEmailAddress());
			}
			
			// Example: an IMUser with only userName "Ana" set sends a UserData carrying the id and
			// that name. One with group, internal flag, login, name and email all null makes no
			// session call at all.
			if(existsDataToChange) usrLocal.updateUser(user);
			
		} catch (CreateException e) {
			throw new ModuleException(e);
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		}
	}
	
	/**
	 * Unlike changeDetail, this updates without first checking that the key exists, so the outcome
	 * for a missing key is decided by the session.
	 */
	public final void updateDetail(Long userId, String detailKey, String detailValue) throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			
			usrLocal.updateDetail(userId, detailKey, detailValue);
			
		} catch (CreateException e) {
			throw new ModuleException(e);
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (DIFModelException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		}
	}

	/**
	 * Sends a UserData holding only the id and newPassword to updateUser. There is no change check
	 * as in update, so the call is always made.
	 */
	public void updatePassword(Long userId, String newPassword) throws ModuleException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();

			UserData user = new UserData();
			user.setUserId(userId);
			user.setPassword(newPassword);
			
			usrLocal.updateUser(user);
			
		} catch (CreateException e) {
			throw new ModuleException(e);
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		}
	}
}
