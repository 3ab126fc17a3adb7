/*
 * Checks the database-backed identity manager module, fetched from the IoC registry by the "DIF"
 * id, through its group and user services and the static helpers
 * GroupServiceMasterImpl.findByExternalId and GroupServiceImpl.main. Each test creates groups and
 * users under names no other test uses. Where other rows may exist, list checks use containsAll or
 * ordering rather than exact contents. Several asserts mark where this module differs from the
 * directory one: names are regular expressions, a wrong password gives null, passwords are
 * readable and there is no hierarchy answer.
 */
package modules.identitymanager.implementation.difdirectory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import model.interfaces.GroupBMPData;
import model.interfaces.GroupBMPLocal;
import model.interfaces.GroupBMPUtil;
import model.transferobjects.IMGroup;
import model.transferobjects.IMUser;
import model.transferobjects.IMUserDetail;
import model.transferobjects.IMUserIterator;

import modules.exceptions.ModuleException;
import modules.identitymanager.implementation.masterimpl.GroupServiceMasterImpl;
import modules.identitymanager.interfaces.GroupService;
import modules.identitymanager.interfaces.IdentityManagerModule;
import modules.identitymanager.interfaces.UserService;

import org.junit.Test;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import util.sql.OrderByClause;

/**
 * The database module's jobs, as the host joins it (registry id DIF), over the host's data model.
 */
public class DifModuleTest {

	/**
	 * Exact message every unsupported call throws.
	 */
	private static final String UNSUPPORTED = "This method is not supported by this implementation!";

	/**
	 * Fields are per test instance, and the id must match the "DIF" binding in
	 * IdentityManagerIoCModule.
	 */
	private final IdentityManagerModule module = (IdentityManagerModule) DIFIoCRegistry.getRegistry()
			.getImplementation(IdentityManagerModule.class, "DIF");
	private final GroupService groups = module.group();
	private final UserService users = module.user();

	private Short group(String name, Boolean internal, Short parent) throws ModuleException {
		IMGroup group = new IMGroup();
		group.setName(name);
		group.setDescription(name);
		group.setInternal(internal);
		group.setParentGroupId(parent);
		groups.create(group);
		// getByNameAndParent treats the name as a regular expression (see
		// groupsByNameAreRegexAndSorted), so this lookup works for plain names; the first match is
		// taken.
		return groups.getByNameAndParent(name, parent).get(0).getGroupId();
	}

	private IMUser user(String login, Short groupId) throws ModuleException {
		IMUser user = new IMUser();
		user.setLoginName(login);
		user.setUserName(login + " name");
		user.setGroupId(groupId);
		user.setInternal(false);
		user.setSuspension(false);
		// The password is login plus "-pw", e.g. "carol-pw".
		return users.create(user, login + "-pw");
	}

	private static ArrayList<String> names(ArrayList<IMGroup> list) {
		ArrayList<String> names = new ArrayList<String>();
		for (IMGroup group : list) names.add(group.getName());
		return names;
	}

	/**
	 * Sorts a copy case-insensitively and compares it, so it passes only if the list already had
	 * that order.
	 */
	private static void assertSorted(ArrayList<String> names) {
		ArrayList<String> sorted = new ArrayList<String>(names);
		Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
		assertEquals(sorted, names);
	}

	private static void assertUnsupported(ModuleException e) {
		assertEquals(UNSUPPORTED, e.getMessage());
	}

	@Test
	public void moduleFacts() {
		assertEquals("DIF", module.getIdentityManagerModuleName());
		assertFalse(module.isReadOnly());
		assertTrue(module.isPasswordAvailable());
		try {
			// This module throws for the hierarchy question, where the AD module answers true.
			module.hasHierarchyStructure();
			fail();
		} catch (ModuleException e) {
			assertUnsupported(e);
		}
	}

	@Test
	public void groupsCreateReadAndTree() throws Exception {
		Short zulu = group("Zulu", false, null);
		Short alpha = group("Alpha", false, null);
		Short kilo = group("Kilo", false, zulu);
		assertEquals("Kilo", groups.getById(kilo).getName());
		assertEquals(zulu, groups.getById(kilo).getParentGroupId());
		// An id with no row gives null rather than throwing.
		assertNull(groups.getById((short) 999));
		ArrayList<String> all = names(groups.getAll());
		assertTrue(all.containsAll(Arrays.asList("Alpha", "Kilo", "Zulu")));
		assertSorted(all);
		ArrayList<String> base = names(groups.getBaseGroups());
		assertTrue(base.containsAll(Arrays.asList("Alpha", "Zulu")) && !base.contains("Kilo"));
		assertSorted(base);
		assertEquals(Arrays.asList("Kilo"), names(groups.getChildGroups(zulu)));
		// The parent chain starts with the group itself and climbs: Kilo, then Zulu; a base
		// group's chain is just itself.
		assertEquals(Arrays.asList(kilo, zulu), groups.getParentGroups(kilo));
		assertEquals(Arrays.asList(alpha), groups.getParentGroups(alpha));
	}

	@Test
	public void groupsByNameAreRegexAndSorted() throws Exception {
		Short base = group("Base", false, null);
		group("Yoke", false, base);
		group("Xray", false, null);
		group("Xenon", false, base);
		// Names are regular expressions here: "[XY].*" matches names starting with X or Y,
		// returned sorted, and the parent filter drops Xray, which has no parent.
		assertEquals(Arrays.asList("Xenon", "Xray", "Yoke"), names(groups.getByName("[XY].*")));
		assertEquals(Arrays.asList("Xenon", "Yoke"), names(groups.getByNameAndParent("[XY].*", base)));
		assertTrue(groups.getByName("Nothing.*").isEmpty());
	}

	@Test
	public void groupsByUniqueIdentifierCanDeleteUpdateRemove() throws Exception {
		GroupBMPData data = new GroupBMPData();
		data.setName("Ident");
		data.setInternal(true);
		data.setIdentifier((short) 77);
		// Made directly as an internal row with identifier 77, which getByUniqueIdentifier
		// resolves; canDelete refuses it, unlike Plain below.
		Short ident = GroupBMPUtil.getLocalHome().create(data).getGroupId();
		assertEquals(ident, groups.getByUniqueIdentifier((short) 77));
		assertNull(groups.getByUniqueIdentifier((short) 78));
		assertFalse(groups.canDelete(ident));

		Short plain = group("Plain", false, null);
		assertTrue(groups.canDelete(plain));
		IMGroup change = new IMGroup();
		change.setGroupId(plain);
		change.setName("Renamed");
		// Only the name is set, yet the description stays "Plain", so unset fields leave stored
		// values alone.
		groups.update(change);
		assertEquals("Renamed", groups.getById(plain).getName());
		assertEquals("Plain", groups.getById(plain).getDescription());
		groups.remove(plain);
		assertNull(groups.getById(plain));
	}

	@Test
	public void unsupportedMethods() {
		// The three calls that need an external directory are refused here.
		try {
			groups.createBasedInInternalGroup((short) 1);
			fail();
		} catch (ModuleException e) {
			assertUnsupported(e);
		}
		try {
			groups.createBasedInInternalGroup((short) 1, "cn=x");
			fail();
		} catch (ModuleException e) {
			assertUnsupported(e);
		}
		try {
			groups.groupExistsOnExternal("cn=x");
			fail();
		} catch (ModuleException e) {
			assertUnsupported(e);
		}
	}

	@Test
	public void usersLoginAndPassword() throws Exception {
		Short staff = group("Logins", false, null);
		IMUser carol = user("carol", staff);
		assertEquals("carol name", users.getById(carol.getUserId()).getUserName());
		assertEquals(carol.getUserId(), users.getByLoginname("carol").getUserId());
		assertNull(users.getByLoginname("nobody"));
		assertEquals(carol.getUserId(), users.getByLoginnameAndPassword("carol", "carol-pw").getUserId());
		// A wrong password yields null here, where the AD module throws.
		assertNull(users.getByLoginnameAndPassword("carol", "wrong"));
		// The stored password is readable as given.
		assertEquals("carol-pw", users.getUserPassword(carol.getUserId()));

		users.updatePassword(carol.getUserId(), "new-pw");
		assertNull(users.getByLoginnameAndPassword("carol", "carol-pw"));
		assertEquals(carol.getUserId(), users.getByLoginnameAndPassword("carol", "new-pw").getUserId());
		assertEquals("new-pw", users.getUserPassword(carol.getUserId()));
	}

	@Test
	public void usersSearchPageAndCount() throws Exception {
		Short team = group("Team", false, null);
		user("pagea", team);
		IMUser b = user("pageb", team);
		user("pagec", team);
		// With clause arguments (2, 1) the result is just pageb, the second of the three; count
		// ignores paging and gives 3.
		ArrayList<IMUser> page = users.getByGroupIdAndUserAndLogin(team, null, "page", new OrderByClause(2, 1));
		assertEquals(1, page.size());
		assertEquals(b.getUserId(), page.get(0).getUserId());
		assertEquals(3, users.count(team, null, "page"));
		// The second argument "pagec" narrows the three users to one.
		assertEquals(1, users.count(team, "pagec", null));
	}

	@Test
	public void usersGroups() throws Exception {
		Short own = group("Own", false, null);
		Short extra = group("Extra", false, null);
		Long dave = user("dave", own).getUserId();
		// The main group is listed among a user's groups.
		assertEquals(Arrays.asList(own), users.getGroups(dave));
		users.addGroup(extra, dave);
		assertEquals(Arrays.asList(extra, own), users.getGroups(dave));
		// Adding the main group again creates no duplicate.
		users.addGroup(own, dave);
		assertEquals(Arrays.asList(extra, own), users.getGroups(dave));
		users.removeGroup(extra, dave);
		// Removing the main group has no effect; only Extra goes.
		users.removeGroup(own, dave);
		assertEquals(Arrays.asList(own), users.getGroups(dave));
	}

	@Test
	public void usersUpdateEmailAllAndRemove() throws Exception {
		Long erin = user("erin", group("Mail", false, null)).getUserId();
		IMUser change = new IMUser();
		change.setUserId(erin);
		change.setEmailAddress("erin@example.org");
		// Only the e-mail is set; login, name and password stay, as the reads and the login below
		// show.
		users.update(change);
		IMUser read = users.getById(erin);
		assertEquals("erin", read.getLoginName());
		assertEquals("erin name", read.getUserName());
		assertEquals(erin, users.getUsersByEmail("erin@example.org").get(0).getUserId());
		assertEquals(erin, users.getByLoginnameAndPassword("erin", "erin-pw").getUserId());

		ArrayList<Long> all = new ArrayList<Long>();
		// next() runs in the body, so every user is collected.
		for (IMUserIterator it = users.getAll(); it.hasNext();) all.add(it.next().getUserId());
		assertTrue(all.contains(erin));
		users.remove(erin);
		assertNull(users.getById(erin));
		// Removal also drops the user from the e-mail search.
		assertTrue(users.getUsersByEmail("erin@example.org").isEmpty());
	}

	@Test
	public void userDetails() throws Exception {
		Long fred = user("fred", group("Details", false, null)).getUserId();
		HashMap<String, String> details = new HashMap<String, String>();
		details.put("PHONE", "111");
		users.createDetails(fred, details);
		// PHONE ends at 333 after updateDetail and changeDetail, and changeDetail on the missing
		// key ROOM adds it.
		users.updateDetail(fred, "PHONE", "222");
		users.changeDetail(fred, "PHONE", "333");
		users.changeDetail(fred, "ROOM", "B2");
		HashMap<String, String> read = new HashMap<String, String>();
		for (IMUserDetail detail : users.getDetails(fred)) read.put(detail.getKey(), detail.getValue());
		details.put("PHONE", "333");
		details.put("ROOM", "B2");
		assertEquals(details, read);
		details.remove("ROOM");
		// getByDetails needs every given pair to match: PHONE=333 finds fred, while the old value
		// 111 finds nobody.
		assertEquals(fred, users.getByDetails(details).get(0).getUserId());
		details.put("PHONE", "111");
		assertTrue(users.getByDetails(details).isEmpty());
	}

	@Test
	public void findByExternalIdFindsOrCreatesAndRetriesOnClash() throws Exception {
		// For an unknown DN a row is created, named after the first RDN value "Staff", with the DN
		// as its external id.
		GroupBMPLocal staff = GroupServiceMasterImpl.findByExternalId("cn=Staff,ou=groups,dc=example,dc=org");
		assertEquals("Staff", staff.getName());
		assertEquals("cn=Staff,ou=groups,dc=example,dc=org", staff.getExternalId());
		assertEquals(staff.getGroupId(),
				GroupServiceMasterImpl.findByExternalId("CN=STAFF,OU=GROUPS,DC=EXAMPLE,DC=ORG").getGroupId());
		GroupBMPLocal other = GroupServiceMasterImpl.findByExternalId("cn=Staff,ou=other,dc=example,dc=org");
		// Another DN whose first RDN is also "Staff" gets a new row, named with the whole DN.
		assertEquals("cn=Staff,ou=other,dc=example,dc=org", other.getName());
		assertFalse(staff.getGroupId().equals(other.getGroupId()));
	}

	@Test
	public void mainPrintsGroupsBeforeAndAfterSorting() {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Output is captured with autoflush on, and the finally block restores System.out even if
		// main throws.
		System.setOut(new PrintStream(bytes, true));
		try {
			GroupServiceImpl.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = bytes.toString();
		assertTrue(text.startsWith("Antes:"));
		int after = text.indexOf("Depois:");
		// Text between "Antes:" and "Depois:" is the unsorted list; the rest is the sorted one.
		String[] before = text.substring("Antes:".length(), after).trim().split("\n");
		String[] sorted = text.substring(after + "Depois:".length()).trim().split("\n");
		assertEquals(6000, sorted.length);
		// Each name is one capital letter, one lower-case letter and one digit.
		for (String name : sorted) assertTrue(name, name.matches("[A-Z][a-z][0-9]"));
		Arrays.sort(before);
		// Sorting the first list with Arrays.sort must give the second, so main's order matches
		// String's natural order.
		assertArrayEquals(before, sorted);
	}
}
