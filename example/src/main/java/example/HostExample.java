/*
 * Runs a command-line pass over the host's side of the identity and sign-on modules. It first
 * binds GroupFromSetting into the registry under the id host, then takes the configured identity
 * manager from LDAPUtils, prints its capabilities and all groups, and tries a login with the first
 * two arguments. A successful login also prints the user's groups and detail pairs. It ends by
 * printing the single sign-on flag of the cas and default authentication modules and the CAS
 * logout URL.
 */
package example;

import java.util.ArrayList;

import javax.naming.directory.Attributes;

import model.transferobjects.IMGroup;
import model.transferobjects.IMUser;
import model.transferobjects.IMUserDetail;

import modules.exceptions.ModuleException;
import modules.identitymanager.implementation.util.LDAPUtils;
import modules.identitymanager.interfaces.IdentityManagerModule;
import modules.identitymanageruserpersonalizedinfo.interfaces.IdentityManagerUserPersonalizedInfoModule;
import modules.identitymanageruserpersonalizedinfo.transferobjects.UserPersonalizedInfo;
import modules.singlesignon.interfaces.AuthenticationModule;

import pt.bratevex.dif.ioc.DIFIoCRegistry;

/**
 * Does the host's part, and no more: loads the registry, registers the host's personalized-info module, then uses the
 * configured identity manager module and the two sign-on modules. Arguments: login password.
 */
public class HostExample {

	/** The host's module: an imported user gets the group named by the setting example.group (default staff). */
	public static class GroupFromSetting implements IdentityManagerUserPersonalizedInfoModule {

		public UserPersonalizedInfo processUserInfo(Attributes userAttributes) {
			UserPersonalizedInfo info = new UserPersonalizedInfo();
			String name = System.getProperty("example.group", "staff");
			try {
				// getByName can return groups whose names only contain the setting, so the equals
				// check keeps exact names. The last exact match wins, and with none the group id
				// stays unset.
				for (IMGroup group : LDAPUtils.getIdentityManagerImplementation().group().getByName(name))
					if (name.equals(group.getName()))
						info.setGroupId(group.getGroupId());
			} catch (ModuleException e) {
				// processUserInfo declares no checked exception, so the ModuleException travels
				// unchecked.
				throw new IllegalStateException(e);
			}
			return info;
		}
	}

	public static void main(String[] args) throws ModuleException {
		DIFIoCRegistry registry = DIFIoCRegistry.getRegistry();
		registry.configure(binder -> binder.bind(IdentityManagerUserPersonalizedInfoModule.class, GroupFromSetting.class)
				.withId("host"));

		IdentityManagerModule module = LDAPUtils.getIdentityManagerImplementation();
		System.out.println("Module " + module.getIdentityManagerModuleName() + ": read only " + module.isReadOnly()
				+ ", password available " + module.isPasswordAvailable() + ", hierarchy " + module.hasHierarchyStructure());

		for (IMGroup group : module.group().getAll())
			System.out.println("Group " + group.getGroupId() + " " + group.getName() + ": " + group.getDescription());

		IMUser user = null;
		try {
			// Fewer than two arguments fail here with ArrayIndexOutOfBoundsException.
			user = module.user().getByLoginnameAndPassword(args[0], args[1]);
		} catch (ModuleException e) {
			// a refused bind
		}
		// Null covers an empty password, an unknown login and a refused bind alike.
		if (user == null) {
			System.out.println("Login failed for " + args[0]);
		} else {
			System.out.println("User " + user.getUserId() + " " + user.getLoginName() + " (" + user.getUserName() + ", "
					+ user.getEmailAddress() + "), group " + user.getGroupId());
			System.out.println("Groups " + module.user().getGroups(user.getUserId()));
			ArrayList<IMUserDetail> details = module.user().getDetails(user.getUserId());
			for (IMUserDetail detail : details)
				System.out.println("Detail " + detail.getKey() + "=" + detail.getValue());
		}

		for (String id : new String[] { "cas", "default" })
			System.out.println("Sign-on " + id + ": single sign-on "
					+ registry.getImplementation(AuthenticationModule.class, id).getAuthenticationService().isSingleSignOn());
		System.out.println("CAS logout " + registry.getImplementation(AuthenticationModule.class, "cas")
				.getAuthenticationService().getLogoutUrl());
	}
}
