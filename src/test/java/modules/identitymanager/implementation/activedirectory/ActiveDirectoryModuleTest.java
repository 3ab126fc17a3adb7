/*
 * Runs the Active Directory identity manager module against an in-memory directory server. start()
 * selects the AD implementation in the host configuration, starts the server, fetches the module
 * through LDAPUtils and seeds the base group Corp. Tests run in method-name order and share static
 * ids, each building on entries and rows that earlier ones left: the a-tests cover groups, b and c
 * users, and d1 read-only mode. Renaming or reordering a method can therefore break the ones after
 * it. Every entry created goes into the container GROUPS names.
 */
package modules.identitymanager.implementation.activedirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import model.interfaces.GroupBMPData;
import model.interfaces.GroupBMPLocal;
import model.interfaces.GroupBMPUtil;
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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runners.MethodSorters;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import pt.bratevex.dif.identity.ldap.IdentityManagerLDAPConfigurations;
import pt.bratevex.dif.identity.ldap.LDAPUtilsImplementation;
import pt.bratevex.utils.config.ConfigurationsPreferencesImpl;
import testsupport.StandInDirectory;
import util.sql.OrderByClause;

/**
 * The Active Directory module's jobs, as the host joins it (LDAPUtils with the AD setting), against the stand-in directory.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActiveDirectoryModuleTest {

	/**
	 * The leading comma is included: a DN is "CN=<name>" plus this, and GROUPS.substring(1) is the
	 * bare container "ou=groups,dc=example,dc=org".
	 */
	private static final String GROUPS = ",ou=groups,dc=example,dc=org";
	/**
	 * User entries sit in the same container as groups.
	 */
	private static final String CAROL = "CN=carol" + GROUPS;
	/**
	 * Exact message of the ModuleException that a write raises in read-only mode.
	 */
	private static final String READ_ONLY = "Operation not allowed. Ldap properties in read only mode.";

	private static IdentityManagerLDAPConfigurations settings;
	private static InMemoryDirectoryServer server;
	private static IdentityManagerModule module;
	private static GroupService groups;
	private static UserService users;
	/**
	 * Ids kept for later tests: sales from a2, eu from a3, support and carol from b1, dave from
	 * b3.
	 */
	private static Short corp, sales, support, eu;
	private static Long carol, dave;

	@BeforeClass
	public static void start() throws Exception {
		settings = (IdentityManagerLDAPConfigurations) new ConfigurationsPreferencesImpl().readConfiguration(IdentityManagerLDAPConfigurations.class);
		// This is set before the module is fetched below, so LDAPUtils hands back the AD module,
		// as a1 checks; d1 later changes read-only on this same object.
		settings.setLdapUtilsImplementation(LDAPUtilsImplementation.AD);
		server = StandInDirectory.start();
		module = LDAPUtils.getIdentityManagerImplementation();
		groups = module.group();
		users = module.user();
		// The host's base group: a group entry and its row.
		corp = baseGroup("Corp", "cn=Corp" + GROUPS, (short) 7);
	}

	@AfterClass
	public static void stop() {
		// Passing true also closes any client connections still open.
		server.shutDown(true);
	}

	/**
	 * Writes a group entry and its row directly, so the module meets a group it did not create.
	 * The lower-case "cn=" DN is still found because groupByExternalId ignores case, and Corp's
	 * identifier 7 is what a2 resolves.
	 */
	private static Short baseGroup(String name, String dn, Short identifier) throws Exception {
		server.add("dn: " + dn, "objectClass: group", "sAMAccountName: " + name, "description: " + name);
		GroupBMPData data = new GroupBMPData();
		data.setName(name);
		data.setExternalId(dn);
		data.setInternal(false);
		data.setIdentifier(identifier);
		return GroupBMPUtil.getLocalHome().create(data).getGroupId();
	}

	/**
	 * Finds the new row by the DN the module is expected to give, "CN=" + name + GROUPS. A name
	 * that needs escaping, such as "R,D", is not found this way and yields null.
	 */
	private static Short createGroup(String name, Short parent) throws Exception {
		IMGroup group = new IMGroup();
		group.setName(name);
		group.setDescription(name + " team");
		group.setInternal(false);
		group.setParentGroupId(parent);
		groups.create(group);
		return groupByExternalId("CN=" + name + GROUPS);
	}

	private static Short groupByExternalId(String dn) throws Exception {
		Collection<GroupBMPLocal> rows = GroupBMPUtil.getLocalHome().findByExternalIdCaseInsensive(dn);
		return rows.isEmpty() ? null : rows.iterator().next().getGroupId();
	}

	/**
	 * The password is login plus "123", e.g. "carol123" in b2.
	 */
	private static Long createUser(String login, String name, Short group) throws Exception {
		IMUser user = new IMUser();
		user.setLoginName(login);
		user.setUserName(name);
		user.setEmailAddress(login + "@example.org");
		user.setGroupId(group);
		return users.create(user, login + "123").getUserId();
	}

	private static boolean isMember(String groupDn, String userDn) throws Exception {
		// Membership is read straight from the group entry's member values, not through the
		// module.
		return server.getEntry(groupDn).hasAttributeValue("member", userDn);
	}

	private static void assertFails(String message, ThrowingRunnable job) {
		assertEquals(message, assertThrows(ModuleException.class, job).getMessage());
	}

	/**
	 * Names are joined in list order, so comparing with a fixed string also checks the order the
	 * module returns.
	 */
	private static String names(Collection<IMGroup> list) {
		return list.stream().map(IMGroup::getName).collect(Collectors.joining(";"));
	}

	@Test
	public void a1_moduleFacts() throws Exception {
		// Unlike the database module, this one reports no password access and does report a
		// hierarchy.
		assertEquals("AD", module.getIdentityManagerModuleName());
		assertFalse(module.isReadOnly());
		assertFalse(module.isPasswordAvailable());
		assertTrue(module.hasHierarchyStructure());
	}

	@Test
	public void a2_groupCreateRead() throws Exception {
		sales = createGroup("Sales", corp);
		assertTrue(server.getEntry("CN=Sales" + GROUPS).hasAttributeValue("objectClass", "group"));
		IMGroup group = groups.getById(sales);
		assertEquals("Sales", group.getName());
		assertEquals("Sales team", group.getDescription());
		// A group made through the module may be deleted, and the identifier 7 given in start()
		// resolves back to Corp.
		assertTrue(groups.canDelete(sales));
		assertEquals(corp, groups.getByUniqueIdentifier((short) 7));
		assertTrue(groups.groupExistsOnExternal("CN=Sales" + GROUPS));
		assertFalse(groups.groupExistsOnExternal("CN=None" + GROUPS));
	}

	@Test
	public void a3_groupHierarchy() throws Exception {
		// A child of Sales is placed beside the base group, not under Sales.
		eu = createGroup("SalesEU", sales);
		// Parents live in the rows, not in the DNs, so getParentGroups climbs from the group
		// itself to the base group: SalesEU, Sales, Corp.
		assertEquals("Corp;Sales;SalesEU", names(groups.getAll()));
		assertEquals("Corp", names(groups.getBaseGroups()));
		assertEquals("SalesEU", names(groups.getChildGroups(sales)));
		assertEquals(Arrays.asList(eu, sales, corp), groups.getParentGroups(eu));
	}

	@Test
	public void a4_groupByName() throws Exception {
		// The name holds LDAP filter characters. getByName("*(") finding it shows they are matched
		// literally, and "Sales" matching SalesEU shows the match is on part of the name.
		createGroup("Ops*(x)", corp);
		assertEquals("Sales;SalesEU", names(groups.getByName("Sales")));
		assertEquals("Sales", names(groups.getByNameAndParent("Sales", corp)));
		assertEquals("Ops*(x)", names(groups.getByName("*(")));
	}

	@Test
	public void a5_groupUpdateMoveRemove() throws Exception {
		// A second container with its own base group, so the move below has to change the entry's
		// DN.
		server.add("dn: ou=partners,dc=example,dc=org", "objectClass: organizationalUnit", "ou: partners");
		Short partners = baseGroup("Partners", "cn=Partners,ou=partners,dc=example,dc=org", null);
		IMGroup group = new IMGroup();
		group.setGroupId(eu);
		group.setName("SalesEU");
		group.setDescription("Europe");
		group.setParentGroupId(partners);
		// Moving under Partners renames the entry into ou=partners, and the row's external id
		// follows it.
		groups.update(group);
		IMGroup read = groups.getById(eu);
		assertEquals("Europe", read.getDescription());
		assertEquals(partners, read.getParentGroupId());
		assertEquals(eu, groupByExternalId("CN=SalesEU,ou=partners,dc=example,dc=org"));
		assertNull(server.getEntry("CN=SalesEU" + GROUPS));
		groups.remove(eu);
		assertNull(groupByExternalId("CN=SalesEU,ou=partners,dc=example,dc=org"));
		assertFalse(groups.groupExistsOnExternal("CN=SalesEU,ou=partners,dc=example,dc=org"));
	}

	@Test
	public void a6_groupCreateBasedInInternal() throws Exception {
		// A row marked internal with no entry yet; createBasedInInternalGroup gives it one in the
		// default container and stores the DN as its external id.
		GroupBMPData data = new GroupBMPData();
		data.setName("Interns");
		data.setInternal(true);
		data.setParentGroupId(corp);
		Short interns = GroupBMPUtil.getLocalHome().create(data).getGroupId();
		groups.createBasedInInternalGroup(interns);
		assertEquals(interns, groupByExternalId("CN=Interns" + GROUPS));
		// The group built from an internal row cannot be deleted, unlike Sales in a2.
		assertFalse(groups.canDelete(interns));
		// Into a given container; a taken DN gives an alternative name.
		server.add("dn: CN=Trainees" + GROUPS, "objectClass: group", "sAMAccountName: Trainees");
		data.setName("Trainees");
		Short trainees = GroupBMPUtil.getLocalHome().create(data).getGroupId();
		groups.createBasedInInternalGroup(trainees, GROUPS.substring(1));
		// Because "CN=Trainees" is already taken, the module uses the name with an "i" appended.
		assertEquals(trainees, groupByExternalId("CN=Traineesi" + GROUPS));
	}

	@Test
	public void a7_groupMoveInsideOneTree() throws Exception {
		// Every group of Corp's tree sits beside Corp, so the move keeps the DN.
		Short mobile = createGroup("Mobile", sales);
		IMGroup group = groups.getById(mobile);
		group.setParentGroupId(corp);
		groups.update(group);
		// The row's parent changes while the DN stays in the same container, and the parent chain
		// shrinks to Mobile, Corp.
		assertEquals(corp, groups.getById(mobile).getParentGroupId());
		assertEquals(Arrays.asList(mobile, corp), groups.getParentGroups(mobile));
	}

	@Test
	public void a8_groupWriteFailures() throws Exception {
		// A name with a DN separator stays one RDN value.
		createGroup("R,D", corp);
		// The Java literal "CN=R\\,D" is the DN CN=R\,D with its comma escaped, while the name
		// read back stays "R,D".
		assertEquals("R,D", groups.getById(groupByExternalId("CN=R\\,D" + GROUPS)).getName());
		// A taken DN: the row made for it goes again, and the caller hears of it.
		server.add("dn: CN=Taken" + GROUPS, "objectClass: group", "sAMAccountName: Taken");
		assertThrows(ModuleException.class, () -> createGroup("Taken", corp));
		assertNull(groupByExternalId("CN=Taken" + GROUPS));
		// An entry that refuses to go (it has a child) brings its row back under the same id.
		Short ghost = baseGroup("Ghost", "CN=Ghost" + GROUPS, null);
		server.add("dn: CN=child,CN=Ghost" + GROUPS, "objectClass: group", "sAMAccountName: child");
		assertThrows(ModuleException.class, () -> groups.remove(ghost));
		assertEquals(ghost, groupByExternalId("CN=Ghost" + GROUPS));
	}

	@Test
	public void b1_userCreateRead() throws Exception {
		support = createGroup("Support", corp);
		// The entry is written with objectClass user and added as a member of the group given,
		// Sales.
		carol = createUser("carol", "Carol Dias", sales);
		assertEquals(CAROL, UserUtil.getLocalHome().findByPrimaryKey(new UserPK(carol)).getExternalId());
		assertTrue(server.getEntry(CAROL).hasAttributeValue("objectClass", "user"));
		assertTrue(isMember("CN=Sales" + GROUPS, CAROL));
		IMUser read = users.getById(carol);
		assertEquals("carol", read.getLoginName());
		assertEquals("Carol Dias", read.getUserName());
		assertEquals("carol@example.org", read.getEmailAddress());
		assertEquals(carol, users.getByLoginname("carol").getUserId());
		// A wildcard in the login is not expanded, so "c*" finds no user.
		assertNull(users.getByLoginname("c*"));
	}

	@Test
	public void b2_userLogin() throws Exception {
		assertEquals(carol, users.getByLoginnameAndPassword("carol", "carol123").getUserId());
		// A wrong password throws here, whereas canAuthenticateOnExternalSystem only answers
		// false; the database module returns null instead.
		assertThrows(ModuleException.class, () -> users.getByLoginnameAndPassword("carol", "wrong"));
		assertTrue(users.canAuthenticateOnExternalSystem("carol", "carol123"));
		assertFalse(users.canAuthenticateOnExternalSystem("carol", "wrong"));
	}

	@Test
	public void b3_userSearch() throws Exception {
		dave = createUser("dave", "Dave Reis", sales);
		assertEquals(2, users.getByGroupIdAndUserAndLogin(sales, null, null, null).size());
		// The first result under clause (1, 1) differs from the one under (2, 1), so the clause
		// changes which users come back.
		Long first = users.getByGroupIdAndUserAndLogin(sales, null, null, new OrderByClause(1, 1)).get(0).getUserId();
		Long second = users.getByGroupIdAndUserAndLogin(sales, null, null, new OrderByClause(2, 1)).get(0).getUserId();
		assertFalse(first.equals(second));
		// The login filter "car" matches only carol, counted across all groups.
		assertEquals(1, users.count(null, null, "car"));
		// A group without members has no users.
		assertEquals(0, users.count(support, null, null));
	}

	@Test
	public void b3a_userSearchWithoutFilter() throws Exception {
		// Only carol and dave exist until b7 and b8 run; b3a runs after b3_ because '_' sorts
		// before 'a'.
		assertEquals(2, users.count(null, null, null));
		assertEquals(2, users.getByGroupIdAndUserAndLogin(null, null, null, new OrderByClause(1, 10)).size());
	}

	@Test
	public void b4_userGroups() throws Exception {
		// Adds carol's DN to the Support entry's members; her main group Sales stays.
		users.addGroup(support, carol);
		assertTrue(isMember("CN=Support" + GROUPS, CAROL));
		assertTrue(users.getGroups(carol).containsAll(Arrays.asList(sales, support)));
		users.removeGroup(support, carol);
		assertFalse(isMember("CN=Support" + GROUPS, CAROL));
		assertEquals(Arrays.asList(sales), users.getGroups(carol));
	}

	@Test
	public void b5_userUpdate() throws Exception {
		IMUser user = new IMUser();
		user.setUserId(carol);
		user.setUserName("Carol D.");
		user.setEmailAddress("cd@example.org");
		// Changing the main group moves membership: carol leaves Sales and joins Support.
		user.setGroupId(support);
		users.update(user);
		IMUser read = users.getById(carol);
		assertEquals("Carol D.", read.getUserName());
		assertEquals(support, read.getGroupId());
		assertFalse(isMember("CN=Sales" + GROUPS, CAROL));
		assertTrue(isMember("CN=Support" + GROUPS, CAROL));
	}

	@Test
	public void b6_userUpdatePassword() throws Exception {
		users.updatePassword(carol, "carol456");
		assertEquals(carol, users.getByLoginnameAndPassword("carol", "carol456").getUserId());
	}

	@Test
	public void b7_userCreateBasedInExternal() throws Exception {
		server.add("dn: CN=erin" + GROUPS, "objectClass: user", "sAMAccountName: erin", "displayName: Erin Lima");
		// Builds a row for an entry already in the directory: the user name comes from its
		// displayName, and the external id is the entry's DN.
		IMUser erin = users.createBasedInExternalUser("erin", sales);
		assertEquals("Erin Lima", erin.getUserName());
		assertEquals("CN=erin" + GROUPS, UserUtil.getLocalHome().findByPrimaryKey(new UserPK(erin.getUserId())).getExternalId());
		// A login with no directory entry fails with this exact message.
		assertFails("Does not exist an user with this login", () -> users.createBasedInExternalUser("nobody", sales));
	}

	@Test
	public void b8_userCreateBasedInInternal() throws Exception {
		// A row made as internal, with its own password and Sales as its group;
		// createBasedInInternalUser gives it the DN CN=frank in the same container and makes it a
		// member of Sales.
		UserBMPData data = new UserBMPData();
		data.setLoginName("frank");
		data.setUserName("Frank Sousa");
		data.setPassword("frank123");
		data.setGroupId(sales);
		data.setInternal(true);
		data.setSuspension(false);
		Long frank = UserBMPUtil.getLocalHome().create(data).getUserId();
		users.createBasedInInternalUser(frank);
		String dn = "CN=frank" + GROUPS;
		assertEquals(dn, UserUtil.getLocalHome().findByPrimaryKey(new UserPK(frank)).getExternalId());
		assertTrue(isMember("CN=Sales" + GROUPS, dn));
	}

	@Test
	public void b9_userByEmailAndAll() throws Exception {
		assertEquals(carol, users.getUsersByEmail("cd@example.org").get(0).getUserId());
		// A wildcard address matches nothing, while the exact address from b5 finds carol.
		assertTrue(users.getUsersByEmail("*@example.org").isEmpty());
		int count = 0;
		// next() sits in the loop's update part, so each pass counts one user: carol, dave, erin
		// and frank.
		for (IMUserIterator all = users.getAll(); all.hasNext(); all.next()) {
			count++;
		}
		assertEquals(4, count);
		assertFails("This method is not supported by this implementation!", () -> users.getUserPassword(carol));
	}

	@Test
	public void c1_userRemove() throws Exception {
		users.remove(dave);
		assertNull(server.getEntry("CN=dave" + GROUPS));
		assertNull(users.getByLoginname("dave"));
	}

	@Test
	public void c2_userWriteFailures() throws Exception {
		// A group whose entry is gone: the new user's entry goes again with its row.
		Short lost = baseGroup("Lost", "CN=Lost" + GROUPS, null);
		server.delete("CN=Lost" + GROUPS);
		assertThrows(ModuleException.class, () -> createUser("gina", "Gina", lost));
		assertNull(server.getEntry("CN=gina" + GROUPS));
		// An entry that refuses to go brings its row back under the same id.
		Long gina = createUser("gina", "Gina", sales);
		server.add("dn: CN=child,CN=gina" + GROUPS, "objectClass: user", "sAMAccountName: child");
		assertThrows(ModuleException.class, () -> users.remove(gina));
		assertEquals("CN=gina" + GROUPS, UserUtil.getLocalHome().findByPrimaryKey(new UserPK(gina)).getExternalId());
	}

	@Test
	public void d1_readOnlyRefusesWrites() throws Exception {
		// Set on the configuration object from start(); the finally block puts "FALSE" back, so
		// the module is writable again afterwards.
		settings.setReadOnly("TRUE");
		try {
			assertTrue(module.isReadOnly());
			// A group write and a user password write are both refused with the same message.
			assertFails(READ_ONLY, () -> createGroup("Denied", corp));
			assertFails(READ_ONLY, () -> users.updatePassword(carol, "x"));
		} finally {
			settings.setReadOnly("FALSE");
		}
	}
}
