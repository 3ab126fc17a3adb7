/*
 * Starts an in-memory LDAP server in this JVM from the LDAP settings: their base DN, their bind DN
 * and password as an extra login, and their port for plain LDAP. It is seeded from an LDIF file
 * before it listens, and the caller must shut it down.
 */
package testsupport;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import pt.bratevex.utils.config.ConfigurationsPreferencesImpl;
import pt.bratevex.utils.ldap.LDAPConfigurations;

/**
 * Starts the stand-in directory in this JVM on the settings' port, with no schema, seeded from stubs/seed.ldif.
 */
public final class StandInDirectory {

	private StandInDirectory() {
	}

	public static InMemoryDirectoryServer start() throws Exception {
		LDAPConfigurations settings = (LDAPConfigurations) new ConfigurationsPreferencesImpl()
				.readConfiguration(LDAPConfigurations.class);
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(settings.getBaseSearchDN());
		config.addAdditionalBindCredentials(settings.getUserDN(), settings.getPassword());
		// A null schema turns off schema checking, so entries are accepted whatever their object
		// classes and attributes.
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP", Integer.parseInt(settings.getPort())));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		// true clears any existing entries first; the relative path is resolved against the
		// working directory.
		server.importFromLDIF(true, "stubs/seed.ldif");
		// Listening starts only after the import, so no client sees a partly loaded directory.
		server.startListening();
		return server;
	}
}
