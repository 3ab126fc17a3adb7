/*
 * Gives access to the authentication service a sign-on module provides.
 */
package modules.singlesignon.interfaces;

public interface AuthenticationModule {

	public AuthenticationService getAuthenticationService();

}
