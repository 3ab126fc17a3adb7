package modules.singlesignon.interfaces;

import javax.servlet.http.HttpSession;

public interface AuthenticationService {

	/** Address the host sends the browser to when the user logs out. */
	public String getLogoutUrl();

	/** The user authenticated in this session, or null. */
	public String getUserName(HttpSession session);

	public Boolean isSingleSignOn();

}
