/*
 * Supplies the default authentication service, which has no single sign-on; it is built on first
 * request and reused afterwards.
 */
package modules.singlesignon.implementation.defaultsso;

import modules.singlesignon.interfaces.AuthenticationModule;
import modules.singlesignon.interfaces.AuthenticationService;

public class AuthenticationModuleImpl implements AuthenticationModule {

	/**
	 * Stays null until getAuthenticationService first runs.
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
