/*
 * Keeps user details in an LDAP directory. A detail whose upper-cased key is in the configured
 * user details map is stored in its own mapped attribute; any other detail is packed into one bulk
 * attribute as "key=value;" pairs, when a bulk attribute is configured. getByDetails builds an AND
 * search filter from the details, getDetails reads both kinds back, and updateDetails merges the
 * caller's values with the stored bulk pairs and writes them with REPLACE modifications. Every
 * operation opens its own context through LDAPUtils and closes it in a finally block. Subclasses
 * provide the base user filter and the conversion of an entry into an IMUser.
 */
package modules.identitymanager.implementation.masterimpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import model.interfaces.GroupLocal;
import model.interfaces.GroupUtil;
import model.interfaces.UserData;
import model.interfaces.UserDetailData;
import model.interfaces.UserLocal;
import model.interfaces.UserPK;
import model.interfaces.UserUtil;
import model.transferobjects.IMUser;
import model.transferobjects.IMUserDetail;

import modules.exceptions.ModuleException;
import modules.identitymanager.implementation.util.LDAPConfigurations;
import modules.identitymanager.implementation.util.LDAPUtils;

import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.ldap.exception.LDAPOperationException;

public abstract class UserServiceLdapImpl extends UserServiceMasterImpl {

	/**
	 * Goes through updateDetails, so the read-only check and the bulk-attribute merge apply to a
	 * single detail too.
	 */
	public final void changeDetail(Long userId, String key, String value)
			throws ModuleException {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(key, value);
		updateDetails(userId, map);
	}

	protected abstract IMUser convertLDAPtoIM(Long userId, Short groupId,
			Attributes userData) throws NamingException, FinderException,
			ModuleException;

	/**
	 * Creating details is the same merge-and-replace as updating, so existing bulk pairs are kept.
	 */
	public final void createDetails(Long userId,
			HashMap<String, String> userDetails) throws ModuleException {
		updateDetails(userId, userDetails);

	}

	/**
	 * Escapes the LDAP filter special characters of a value (RFC 4515).
	 */
	private static String escapeFilterValue(String value) {
		// String.valueOf on a null String yields the text "null", so a null value ends up in the
		// filter as that literal text.
		if (value == null) {
			return String.valueOf(value);
		}
		StringBuilder escaped = new StringBuilder();
		// Only backslash, '*', '(', ')' and NUL are replaced by their hex escapes, so "a*b"
		// becomes "a\2ab"; every other character is copied unchanged.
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

	public final ArrayList<IMUser> getByDetails(
			HashMap<String, String> userDetails) throws ModuleException {
		Boolean doSearch = false;
		StringBuffer search = new StringBuffer();
		Iterator<String> keys = userDetails.keySet().iterator();
		ArrayList<IMUser> imUsersList = new ArrayList<IMUser>();

		// For {"email": "x"} with EMAIL mapped to "mail" the final filter reads "(&(<identifier>)
		// (mail=x))", where the identifier clause comes from getLDAPUserIdentifier.
		search.append("(&(" + getLDAPUserIdentifier() + ")");

		while (keys.hasNext()) {
			String key = keys.next();
			// Map lookups use the upper-cased key, so "Email" and "EMAIL" resolve to the same
			// attribute.
			if (LDAPConfigurations.getUserDetailsMap().get(key.toUpperCase()) != null) {
				search.append(" ("
						+ LDAPConfigurations.getUserDetailsMap().get(key.toUpperCase())
						+ "=" + escapeFilterValue(userDetails.get(key)) + ")");
				doSearch = true;
			} else if (LDAPConfigurations.getBulkParameterAttribute() != null) {
				search.append(" "
						+ "("
						+ LDAPConfigurations.getBulkParameterAttribute()
						+ "=*" + escapeFilterValue(key) + "="
						+ escapeFilterValue(userDetails.get(key)) + "*)");
				doSearch = true;

			}

		}

		search.append(")");


		// When no key could be turned into a clause, including an empty input map, no LDAP call is
		// made and an empty list is returned.
		if (doSearch) {
			try {
				LdapContext ctx = LDAPUtils.getDirContext();
				List<SearchResult> ldapUsers;
				try {
					ldapUsers = LDAPUtils.ldapSearch(ctx,
							LDAPConfigurations.getBaseDN(), search.toString());
				} finally {
					// The context is closed straight after the search, before the results are
					// walked; each result's own object context is closed inside the loop.
					ctx.close();
				}
				for (SearchResult result : ldapUsers) {

					// Entries that have no matching local user are skipped rather than reported.
					UserData user = LDAPUtils.findByExternalId(result);
					if (user != null) {
						imUsersList
								.add(convertLDAPtoIM(user.getUserId(),
										user.getGroupId(),
										result.getAttributes()));
					}
					((Context) result.getObject()).close();
				}

			} catch (NamingException e) {
				throw new ModuleException(e);
			} catch (FinderException e) {
				throw new ModuleException(e);
			} catch (CreateException e) {
				throw new ModuleException(e);
			} catch (LDAPOperationException e) {
				throw new ModuleException(e);
			} catch (IOException e) {
				throw new ModuleException(e);
			}

		}

		return imUsersList;
	}

	/**
	 * Collects one detail per non-empty mapped attribute, then one per parsed bulk pair, with all
	 * keys lower-cased.
	 */
	public final ArrayList<IMUserDetail> getDetails(Long userId)
			throws ModuleException {
		ArrayList<IMUserDetail> imDetails = new ArrayList<IMUserDetail>();

		try {
			UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(
					new UserPK(userId));

			LdapContext ctx = LDAPUtils.getDirContext();

			try {
				// A user without an external id has no directory entry to read, so this fails; the
				// finally block still closes the context.
				if (user.getExternalId() == null || user.getExternalId().equals("")) {
					throw new ModuleException("The user " + userId
							+ " doesn't belogns to a external system!");
				}

					@SuppressWarnings("unchecked")
					Attributes attributes = ctx.getAttributes(user.getExternalId());
					// Attributes that are missing, null or empty produce no detail.
					for (Map.Entry<String, String> entry : LDAPConfigurations.getUserDetailsMap()
							.entrySet()) {
						if (entry.getValue() != null
								&& attributes.get(entry.getValue()) != null
								&& attributes.get(entry.getValue()).get() != null
								&& !"".equals(attributes.get(entry.getValue()).get())) {
							UserDetailData userDetail = new UserDetailData();
							userDetail.setKey(entry.getKey().toLowerCase());
							userDetail.setValue(attributes.get(entry.getValue())
									.get().toString());
							userDetail.setUserId(userId);
							imDetails.add(new IMUserDetail(userDetail));
						}
					}

					String bulkParameter = LDAPConfigurations.getBulkParameterAttribute();
					if (bulkParameter != null
							&& attributes.get(bulkParameter) != null
							&& attributes.get(bulkParameter).get() != null
							&& !"".equals(attributes.get(bulkParameter).get())) {
						String bulkParameterValue = attributes.get(bulkParameter)
								.get().toString();
						String[] splitBulkParameter = bulkParameterValue
								.split(";");
						// "a=1;b=2" gives details a and b; a pair that does not split into exactly
						// two parts, such as "c=x=y", is dropped, as is any key that is also
						// mapped, so the dedicated attribute wins over the bulk copy.
						for (String bulkParameterPair : splitBulkParameter) {
							String[] keyValue = bulkParameterPair.split("=");
							if (keyValue.length == 2
									&& LDAPConfigurations.getUserDetailsMap().get(
											keyValue[0].toUpperCase()) == null) {
								UserDetailData userDetail = new UserDetailData();
								userDetail.setKey(keyValue[0].toLowerCase());
								userDetail.setValue(keyValue[1]);
								userDetail.setUserId(userId);
								imDetails.add(new IMUserDetail(userDetail));
							}
						}
					}

			} finally {
				ctx.close();
			}
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		}

		return imDetails;
	}

	/**
	 * Inserted inside parentheses at the start of the search filter, so it must be a bare
	 * "attr=value" clause without outer parentheses.
	 */
	protected abstract String getLDAPUserIdentifier();

	public final void updateDetail(Long userId, String key, String value)
			throws ModuleException {
		changeDetail(userId, key, value);

	}

	private final void updateDetails(Long userId,
			HashMap<String, String> userDetails) throws ModuleException {
		// Writing is allowed only when the read-only setting is exactly "FALSE", case-sensitive;
		// null or any other value is refused.
		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new ModuleException(
					"Operation not allowed. Ldap properties in read only mode.");
		}
		StringBuffer bulkParameterValue = new StringBuffer();
		String bulkParameter = LDAPConfigurations.getBulkParameterAttribute();
		HashMap<String, String> mapDetails = new HashMap<String, String>();

		try {
			UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(
					new UserPK(userId));
			ArrayList<ModificationItem> itens = new ArrayList<ModificationItem>();
			// Users without an external id are skipped silently, with no change and no error.
			if (user != null && user.getExternalId() != null
					&& !user.getExternalId().equals("")) {
				LdapContext ctx = LDAPUtils.getDirContext();
				try {
					@SuppressWarnings("unchecked")
					Attributes attributes = ctx.getAttributes(user.getExternalId());

					// Stored bulk pairs are loaded first because the bulk attribute is rewritten
					// with REPLACE, and any pair not reloaded would be lost.
					if (bulkParameter != null && !"".equals(bulkParameter)) {
						if (attributes.get(bulkParameter) != null
								&& attributes.get(bulkParameter).get() != null) {
							String bulkParameterValues = attributes
									.get(bulkParameter).get().toString();
							// split the bulkparameters and add to mapDetails
							String[] splitEntries = bulkParameterValues.split(";");
							for (String entry : splitEntries) {
								String[] keyValue = entry.split("=");
								if (keyValue.length == 2) {
									mapDetails.put(keyValue[0].toLowerCase(),
											keyValue[1]);
								}
							}
						}
					}

					// Values passed by the caller overwrite stored values with the same key, whatever its case.
					for (Map.Entry<String, String> entry : userDetails.entrySet()) {
						mapDetails.put(entry.getKey().toLowerCase(), entry.getValue());
					}
					// Example: stored bulk "phone=1;" plus caller {"Phone": "2", "email": "e"}
					// with EMAIL mapped to "mail" replaces mail with "e" and rewrites the bulk
					// attribute as "phone=2;".
					for (Map.Entry<String, String> entry : mapDetails.entrySet()) {
						String detailMap = LDAPConfigurations.getUserDetailsMap()
								.get(entry.getKey().toUpperCase());
						if (detailMap != null) {
							itens.add(new ModificationItem(
									DirContext.REPLACE_ATTRIBUTE,
									new BasicAttribute(detailMap, entry.getValue())));
						} else if (LDAPConfigurations.getBulkParameterAttribute() != null) {
							bulkParameterValue.append(entry.getKey().toLowerCase()
									+ "=" + entry.getValue() + ";");
						}

					}

					// Unmapped details with no usable bulk attribute name fail the whole update
					// before any attribute is written.
					if (bulkParameterValue.length() != 0) {
						if (bulkParameter != null && !"".equals(bulkParameter)) {
							itens.add(new ModificationItem(
									DirContext.REPLACE_ATTRIBUTE,
									new BasicAttribute(bulkParameter,
											bulkParameterValue.toString())));
						} else {
							throw new ModuleException(
									"Bulk Parameter is not defined. Take a look on Identity manager configurations.");
						}
					}

					// All replacements go to the directory in one modifyAttributes call, and no
					// call is made when there is nothing to change.
					if (itens.size() > 0) {
						DIFLogger.getLogger().debug(
								"updateDetails \"" + user.getExternalId()
										+ "\" with the attributes: ");
						ModificationItem[] mods = new ModificationItem[itens.size()];
						for (int i = 0; i < itens.size(); i++) {
							mods[i] = itens.get(i);
							DIFLogger.getLogger().debug(
									"---> Attribute: "
											+ itens.get(i).getAttribute());
						}
						ctx.modifyAttributes(user.getExternalId(), mods);
					}

				} finally {
					ctx.close();
				}
			}
		} catch (FinderException e) {
			throw new ModuleException(e);

		} catch (NamingException e) {
			throw new ModuleException(e);

		}

	}

	/**
	 * Returns the id of the first group whose external id equals the user's profile-DN attribute
	 * value; when no attribute is configured, the user lacks it, or no group matches, the given
	 * groupId is returned unchanged.
	 */
	protected Short verifyGroupIdFromUserDnProfile(Short groupId,
			Attributes attributes) throws ModuleException {
		Short result = null;

		String userDnProfile = LDAPConfigurations.getUserProfileDnAttribute();

		if (userDnProfile != null && !"".equals(userDnProfile)) {
			try {
				LdapContext ctx = LDAPUtils.getDirContext();
				try {
					if (attributes.get(userDnProfile) != null
							&& attributes.get(userDnProfile).get() != null
							&& !"".equals(attributes.get(userDnProfile).get())) {
						@SuppressWarnings("unchecked")
						Collection<GroupLocal> groups = GroupUtil.getLocalHome()
								.findByExternalId(
										attributes.get(userDnProfile).get()
												.toString());

						if (groups != null && !groups.isEmpty()) {
							Iterator<GroupLocal> groupIter = groups.iterator();
							// With several matching groups, the finder's iteration order decides
							// which id wins.
							result = groupIter.next().getGroupId();
						} else {
							return groupId;
						}
					} else {
						result = groupId;
						return result;
					}
				} finally {
					ctx.close();
				}
			} catch (NamingException e) {
				throw new ModuleException(e);
			} catch (FinderException e) {
				throw new ModuleException(e);
			}
		} else {
			return groupId;
		}

		return result;

	}
}
