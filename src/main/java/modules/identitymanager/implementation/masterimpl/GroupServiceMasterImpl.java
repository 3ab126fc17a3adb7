/*
 * Resolves and creates groups by external identifier and turns user-group session lookups into
 * group ids for the GroupService contract. findByExternalId takes the first match of a
 * case-insensitive finder; when none exists it derives a display name from the first
 * comma-separated segment of the identifier and creates the group, retrying once on a unique-key
 * clash. The remaining methods obtain a fresh session bean from its local home on each call and
 * rethrow naming, finder and create failures as ModuleException. canDelete depends on getById,
 * which the concrete subclass supplies.
 */
package modules.identitymanager.implementation.masterimpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

import model.ejb.session.UserGroupSessionLocal;
import model.ejb.session.UserGroupSessionUtil;
import model.interfaces.GroupBMPData;
import model.interfaces.GroupBMPLocal;
import model.interfaces.GroupBMPLocalHome;
import model.interfaces.GroupBMPUtil;
import model.interfaces.GroupData;
import model.transferobjects.IMGroup;

import modules.exceptions.ModuleException;
import modules.identitymanager.interfaces.GroupService;

public abstract class GroupServiceMasterImpl implements GroupService {

	/**
	 * Returns an existing or newly created group, or null when creation fails, since creation
	 * errors are caught here and not rethrown.
	 */
	public static final GroupBMPLocal findByExternalId(String externalId)
			throws NamingException, FinderException {
		GroupBMPLocal result = null;
			GroupBMPLocalHome home = GroupBMPUtil.getLocalHome();
			@SuppressWarnings("unchecked")
			Collection<GroupBMPLocal> groups = home
					.findByExternalIdCaseInsensive(externalId);
			// Only the first element is used, so with several case-insensitive matches the
			// finder's iteration order decides which group is returned.
			for (Iterator<GroupBMPLocal> iterator = groups.iterator(); iterator.hasNext();) {
				result = iterator.next();
				break;
			}

			if (result == null) {
				GroupBMPData data = new GroupBMPData();
				String name = externalId;
				// For "cn=Admins,ou=groups" the first segment "cn=Admins" splits into "cn" and
				// "Admins", giving the name "Admins"; an identifier without '=' in its first
				// segment is used whole as the name.
				String[] dnParts = externalId.split(",");

				if (dnParts.length > 0) {
					String[] cnParts = dnParts[0].split("=");
					if (cnParts.length > 1) {
						name = cnParts[1];
					}
				}

				data.setName(name);
				data.setDescription(name);
				data.setExternalId(externalId);
				data.setInternal(false);
				data.setBaseGroup(false);
				// New groups always get parent group id 10, are external (not internal) and are
				// not base groups.
				data.setParentGroupId(Short.valueOf("10"));
				try {
					result = GroupBMPUtil.getLocalHome().create(data);
				} catch (CreateException e) {
					// A clash on the groups_ukey constraint is retried once with the full external
					// identifier as name; any other create failure leaves result null.
					if (e.getMessage() != null && e.getMessage().contains("groups_ukey")) {
						data.setName(externalId);
						try {
							result = GroupBMPUtil.getLocalHome().create(data);
						} catch (CreateException e1) {
							e1.printStackTrace();
						}
					}
				}
			}

		return result;

	}

	/**
	 * Only non-internal groups may be deleted.
	 */
	public boolean canDelete(Short groupid) throws ModuleException {
		IMGroup grp = getById(groupid);
		if (grp.getInternal()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns null when the session finds no group for the identifier.
	 */
	public Short getByUniqueIdentifier(Short identifier) throws ModuleException {
		Short groupId = null;
		try {
			GroupData group = UserGroupSessionUtil.getLocalHome()
					.create().getGroupByIdentifier(identifier);
			if (group != null) {
				groupId = group.getGroupId();
			}
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		} catch (CreateException e) {
			throw new ModuleException(e);
		}

		return groupId;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<Short> getParentGroups(Short groupId)
			throws ModuleException {
		try {

			UserGroupSessionLocal userGroupSes = UserGroupSessionUtil
					.getLocalHome().create();
			ArrayList<GroupData> groups = userGroupSes
					.getParentGroupsIncluded(groupId);
			ArrayList<Short> imGroups = new ArrayList<Short>();

			// Ids are copied in the order the session returns the parent groups.
			for (GroupData group : groups) {
				imGroups.add(group.getGroupId());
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
}
