// Stand-in for the host framework's CAS dispatcher (a sign-in service, not rebuilt): the CAS logout address comes
// from the setting casServerURL (file CASDispatcherHTTPImpl.properties), and the user CAS validated is kept in the
// HTTP session under USER_ATTRIBUTE.
package pt.bratevex.dif.controller.http;

import javax.servlet.http.HttpSession;

import pt.bratevex.utils.config.ConfigurationsPreferencesImpl;

public class CASDispatcherHTTPImpl {

	public static final String USER_ATTRIBUTE = "cas.user";

	private String casServerURL;

	public String getCasServerURL() {
		return casServerURL;
	}

	public void setCasServerURL(String casServerURL) {
		this.casServerURL = casServerURL;
	}

	public static String getLogoutUrl() {
		CASDispatcherHTTPImpl settings = (CASDispatcherHTTPImpl) new ConfigurationsPreferencesImpl()
				.readConfiguration(CASDispatcherHTTPImpl.class);
		return settings.getCasServerURL() + "/logout";
	}

	public static String getUserName(HttpSession session) {
		return (String) session.getAttribute(USER_ATTRIBUTE);
	}
}
