/*
 * Supplies the CAS-backed authentication service, creating it on the first call to
 * getAuthenticationService and returning that same instance on every later call.
 */
package modules.singlesignon.implementation.cas;

import modules.singlesignon.interfaces.AuthenticationModule;
import modules.singlesignon.interfaces.AuthenticationService;

public class AuthenticationModuleImpl implements AuthenticationModule {

	/**
	 * Stays null until the first getAuthenticationService call.
	 */
	private AuthenticationService	authenticationService	= null;

	public AuthenticationModuleImpl() {

	}

	public AuthenticationService getAuthenticationService() {

		if (authenticationService == null)
			authenticationService = new AuthenticationServiceImpl();

		return authenticationService;
	}

}
