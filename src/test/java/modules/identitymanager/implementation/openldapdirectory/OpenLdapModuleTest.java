/*
 * Runs the identity-manager module that LDAPUtils returns under the OPEN_LDAP setting against an
 * in-memory UnboundID directory, which start() launches once for the class. The tests run in name
 * order and share static ids: staff and guests come from start, sales from a2 (a4 renames it
 * vendas), and carol from b2, so later tests rely on the state that earlier ones leave behind.
 * Each test acts through the module's group and user services, then checks both sides: local rows
 * through the BMP and plain homes, and entries read straight from the server. The failure tests
 * check that a half-done write is undone on the side that had already changed.
 */
package modules.identitymanager.implementation.openldapdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.naming.directory.Attributes;

import model.interfaces.GroupBMPData;
import model.interfaces.GroupBMPLocal;
import model.interfaces.GroupBMPUtil;
import model.interfaces.GroupPK;
import model.interfaces.GroupUtil;
import model.interfaces.UserBMPData;
import model.interfaces.UserBMPUtil;
import model.interfaces.UserPK;
import model.interfaces.UserUtil;
import model.transferobjects.IMGroup;
import model.transferobjects.IMUser;
import model.transferobjects.IMUserIterator;

import modules.exceptions.ModuleException;
import modules.identitymanager.implementation.util.LDAPUtils;
import modules.identitymanager.interfaces.GroupService;
import modules.identitymanager.interfaces.IdentityManagerModule;
import modules.identitymanager.interfaces.UserService;
import modules.identitymanageruserpersonalizedinfo.interfaces.IdentityManagerUserPersonalizedInfoModule;
import modules.identitymanageruserpersonalizedinfo.transferobjects.UserPersonalizedInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import pt.bratevex.dif.identity.ldap.IdentityManagerLDAPConfigurations;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.ConfigurationsPreferencesImpl;
import testsupport.StandInDirectory;
import util.sql.OrderByClause;

/**
 * The OpenLDAP module's jobs, as the host joins it (LDAPUtils with the OPEN_LDAP setting), against the stand-in directory.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OpenLdapModuleTest {

	/**
	 * Suffix for every group DN built here; for example "cn=sales" + GROUPS gives
	 * "cn=sales,ou=groups,dc=example,dc=org".
	 */
	private static final String GROUPS = ",ou=groups,dc=example,dc=org";
	/**
	 * DN that b2 expects as carol's external id and entry; b7 checks that this entry is gone after
	 * remove.
	 */
	private static final String CAROL = "cn=carol" + GROUPS;
	/**
	 * Exact ModuleException message that c1 expects from every refused write.
	 */
	private static final String READ_ONLY = "Operation not allowed. Ldap properties in read only mode.";

	/**
	 * Read once in start; c1 flips readOnly on this object, and the module's isReadOnly is
	 * expected to follow it.
	 */
	private static IdentityManagerLDAPConfigurations settings;
	private static InMemoryDirectoryServer server;
	private static IdentityManagerModule module;
	/**
	 * staff and guests are set in start; sales is set in a2 and keeps its id after a4 renames the
	 * group, and b2 gives carol this group.
	 */
	private static Short staff, guests, sales;
	/**
	 * Set in b2, used through b4 and removed in b7, so b7 must run last among the user tests that
	 * touch carol.
	 */
	private static Long carol;

	/**
	 * Lets the lambdas passed to assertFails throw checked exceptions, which Runnable does not
	 * allow.
	 */
	private interface Job {
		void run() throws Exception;
	}

	/** The host's module that gives a new local user, made for a directory entry, its group. */
	public static class StaffInfo implements IdentityManagerUserPersonalizedInfoModule {
		/**
		 * Ignores the entry's attributes and gives every user the staff group; staff is read at
		 * call time, so it must already be set by start; b1 expects alice's group to be staff.
		 */
		public UserPersonalizedInfo processUserInfo(Attributes userAttributes) {
			UserPersonalizedInfo info = new UserPersonalizedInfo();
			info.setGroupId(staff);
			return info;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Read before the module is fetched; the readOnly flag on this object is what c1 toggles
		// later.
		settings = (IdentityManagerLDAPConfigurations) new ConfigurationsPreferencesImpl().readConfiguration(IdentityManagerLDAPConfigurations.class);
		server = StandInDirectory.start();
		// Fetched after the server is up, and held for every test.
		module = LDAPUtils.getIdentityManagerImplementation();
		// Both groups exist only as local rows pointing at cn=staff and cn=guests; a2 expects them
		// to be the only base groups.
		staff = baseGroup("staff");
		guests = baseGroup("guests");
		// Binds StaffInfo under the id "staff" as the IdentityManagerUserPersonalizedInfoModule,
		// so the registry can hand it out for users made from directory entries.
		DIFIoCRegistry.getRegistry().configure(binder -> binder.bind(IdentityManagerUserPersonalizedInfoModule.class, StaffInfo.class).withId("staff"));
	}

	@AfterClass
	public static void stop() {
		// true also closes any client connections still open.
		server.shutDown(true);
	}

	/**
	 * Writes only a local, non-internal row with no parent and never touches the directory, so
	 * b8's "lost" group has a row and no entry.
	 */
	private static Short baseGroup(String name) throws Exception {
		GroupBMPData data = new GroupBMPData();
		data.setName(name);
		data.setExternalId("cn=" + name + GROUPS);
		data.setInternal(false);
		return GroupBMPUtil.getLocalHome().create(data).getGroupId();
	}

	/**
	 * Goes through the module, which writes both the row and the entry; the id is then found by
	 * the expected lower-case DN, and is null if no row was kept.
	 */
	private static Short createGroup(String name, Short parent) throws Exception {
		IMGroup group = new IMGroup();
		group.setName(name);
		group.setDescription(name + " team");
		group.setInternal(false);
		group.setParentGroupId(parent);
		module.group().create(group);
		return groupByExternalId("cn=" + name + GROUPS);
	}

	private static Short groupByExternalId(String dn) throws Exception {
		// The finder ignores case, so a DN stored as "CN=..." is found by "cn=..." too; only the
		// first match is used.
		Collection<?> rows = GroupBMPUtil.getLocalHome().findByExternalIdCaseInsensive(dn);
		return rows.isEmpty() ? null : ((GroupBMPLocal) rows.iterator().next()).getGroupId();
	}

	private static String externalId(Short group) throws Exception {
		return GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(group)).getExternalId();
	}

	private static List<String> names(List<IMGroup> groups) {
		return groups.stream().map(IMGroup::getName).collect(Collectors.toList());
	}

	private static List<String> logins(List<IMUser> users) {
		return users.stream().map(IMUser::getLoginName).collect(Collectors.toList());
	}

	/**
	 * Passes only on ModuleException; a null message accepts any text, and any other exception
	 * escapes and fails the test.
	 */
	private static void assertFails(String message, Job job) throws Exception {
		try {
			job.run();
			fail("no failure");
		} catch (ModuleException e) {
			if (message != null) {
				assertEquals(message, e.getMessage());
			}
		}
	}

	/**
	 * Fixed facts of the OPEN_LDAP module, with the default read-only setting still off.
	 */
	@Test
	public void a1_moduleFacts() throws Exception {
		assertEquals("OPENLDAP", module.getIdentityManagerModuleName());
		assertFalse(module.isReadOnly());
		assertFalse(module.isPasswordAvailable());
		assertTrue(module.hasHierarchyStructure());
	}

	@Test
	public void a2_groupCreateRead() throws Exception {
		GroupService groups = module.group();
		sales = createGroup("sales", staff);
		assertTrue(server.getEntry("cn=sales" + GROUPS).hasAttributeValue("objectClass", "groupOfNames"));
		assertEquals("sales team", groups.getById(sales).getDescription());
		// Lists compare in order, so getAll is expected to return names sorted: guests, sales,
		// staff.
		assertEquals(Arrays.asList("guests", "sales", "staff"), names(groups.getAll()));
		assertEquals(Arrays.asList("guests", "staff"), names(groups.getBaseGroups()));
		// Only sales has staff as parent at this point, since the groups from start have no
		// parent.
		assertEquals(Arrays.asList("sales"), names(groups.getChildGroups(staff)));
		// The parent list for sales is expected to start with sales itself, then staff.
		assertEquals(Arrays.asList(sales, staff), groups.getParentGroups(sales));
		assertTrue(groups.canDelete(sales));
		assertTrue(groups.groupExistsOnExternal("cn=sales" + GROUPS));
		assertFalse(groups.groupExistsOnExternal("cn=none" + GROUPS));
	}

	@Test
	public void a3_groupByNameLiteral() throws Exception {
		GroupService groups = module.group();
		// The name holds filter characters *, ( and ); getByName("*") must match only this literal
		// name, not every group as a wildcard would.
		Short odd = createGroup("r*d(x)", sales);
		assertEquals(Arrays.asList("r*d(x)"), names(groups.getByName("*")));
		assertEquals(Arrays.asList("r*d(x)"), names(groups.getByNameAndParent("d(", sales)));
		// The same text under staff finds nothing, because the odd group's parent is sales.
		assertTrue(groups.getByNameAndParent("d(", staff).isEmpty());
		// "a" matches sales and staff as a substring; guests has no "a" and r*d(x) is gone from
		// neither list only because it has none.
		assertEquals(Arrays.asList("sales", "staff"), names(groups.getByName("a")));
		// remove must drop both the row and the entry, as the next two asserts check.
		groups.remove(odd);
		assertNull(groupByExternalId("cn=r*d(x)" + GROUPS));
		assertNull(server.getEntry("cn=r*d(x)" + GROUPS));
	}

	@Test
	public void a4_groupUpdate() throws Exception {
		IMGroup group = new IMGroup();
		group.setGroupId(sales);
		group.setName("sales");
		group.setDescription("Sales EU");
		// Moves sales from staff to guests while keeping name and id.
		group.setParentGroupId(guests);
		module.group().update(group);
		IMGroup read = module.group().getById(sales);
		assertEquals("Sales EU", read.getDescription());
		assertEquals(guests, read.getParentGroupId());
		// Renaming also rewrites the external id to the new cn, and the id stays the same.
		group.setName("vendas");
		module.group().update(group);
		assertEquals("vendas", module.group().getById(sales).getName());
		assertEquals("cn=vendas" + GROUPS, externalId(sales));
	}

	@Test
	public void a5_groupCreateBasedInInternal() throws Exception {
		GroupBMPData data = new GroupBMPData();
		data.setName("guests");
		data.setInternal(true);
		data.setParentGroupId(staff);
		// An internal row named guests, clashing with the base group's name; the expected external
		// id gets an "i" after the name: guests gives cn=guestsi.
		Short taken = GroupBMPUtil.getLocalHome().create(data).getGroupId();
		module.group().createBasedInInternalGroup(taken);
		assertEquals("cn=guestsi" + GROUPS, externalId(taken));
		// A group made from an internal row is expected to be refused by canDelete.
		assertFalse(module.group().canDelete(taken));
		data.setName("staff");
		data.setParentGroupId(guests);
		Short other = GroupBMPUtil.getLocalHome().create(data).getGroupId();
		// With an explicit base DN the expected external id comes back with upper-case "CN=",
		// while the entry is looked up at lower-case cn=staffi.
		module.group().createBasedInInternalGroup(other, "ou=groups,dc=example,dc=org");
		assertEquals("CN=staffi" + GROUPS, externalId(other));
		assertTrue(server.getEntry("cn=staffi" + GROUPS) != null);
	}

	@Test
	public void a6_groupWriteFailures() throws Exception {
		// A taken DN: the row made for it goes again, and the caller hears of it.
		server.add("dn: cn=taken" + GROUPS, "objectClass: groupOfNames", "cn: taken");
		assertFails(null, () -> createGroup("taken", staff));
		// No row may remain for the taken DN after the failed create.
		assertNull(groupByExternalId("cn=taken" + GROUPS));
		// An entry that refuses to go (it has a child) brings its row back under the same id.
		Short ghost = baseGroup("ghost");
		server.add("dn: cn=ghost" + GROUPS, "objectClass: groupOfNames", "cn: ghost");
		server.add("dn: cn=child,cn=ghost" + GROUPS, "objectClass: groupOfNames", "cn: child");
		assertFails(null, () -> module.group().remove(ghost));
		// After the failed remove the row is back and found under the same id.
		assertEquals(ghost, groupByExternalId("cn=ghost" + GROUPS));
	}

	@Test
	public void b1_seedUsers() throws Exception {
		UserService users = module.user();
		// alice and bob come from the directory's seed data, not from these tests.
		IMUser alice = users.getByLoginname("alice");
		assertEquals("Alice Martins", alice.getUserName());
		assertEquals(staff, alice.getGroupId());
		assertEquals(alice.getUserId(), users.getByLoginnameAndPassword("alice", "alice123").getUserId());
		// An empty password gives null, while a wrong one throws, as the lines below show.
		assertNull(users.getByLoginnameAndPassword("alice", ""));
		assertTrue(users.canAuthenticateOnExternalSystem("alice", "alice123"));
		assertFalse(users.canAuthenticateOnExternalSystem("alice", "wrong"));
		assertFails(null, () -> users.getByLoginnameAndPassword("alice", "wrong"));
		assertEquals(Arrays.asList("bob"), logins(users.getUsersByEmail("bob@example.org")));
		// Seed membership is kept in the group entry's member attribute, with the user's full DN.
		assertTrue(server.getEntry("cn=staff" + GROUPS).hasAttributeValue("member", "uid=bob,ou=users,dc=example,dc=org"));
	}

	@Test
	public void b2_userCreateRead() throws Exception {
		IMUser user = new IMUser();
		user.setLoginName("carol");
		user.setUserName("Carol Dias");
		user.setEmailAddress("carol@example.org");
		user.setGroupId(sales);
		// create writes the row and the entry and returns the user carrying its new id.
		carol = module.user().create(user, "carol123").getUserId();
		assertEquals(CAROL, UserUtil.getLocalHome().findByPrimaryKey(new UserPK(carol)).getExternalId());
		assertTrue(server.getEntry(CAROL).hasAttributeValue("objectClass", "inetOrgPerson"));
		IMUser read = module.user().getById(carol);
		assertEquals("Carol Dias", read.getUserName());
		assertEquals("carol@example.org", read.getEmailAddress());
		// carol is expected to belong to sales alone.
		assertEquals(Arrays.asList(sales), module.user().getGroups(carol));
		assertTrue(module.user().canAuthenticateOnExternalSystem("carol", "carol123"));
	}

	@Test
	public void b3_userSearch() throws Exception {
		UserService users = module.user();
		// Expected in login order: alice, bob, both seeded into staff.
		assertEquals(Arrays.asList("alice", "bob"), logins(users.getByGroupIdAndUserAndLogin(staff, null, null, null)));
		// Filters by name text "Dias" and login text "car", with no group.
		assertEquals(Arrays.asList("carol"), logins(users.getByGroupIdAndUserAndLogin(null, "Dias", "car", null)));
		// guests has no users yet; dave joins it only in b5.
		assertTrue(users.getByGroupIdAndUserAndLogin(guests, null, null, null).isEmpty());
		// Three users in all at this point: alice, bob and carol.
		assertEquals(3, users.count(null, null, null));
		// With those three users the clause (1, 2) is expected to give 2 rows and (2, 2) the
		// remaining 1.
		assertEquals(2, users.getByGroupIdAndUserAndLogin(null, null, null, new OrderByClause(1, 2)).size());
		assertEquals(1, users.getByGroupIdAndUserAndLogin(null, null, null, new OrderByClause(2, 2)).size());
	}

	@Test
	public void b4_userGroupsAndUpdate() throws Exception {
		UserService users = module.user();
		users.addGroup(guests, carol);
		assertTrue(users.getGroups(carol).containsAll(Arrays.asList(sales, guests)));
		users.removeGroup(guests, carol);
		assertEquals(Arrays.asList(sales), users.getGroups(carol));
		IMUser user = new IMUser();
		user.setUserId(carol);
		user.setUserName("Carol D.");
		// Updating with guests replaces carol's group set: afterwards getGroups holds guests only,
		// not sales.
		user.setGroupId(guests);
		users.update(user);
		assertEquals("Carol D.", users.getById(carol).getUserName());
		assertEquals(Arrays.asList(guests), users.getGroups(carol));
		// The new password is checked by an external login right after.
		users.updatePassword(carol, "carol456");
		assertTrue(users.canAuthenticateOnExternalSystem("carol", "carol456"));
	}

	@Test
	public void b5_userCreateBasedInExternal() throws Exception {
		// Entry only, with no local row; createBasedInExternalUser is expected to take the user
		// name from sn, "Dave Reis", not from cn.
		server.add("dn: uid=dave,ou=users,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: dave", "cn: dave", "sn: Dave Reis");
		IMUser dave = module.user().createBasedInExternalUser("dave", guests);
		assertEquals("Dave Reis", dave.getUserName());
		assertEquals(guests, dave.getGroupId());
		// An unknown login gives this exact message instead of a new row.
		assertFails("Does not exist an user with this login", () -> module.user().createBasedInExternalUser("nobody", guests));
	}

	@Test
	public void b6_userCreateBasedInInternal() throws Exception {
		UserBMPData data = new UserBMPData();
		data.setLoginName("erin");
		data.setUserName("Erin Sa");
		data.setPassword("erin123");
		data.setGroupId(staff);
		data.setInternal(true);
		data.setSuspension(false);
		// An internal row with its own password; createBasedInInternalUser is expected to write
		// the entry, add it as a member of staff and let erin123 log in.
		Long erin = UserBMPUtil.getLocalHome().create(data).getUserId();
		module.user().createBasedInInternalUser(erin);
		assertEquals("cn=erin" + GROUPS, UserUtil.getLocalHome().findByPrimaryKey(new UserPK(erin)).getExternalId());
		assertEquals("Erin Sa", module.user().getById(erin).getUserName());
		assertTrue(server.getEntry("cn=staff" + GROUPS).hasAttributeValue("member", "cn=erin" + GROUPS));
		assertTrue(module.user().canAuthenticateOnExternalSystem("erin", "erin123"));
	}

	@Test
	public void b7_userRemoveAndAll() throws Exception {
		// Removes both the entry and the row, so getById then fails.
		module.user().remove(carol);
		assertNull(server.getEntry(CAROL));
		assertFails(null, () -> module.user().getById(carol));
		int rows = 0;
		// The iterator is counted by hand; after carol's removal four users remain: alice, bob,
		// dave and erin.
		for (IMUserIterator all = module.user().getAll(); all.hasNext(); all.next()) {
			rows++;
		}
		assertEquals(4, rows);
		// Unsupported here whatever the user id.
		assertFails("This method is not supported by this implementation!", () -> module.user().getUserPassword(1L));
	}

	@Test
	public void b8_userWriteFailures() throws Exception {
		// A group whose entry is gone: the new user's entry goes again with its row.
		IMUser user = new IMUser();
		user.setLoginName("frank");
		user.setUserName("Frank");
		// The group row has no entry, so create fails, and the user's entry made before the
		// failure must be gone.
		user.setGroupId(baseGroup("lost"));
		assertFails(null, () -> module.user().create(user, "frank123"));
		assertNull(server.getEntry("cn=frank" + GROUPS));
		// An entry that refuses to go brings its row back under the same id.
		user.setGroupId(staff);
		// With staff the same user data now creates without error.
		Long frank = module.user().create(user, "frank123").getUserId();
		// A child entry under frank's entry makes the directory refuse the delete.
		server.add("dn: cn=child,cn=frank" + GROUPS, "objectClass: person", "cn: child");
		assertFails(null, () -> module.user().remove(frank));
		// The row is back with the same id and external id after the refused remove.
		assertEquals("cn=frank" + GROUPS, UserUtil.getLocalHome().findByPrimaryKey(new UserPK(frank)).getExternalId());
	}

	@Test
	public void c1_readOnlyRefusesWrites() throws Exception {
		// The string "TRUE" switches the module to read-only; finally sets "FALSE" again so a
		// failed assertion does not leave writes refused.
		settings.setReadOnly("TRUE");
		try {
			assertTrue(module.isReadOnly());
			// A group write and a user write both get the READ_ONLY message, even with an empty
			// IMUser.
			assertFails(READ_ONLY, () -> module.group().remove(sales));
			assertFails(READ_ONLY, () -> module.user().create(new IMUser(), "x"));
		} finally {
			settings.setReadOnly("FALSE");
		}
	}
}
