/*
 * Runs the identity-manager module that LDAPUtils returns once the shared settings carry
 * LDAPUtilsImplementation.OID, against an in-memory UnboundID directory. Tests run in name order
 * and pass ids through static fields: sales and support are groups from a2 and a4, carol and dave
 * are users from b1 and b5. Writes are checked on both sides, against local rows and against
 * orclGroup and orcluserv2 entries whose uniquemember values carry membership. The search jobs are
 * expected to fail, since LDAPUtils refuses the OID setting, and c1 checks that refusal at the
 * root of each cause chain.
 */
package modules.identitymanager.implementation.oracleidirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collection;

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

import modules.exceptions.ModuleException;
import modules.identitymanager.implementation.util.LDAPUtils;
import modules.identitymanager.interfaces.GroupService;
import modules.identitymanager.interfaces.IdentityManagerModule;
import modules.identitymanager.interfaces.UserService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import pt.bratevex.dif.identity.ldap.IdentityManagerLDAPConfigurations;
import pt.bratevex.dif.identity.ldap.LDAPUtilsImplementation;
import pt.bratevex.utils.config.ConfigurationsPreferencesImpl;
import testsupport.StandInDirectory;

/**
 * The Oracle module's jobs, joined through LDAPUtils with the OID setting, against the stand-in directory.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OracleModuleTest {

	/**
	 * Suffix for group DNs; for example "cn=Sales" + GROUPS gives
	 * "cn=Sales,ou=groups,dc=example,dc=org".
	 */
	private static final String GROUPS = ",ou=groups,dc=example,dc=org";
	/**
	 * Users sit under ou=users here; b1 expects this DN as carol's external id and entry.
	 */
	private static final String CAROL = "cn=carol,ou=users,dc=example,dc=org";
	/**
	 * Exact message that d1 expects from refused writes.
	 */
	private static final String READ_ONLY = "Operation not allowed. Ldap properties in read only mode.";

	/**
	 * Shared settings; start sets the OID implementation on them and d1 toggles readOnly.
	 */
	private static IdentityManagerLDAPConfigurations settings;
	private static InMemoryDirectoryServer server;
	private static IdentityManagerModule module;
	/**
	 * sales is made in a2 as a base group; support is made in a4 and becomes carol's group in b3.
	 */
	private static Short sales, support;
	/**
	 * carol is made in b1 and removed in b6; dave is made in b5 and still exists in c1 and d1.
	 */
	private static Long carol, dave;

	private interface Job {
		void run() throws Exception;
	}

	@BeforeClass
	public static void start() throws Exception {
		settings = (IdentityManagerLDAPConfigurations) new ConfigurationsPreferencesImpl().readConfiguration(IdentityManagerLDAPConfigurations.class);
		// Set before the module is fetched below, since a1 expects the module to report "OID".
		settings.setLdapUtilsImplementation(LDAPUtilsImplementation.OID);
		server = StandInDirectory.start();
		module = LDAPUtils.getIdentityManagerImplementation();
	}

	@AfterClass
	public static void stop() {
		server.shutDown(true);
	}

	private static Short createGroup(String name, String description, Short parent) throws Exception {
		IMGroup group = new IMGroup();
		group.setName(name);
		group.setDescription(description);
		group.setInternal(false);
		group.setParentGroupId(parent);
		module.group().create(group);
		// The id is found through the upper-case "CN=" form that this module is expected to store;
		// the finder ignores case.
		return groupByExternalId("CN=" + name + GROUPS);
	}

	private static Short groupByExternalId(String dn) throws Exception {
		Collection<?> rows = GroupBMPUtil.getLocalHome().findByExternalIdCaseInsensive(dn);
		return rows.isEmpty() ? null : ((GroupBMPLocal) rows.iterator().next()).getGroupId();
	}

	/**
	 * Membership is read from the group entry's uniquemember values, compared with the user's full
	 * DN.
	 */
	private static boolean isMember(String groupDn, String userDn) throws Exception {
		return server.getEntry(groupDn).hasAttributeValue("uniquemember", userDn);
	}

	/**
	 * The message is always compared here, so a null message only matches an exception whose
	 * message is null.
	 */
	private static void assertFails(String message, Job job) throws Exception {
		try {
			job.run();
			fail("no failure");
		} catch (ModuleException e) {
			assertEquals(message, e.getMessage());
		}
	}

	/** The searching jobs end in LDAPUtils.getLDAPUtils()' refusal of the OID setting, wrapped or not. */
	private static void assertRefused(Job job) {
		// Any exception is accepted, but only if its root cause is the refusal.
		try {
			job.run();
			fail("no refusal");
		} catch (Exception e) {
			// Walks down to the innermost cause; for example, a ModuleException wrapping a
			// RuntimeException ends on the RuntimeException.
			Throwable cause = e;
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			// The class must be exactly RuntimeException, not a subclass.
			assertEquals(RuntimeException.class, cause.getClass());
			assertTrue(cause.getMessage().contains("not supported on this version"));
		}
	}

	@Test
	public void a1_moduleFacts() throws Exception {
		// Fixed facts of the OID module, with the default read-only setting still off.
		assertEquals("OID", module.getIdentityManagerModuleName());
		assertFalse(module.isReadOnly());
		assertFalse(module.isPasswordAvailable());
		assertFalse(module.hasHierarchyStructure());
	}

	@Test
	public void a2_groupCreateRead() throws Exception {
		GroupService groups = module.group();
		// A null parent makes a base group.
		sales = createGroup("Sales", "Sales team", null);
		// The entry is expected to carry objectClass orclGroup.
		assertTrue(server.getEntry("cn=Sales" + GROUPS).hasAttributeValue("objectClass", "orclGroup"));
		IMGroup group = groups.getById(sales);
		assertEquals("Sales", group.getName());
		assertEquals("Sales team", group.getDescription());
		assertTrue(groups.canDelete(sales));
		assertTrue(groups.groupExistsOnExternal("cn=Sales" + GROUPS));
		assertFalse(groups.groupExistsOnExternal("cn=none" + GROUPS));
	}

	@Test
	public void a3_groupHierarchy() throws Exception {
		GroupService groups = module.group();
		// A null description stays null when read back.
		Short eu = createGroup("SalesEU", null, sales);
		assertNull(groups.getById(eu).getDescription());
		// Only Sales is a base group at this point, because SalesEU has a parent.
		assertEquals(1, groups.getBaseGroups().size());
		assertEquals(eu, groups.getChildGroups(sales).get(0).getGroupId());
		assertTrue(groups.getParentGroups(eu).contains(sales));
	}

	@Test
	public void a4_groupUpdate() throws Exception {
		// Made here so SalesEU can be moved under it.
		support = createGroup("Support", "Support", null);
		Short eu = groupByExternalId("CN=SalesEU" + GROUPS);
		IMGroup group = new IMGroup();
		group.setGroupId(eu);
		group.setName("Sales Europe");
		group.setDescription("Europe");
		// The update renames SalesEU, changes its description and moves it from Sales to Support,
		// all in one call.
		group.setParentGroupId(support);
		module.group().update(group);
		IMGroup read = module.group().getById(eu);
		assertEquals("Sales Europe", read.getName());
		assertEquals("Europe", read.getDescription());
		assertEquals(support, read.getParentGroupId());
	}

	@Test
	public void a5_groupRemove() throws Exception {
		Short eu = groupByExternalId("CN=SalesEU" + GROUPS);
		// remove drops both the row and the entry.
		module.group().remove(eu);
		assertNull(groupByExternalId("CN=SalesEU" + GROUPS));
		assertNull(server.getEntry("cn=SalesEU" + GROUPS));
		// The directory refuses to delete an entry that has a child: the row comes back.
		server.add("dn: cn=Ghost" + GROUPS, "objectClass: orclGroup", "cn: Ghost");
		server.add("dn: cn=child,cn=Ghost" + GROUPS, "objectClass: orclGroup", "cn: child");
		GroupBMPData ghost = new GroupBMPData();
		ghost.setName("Ghost");
		ghost.setExternalId("cn=Ghost" + GROUPS);
		ghost.setInternal(false);
		Short id = GroupBMPUtil.getLocalHome().create(ghost).getGroupId();
		try {
			module.group().remove(id);
			fail("no failure");
		} catch (ModuleException e) {
			// The refused remove brings the row back under the same id.
			assertEquals(id, groupByExternalId("cn=Ghost" + GROUPS));
		}
	}

	@Test
	public void a6_groupCreateBasedInInternal() throws Exception {
		GroupBMPData data = new GroupBMPData();
		data.setName("Interns");
		data.setInternal(true);
		Short id = GroupBMPUtil.getLocalHome().create(data).getGroupId();
		// No parent is given; the expected external id uses upper-case "CN=".
		module.group().createBasedInInternalGroup(id);
		assertEquals("CN=Interns" + GROUPS, GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(id)).getExternalId());
		assertNotNull(server.getEntry("cn=Interns" + GROUPS));
		// Groups made from internal rows are expected to be refused by canDelete.
		assertFalse(module.group().canDelete(id));
		// The overload that takes a base DN is unsupported for this module.
		assertFails("This method is not supported by this implementation!", () -> module.group().createBasedInInternalGroup(id, "cn=x" + GROUPS));
	}

	@Test
	public void a7_groupWriteFailures() throws Exception {
		// A name with a DN separator stays one RDN value.
		createGroup("R,D", null, null);
		assertEquals("R,D", module.group().getById(groupByExternalId("CN=R\\,D" + GROUPS)).getName());
		// A taken DN: the row made for it goes again, and the caller hears of it.
		server.add("dn: cn=Taken" + GROUPS, "objectClass: orclGroup", "cn: Taken");
		assertThrows(ModuleException.class, () -> createGroup("Taken", null, null));
		// No row is left behind for the taken DN.
		assertNull(groupByExternalId("CN=Taken" + GROUPS));
	}

	@Test
	public void b1_userCreateRead() throws Exception {
		IMUser user = new IMUser();
		user.setLoginName("carol");
		user.setUserName("Carol Dias");
		user.setEmailAddress("carol@example.org");
		user.setGroupId(sales);
		// create writes the row, the orcluserv2 entry and sales' uniquemember value.
		carol = module.user().create(user, "carol123").getUserId();
		assertEquals(CAROL, UserUtil.getLocalHome().findByPrimaryKey(new UserPK(carol)).getExternalId());
		assertTrue(server.getEntry(CAROL).hasAttributeValue("objectClass", "orcluserv2"));
		assertTrue(isMember("cn=Sales" + GROUPS, CAROL));
		IMUser read = module.user().getById(carol);
		assertEquals("carol", read.getLoginName());
		assertEquals("Carol Dias", read.getUserName());
		assertEquals("carol@example.org", read.getEmailAddress());
		assertEquals(sales, read.getGroupId());
	}

	@Test
	public void b2_userAddRemoveGroup() throws Exception {
		// addGroup adds a uniquemember value to Support and leaves Sales as it was.
		module.user().addGroup(support, carol);
		assertTrue(isMember("cn=Support" + GROUPS, CAROL));
		module.user().removeGroup(support, carol);
		assertFalse(isMember("cn=Support" + GROUPS, CAROL));
		assertTrue(isMember("cn=Sales" + GROUPS, CAROL));
	}

	@Test
	public void b3_userUpdate() throws Exception {
		IMUser user = new IMUser();
		user.setUserId(carol);
		user.setUserName("Carol D.");
		// Changing the group moves carol: her DN leaves Sales' uniquemember values and joins
		// Support's, and the row's group becomes support.
		user.setGroupId(support);
		module.user().update(user);
		assertEquals("Carol D.", module.user().getById(carol).getUserName());
		assertEquals(support, UserUtil.getLocalHome().findByPrimaryKey(new UserPK(carol)).getGroupId());
		assertFalse(isMember("cn=Sales" + GROUPS, CAROL));
		assertTrue(isMember("cn=Support" + GROUPS, CAROL));
	}

	@Test
	public void b4_userUpdatePassword() throws Exception {
		// Checked by binding as carol with the new password; login throws on a refused bind, and
		// the connection is closed at once.
		module.user().updatePassword(carol, "carol456");
		LDAPUtils.login(CAROL, "carol456").close();
	}

	@Test
	public void b5_userCreateBasedInInternal() throws Exception {
		UserBMPData data = new UserBMPData();
		data.setLoginName("dave");
		data.setUserName("Dave Reis");
		data.setPassword("dave123");
		data.setGroupId(sales);
		data.setInternal(true);
		data.setSuspension(false);
		// An internal row; createBasedInInternalUser is expected to write an entry under ou=users
		// and add it to Sales.
		dave = UserBMPUtil.getLocalHome().create(data).getUserId();
		module.user().createBasedInInternalUser(dave);
		String dn = "cn=dave,ou=users,dc=example,dc=org";
		assertEquals(dn, UserUtil.getLocalHome().findByPrimaryKey(new UserPK(dave)).getExternalId());
		assertEquals("Dave Reis", module.user().getById(dave).getUserName());
		assertTrue(isMember("cn=Sales" + GROUPS, dn));
	}

	@Test
	public void b6_userRemove() throws Exception {
		// Both the entry and the row must be gone; dave stays, so the unsupported getUserPassword
		// call has a real id.
		module.user().remove(carol);
		assertNull(server.getEntry(CAROL));
		assertTrue(UserBMPUtil.getLocalHome().findByExternalIdCaseInsensive(CAROL).isEmpty());
		assertFails("This method is not supported by this implementation!", () -> module.user().getUserPassword(dave));
	}

	@Test
	public void b7_userWriteFailures() throws Exception {
		// A group whose entry is gone: the new user's entry goes again with its row.
		GroupBMPData lost = new GroupBMPData();
		lost.setName("Lost");
		lost.setExternalId("cn=Lost" + GROUPS);
		IMUser user = new IMUser();
		user.setLoginName("frank");
		user.setUserName("Frank");
		user.setGroupId(GroupBMPUtil.getLocalHome().create(lost).getGroupId());
		assertThrows(ModuleException.class, () -> module.user().create(user, "frank123"));
		// The user entry made before the failure must be gone.
		assertNull(server.getEntry("cn=frank,ou=users,dc=example,dc=org"));
		// An entry that refuses to go brings its row back under the same id.
		user.setGroupId(sales);
		Long frank = module.user().create(user, "frank123").getUserId();
		// A child entry makes frank's entry non-leaf, so the delete is refused.
		server.add("dn: cn=child,cn=frank,ou=users,dc=example,dc=org", "objectClass: person", "cn: child");
		assertThrows(ModuleException.class, () -> module.user().remove(frank));
		// The row is back under the same id with the same external id.
		assertEquals("cn=frank,ou=users,dc=example,dc=org", UserUtil.getLocalHome().findByPrimaryKey(new UserPK(frank)).getExternalId());
	}

	@Test
	public void c1_searchJobsRefused() {
		GroupService groups = module.group();
		UserService users = module.user();
		// Each search-style job, for groups and for users, must end in the refusal that
		// assertRefused checks.
		assertRefused(() -> groups.getAll());
		assertRefused(() -> groups.getByName("Sales"));
		assertRefused(() -> users.getByLoginname("alice"));
		assertRefused(() -> users.getByLoginnameAndPassword("alice", "alice123"));
		assertRefused(() -> users.getByGroupIdAndUserAndLogin(null, "Alice", null, null));
		assertRefused(() -> users.count(null, null, null));
		assertRefused(() -> users.getGroups(dave));
		assertRefused(() -> users.createBasedInExternalUser("alice", sales));
	}

	@Test
	public void d1_readOnlyRefusesWrites() throws Exception {
		settings.setReadOnly("false");
		try {
			assertTrue(module.isReadOnly());
			// Both a group write and a password write get the READ_ONLY message.
			assertFails(READ_ONLY, () -> module.group().remove(sales));
			assertFails(READ_ONLY, () -> module.user().updatePassword(dave, "x"));
		} finally {
			// Set back to "FALSE" in finally, so a failed assertion leaves the shared settings in
			// write mode.
			settings.setReadOnly("FALSE");
		}
	}
}
