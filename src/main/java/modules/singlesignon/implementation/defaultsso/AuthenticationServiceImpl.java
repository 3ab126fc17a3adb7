package modules.singlesignon.implementation.defaultsso;

import javax.servlet.http.HttpSession;

import modules.singlesignon.interfaces.AuthenticationService;

/**
 * No single sign-on: the host authenticates the user itself, so there is no external logout address and no user
 * given by another system.
 */
public class AuthenticationServiceImpl implements AuthenticationService {

	public String getLogoutUrl() {

		return null;
	}

	public String getUserName(HttpSession session) {

		return null;
	}

	public Boolean isSingleSignOn() {
		return false;
	}

}
