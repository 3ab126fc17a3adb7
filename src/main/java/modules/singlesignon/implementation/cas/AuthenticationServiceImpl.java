/*
 * Answers authentication queries by passing logout-URL and user-name lookups to static methods of
 * CASDispatcherHTTPImpl, and reports single sign-on as on.
 */
package modules.singlesignon.implementation.cas;

import javax.servlet.http.HttpSession;

import modules.singlesignon.interfaces.AuthenticationService;

import pt.bratevex.dif.controller.http.CASDispatcherHTTPImpl;

public class AuthenticationServiceImpl implements AuthenticationService {

	public String getLogoutUrl() {

		return CASDispatcherHTTPImpl.getLogoutUrl();
	}

	public String getUserName(HttpSession session) {

		return CASDispatcherHTTPImpl.getUserName(session);
	}

	/**
	 * Always true here, whatever the session.
	 */
	public Boolean isSingleSignOn() {
		return true;
	}

}
