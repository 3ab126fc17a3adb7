/*
 * Tests LDAPUtils against an in-memory LDAP server that starts once for the class. Start also
 * creates a group row for the staff entry and a user row for alice, with the entries' DNs as their
 * external ids. Two personalized-info modules are bound in the IoC registry under the ids group
 * and detail. Methods run in name order because they share state: c expects only alice and bob
 * before g adds carol, and h to n each build on the details the one before left on alice's entry.
 * a leaves the implementation setting on OPEN_LDAP, while l and m put back what they change.
 */
package modules.identitymanager.implementation.util;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.security.cert.CertPathBuilderException;
import java.util.*;

import javax.naming.*;
import javax.naming.directory.*;
import javax.naming.ldap.LdapContext;

import org.junit.*;
import org.junit.runners.MethodSorters;

import com.unboundid.ldap.listener.*;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.*;

import model.ejb.session.UserGroupSessionUtil;
import model.interfaces.*;
import model.transferobjects.*;
import modules.exceptions.ModuleException;
import modules.identitymanager.interfaces.*;
import modules.identitymanageruserpersonalizedinfo.interfaces.IdentityManagerUserPersonalizedInfoModule;
import modules.identitymanageruserpersonalizedinfo.transferobjects.UserPersonalizedInfo;
import pt.bratevex.dif.identity.ldap.*;
import static pt.bratevex.dif.identity.ldap.LDAPUtilsImplementation.*;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.ConfigurationsPreferencesImpl;
import pt.bratevex.utils.ldap.ILDAPUtils;
import testsupport.StandInDirectory;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LDAPUtilsTest {

	/**
	 * Entry DNs as seeded in the directory; ALICE, for example, is
	 * uid=alice,ou=users,dc=example,dc=org, and the same strings serve as the rows' external ids.
	 */
	private static final String USERS = "ou=users,dc=example,dc=org", ALICE = "uid=alice," + USERS, BOB = "uid=bob," + USERS,
			STAFF = "cn=staff,ou=groups,dc=example,dc=org";
	private static InMemoryDirectoryServer server;
	/**
	 * Read once and then changed in place by the tests, which expect the code under test to see
	 * each change without a reread.
	 */
	private static IdentityManagerLDAPConfigurations settings;
	/**
	 * Id of the group row created in start whose external id is STAFF.
	 */
	private static Short staff;
	/**
	 * Id of alice's user row; f expects findByExternalId to return it rather than create a second
	 * row.
	 */
	private static Long alice;

	/** The host's modules: one gives group and suspension, the other a detail (and a group when told). */
	public static class GroupInfo implements IdentityManagerUserPersonalizedInfoModule {
		/**
		 * Ignores the entry: every user it is asked about gets the staff group and is suspended,
		 * which f checks on bob.
		 */
		public UserPersonalizedInfo processUserInfo(Attributes entry) {
			UserPersonalizedInfo info = new UserPersonalizedInfo();
			info.setGroupId(staff);
			info.setSuspension(true);
			return info;
		}
	}

	public static class DetailInfo implements IdentityManagerUserPersonalizedInfoModule {
		/**
		 * Null, so this module sets no group, except during g, which sets a different group to
		 * make the two modules disagree.
		 */
		static Short group;

		public UserPersonalizedInfo processUserInfo(Attributes entry) {
			UserPersonalizedInfo info = new UserPersonalizedInfo();
			info.setGroupId(group);
			// The attribute's toString gives both name and value, so bob's detail is stored as
			// uid: bob, as f checks.
			info.addDetails(Collections.singletonMap("entry", entry.get("uid").toString()));
			return info;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		server = StandInDirectory.start();
		settings = (IdentityManagerLDAPConfigurations) new ConfigurationsPreferencesImpl().readConfiguration(IdentityManagerLDAPConfigurations.class);
		GroupBMPData group = new GroupBMPData();
		group.setName("Staff");
		group.setInternal(false);
		group.setExternalId(STAFF);
		staff = GroupBMPUtil.getLocalHome().create(group).getGroupId();
		UserBMPData user = new UserBMPData();
		user.setGroupId(staff);
		user.setExternalId(ALICE);
		alice = UserBMPUtil.getLocalHome().create(user).getUserId();
		DIFIoCRegistry.getRegistry().configure(binder -> {
			binder.bind(IdentityManagerUserPersonalizedInfoModule.class, GroupInfo.class).withId("group");
			binder.bind(IdentityManagerUserPersonalizedInfoModule.class, DetailInfo.class).withId("detail");
		});
	}

	@AfterClass
	public static void stop() {
		// true also closes the connections still open to the server.
		server.shutDown(true);
	}

	/**
	 * Finds a user by uid under USERS through the access context and takes the first hit, which
	 * throws IndexOutOfBoundsException when there is none. It closes both the search context and
	 * the context each result carries, and the caller uses only the result's name and attributes.
	 */
	private static SearchResult entry(String uid) throws Exception {
		LdapContext ctx = LDAPUtils.getDirContext();
		SearchResult result = LDAPUtils.ldapSearch(ctx, USERS, "(uid=" + uid + ")").get(0);
		ctx.close();
		((Context) result.getObject()).close();
		return result;
	}

	private static UserService users() {
		return LDAPUtils.getIdentityManagerImplementation().user();
	}

	/**
	 * Builds a map from alternating key and value arguments, so map("a", "1") gives {a=1} and no
	 * arguments give an empty map; an odd count fails on the last key.
	 */
	private static HashMap<String, String> map(String... pairs) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2)
			map.put(pairs[i], pairs[i + 1]);
		return map;
	}

	private static Set<String> set(String... values) {
		return new HashSet<String>(Arrays.asList(values));
	}

	/**
	 * Alice's bulk details, read straight from the server: the description value split on
	 * semicolons, so room=4;floor=2 becomes {room=4, floor=2}, compared without order.
	 */
	private static Set<String> bulk() throws Exception {
		return set(server.getEntry(ALICE).getAttributeValue("description").split(";"));
	}

	@Test
	public void a_moduleAndSearchHelperFollowTheSetting() throws Exception {
		DIFIoCRegistry registry = DIFIoCRegistry.getRegistry();
		for (LDAPUtilsImplementation choice : new LDAPUtilsImplementation[] { null, OID, AD, OPEN_LDAP }) {
			for (String cache : new String[] { "identityManagerModule", "ldapUtils" }) { // a new host start
				Field field = LDAPUtils.class.getDeclaredField(cache);
				field.setAccessible(true);
				field.set(null, null);
			}
			settings.setLdapUtilsImplementation(choice);
			try {
				IdentityManagerModule module = LDAPUtils.getIdentityManagerImplementation();
				assertSame(registry.getImplementation(IdentityManagerModule.class, choice.getIdTag()), module);
				assertEquals(choice.getIdTag(), module.getIdentityManagerModuleName());
				ILDAPUtils helper = LDAPUtils.getLDAPUtils();
				assertNotEquals(OID, choice);
				assertSame(registry.getImplementation(ILDAPUtils.class, choice.getIdTag()), helper);
			} catch (RuntimeException e) {
				// null must fail with a message starting Illegal value, and OID must fail with its
				// own message; a failure for AD or OPEN_LDAP fails the test here.
				assertTrue(e.getMessage(), e.getMessage().startsWith(choice == null ? "Illegal value" : "Oracle OID"));
			}
		}
	}

	@Test
	public void b_loginBindsAsTheUser() throws Exception {
		// The passwords come from the seeded entries; a wrong one must raise
		// AuthenticationException rather than return a context.
		LdapContext ctx = LDAPUtils.login(ALICE, "alice123");
		assertEquals("alice", ctx.getAttributes(ALICE).get("uid").get());
		ctx.close();
		try {
			LDAPUtils.login(ALICE, "bob123");
			fail();
		} catch (AuthenticationException e) {
		}
	}

	@Test
	public void c_getDirContextBindsWithTheAccessDNAndLdapSearchFindsTheEntries() throws Exception {
		LdapContext ctx = LDAPUtils.getDirContext();
		assertEquals("cn=Directory Manager", ctx.getEnvironment().get(Context.SECURITY_PRINCIPAL));
		Set<String> found = new HashSet<String>();
		// This runs before g adds carol, so exactly alice and bob sit under USERS; each result's
		// object is a context and is closed.
		for (SearchResult result : LDAPUtils.ldapSearch(ctx, USERS, "(uid=*)")) {
			found.add(result.getNameInNamespace());
			((Context) result.getObject()).close();
		}
		ctx.close();
		assertEquals(set(ALICE, BOB), found);
	}

	@Test
	public void d_getSecureDirContextMeetsACertificateTheJreDoesNotTrust() throws Exception {
		// A second server on the configured SSL port presents a freshly generated self-signed
		// certificate, so the JRE's default trust store cannot build a path to it.
		ObjectPair<java.io.File, char[]> keys = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("test", "JKS");
		SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keys.getFirst(), keys.getSecond(), "JKS", null), null);
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
		config.addAdditionalBindCredentials(LDAPConfigurations.getDNAccess(), LDAPConfigurations.getPasswordAcces());
		int port = Integer.parseInt(LDAPConfigurations.getSSLPort());
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("LDAPS", port, ssl.createSSLServerSocketFactory()));
		InMemoryDirectoryServer secure = new InMemoryDirectoryServer(config);
		secure.startListening();
		try {
			// Connecting must fail with a CommunicationException whose cause chain, walked below,
			// holds a CertPathBuilderException.
			LDAPUtils.getSecureDirContext().close();
			fail();
		} catch (CommunicationException e) {
			Throwable cause = e;
			while (cause != null && !(cause instanceof CertPathBuilderException))
				cause = cause.getCause();
			assertNotNull("no trust failure: " + e, cause);
		} finally {
			// Stopped whatever the outcome, so the SSL port is free again.
			secure.shutDown(true);
		}
		// After the attempt, the trust store property must point at the JRE's cacerts file.
		assertEquals(System.getProperty("java.home") + "/lib/security/cacerts", System.getProperty("javax.net.ssl.trustStore"));
	}

	@Test
	public void e_convertLDAPtoIMTakesTheNamesFromTheEntryAndTheIdsFromTheRow() throws Exception {
		GroupBMPLocal row = GroupBMPUtil.getLocalHome().findByPrimaryKey(new GroupPK(staff));
		LdapContext ctx = LDAPUtils.getDirContext();
		// cn and description name the entry attributes for the group's name and description; the
		// id comes from the row.
		IMGroup group = LDAPUtils.convertLDAPtoIM(row, ctx.getAttributes(STAFF), "cn", "description");
		ctx.close();
		assertEquals(Arrays.asList(staff, "staff", "Staff", false, null),
				Arrays.asList(group.getGroupId(), group.getName(), group.getDescription(), group.getInternal(), group.getParentGroupId()));
		// An entry without a description attribute gives a null description; the row's name is not
		// used in its place.
		assertNull(LDAPUtils.convertLDAPtoIM(row, new BasicAttributes("cn", "x"), "cn", "description").getDescription());
		// alice gives alicei.
		assertEquals("alicei", LDAPUtils.generateAlternativeName("alice"));
	}

	@Test
	public void f_findByExternalIdCreatesTheMissingRowFromEveryModule() throws Exception {
		// Bob has no row yet. One is created with GroupInfo's group and suspension and with
		// DetailInfo's detail, and the STAFF entry gains bob as a member. Alice already has a row,
		// so her existing id comes back.
		UserData bob = LDAPUtils.findByExternalId(entry("bob"));
		assertEquals(Arrays.asList(BOB, staff, true), Arrays.asList(bob.getExternalId(), bob.getGroupId(), bob.getSuspension()));
		assertEquals("uid: bob", UserGroupSessionUtil.getLocalHome().create().getUserDetails(bob.getUserId()).get(0).getValue());
		assertTrue(server.getEntry(STAFF).hasAttributeValue("member", BOB));
		assertEquals(alice, LDAPUtils.findByExternalId(entry("alice")).getUserId());
	}

	@Test
	public void g_findByExternalIdRefusesModulesThatDisagreeOnTheGroup() throws Exception {
		server.add("dn: uid=carol," + USERS, "objectClass: inetOrgPerson", "uid: carol", "sn: Carol");
		// staff + 1 is computed as an int and cast back to short; any group other than staff makes
		// the two modules disagree.
		DetailInfo.group = (short) (staff + 1);
		try {
			LDAPUtils.findByExternalId(entry("carol"));
			fail();
		} catch (ModuleException e) {
			assertTrue(e.getMessage().contains("More than one IMUserInfoImpl changes the Group attribute"));
		} finally {
			// Restored so that later tests see DetailInfo setting no group.
			DetailInfo.group = null;
		}
		// The refusal must leave no row for carol behind.
		assertTrue(UserBMPUtil.getLocalHome().findByExternalIdCaseInsensive("uid=carol," + USERS).isEmpty());
	}

	@Test
	public void h_createDetailsSplitsMappedAndBulkKeys() throws Exception {
		// PHONE is a mapped key and lands in telephoneNumber whatever its case. room is not mapped
		// and is stored as a key=value pair in the description attribute.
		users().createDetails(alice, map("PHONE", "123", "room", "4"));
		assertEquals("123", server.getEntry(ALICE).getAttributeValue("telephoneNumber"));
		assertEquals(set("room=4"), bulk());
	}

	@Test
	public void i_changeDetailKeepsTheOtherPairs() throws Exception {
		// Adds one pair to the description value without dropping room=4.
		users().changeDetail(alice, "floor", "2");
		assertEquals(set("room=4", "floor=2"), bulk());
	}

	@Test
	public void j_updateDetailReplacesOneValueWhateverTheKeyCase() throws Exception {
		// Room replaces room=4 with room=45 under the lower-case key, and phone replaces the
		// telephoneNumber value with 456, which k checks.
		users().updateDetail(alice, "Room", "45");
		users().updateDetail(alice, "phone", "456");
		assertEquals(set("room=45", "floor=2"), bulk());
	}

	@Test
	public void k_getDetailsReadsBothPlaces() throws Exception {
		Map<String, String> details = new HashMap<String, String>();
		for (IMUserDetail detail : users().getDetails(alice))
			details.put(detail.getKey(), detail.getValue());
		// Mapped values come back under their lower-case key and bulk pairs split at the equals
		// sign, giving all three details left by h to j.
		assertEquals(map("phone", "456", "room", "45", "floor", "2"), details);
	}

	@Test
	public void l_detailsAreReadOnlyUnlessTheSettingIsFALSE() throws Exception {
		// Only the exact string FALSE allows writes, so lower-case false still leaves the details
		// read only; the finally block puts FALSE back for the remaining tests.
		settings.setReadOnly("false");
		try {
			users().changeDetail(alice, "room", "6");
			fail();
		} catch (ModuleException e) {
			assertTrue(e.getMessage().contains("read only"));
		} finally {
			settings.setReadOnly("FALSE");
		}
	}

	@Test
	public void m_getByDetailsFindsAValueInEitherPlace() throws Exception {
		// phone is matched through telephoneNumber and room through the description pairs; each
		// must find alice alone.
		for (HashMap<String, String> details : Arrays.asList(map("phone", "456"), map("room", "45"))) {
			List<IMUser> found = users().getByDetails(details);
			assertEquals(1, found.size());
			assertEquals(alice, found.get(0).getUserId());
		}
		// No criteria give no users, not all of them.
		assertTrue(users().getByDetails(map()).isEmpty());
		// Without a bulk attribute setting, a bulk key such as room=45 finds nothing.
		settings.setBulkParameterAttribute(null);
		try {
			assertTrue(users().getByDetails(map("room", "45")).isEmpty());
		} finally {
			settings.setBulkParameterAttribute("description");
		}
	}

	@Test
	public void n_getByDetailsMatchesStarAndParenthesisLiterally() throws Exception {
		// Stores note=a(b*, so the searches below need the parenthesis and the star taken as plain
		// characters: the exact value matches, while * alone and a(* match nothing.
		users().changeDetail(alice, "note", "a(b*");
		assertEquals(alice, users().getByDetails(map("note", "a(b*")).get(0).getUserId());
		assertTrue(users().getByDetails(map("phone", "*")).isEmpty());
		assertTrue(users().getByDetails(map("note", "a(*")).isEmpty());
	}
}
