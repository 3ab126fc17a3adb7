/*
 * Checks the two authentication modules that the IoC registry holds under the ids cas and default.
 * Each id gives one shared instance. Their services differ in single sign-on, in the logout URL
 * and in whether they read the user name from a session attribute. Sessions are dynamic proxies
 * over a plain map, so no servlet container is needed.
 */
package modules.singlesignon;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.Test;

import modules.singlesignon.interfaces.AuthenticationModule;
import modules.singlesignon.interfaces.AuthenticationService;
import pt.bratevex.dif.controller.http.CASDispatcherHTTPImpl;
import pt.bratevex.dif.ioc.DIFIoCRegistry;

public class SingleSignOnTest {

	private static AuthenticationService service(String id) {
		return DIFIoCRegistry.getRegistry().getImplementation(AuthenticationModule.class, id).getAuthenticationService();
	}

	/** A session keeping its attributes in a map. */
	private static HttpSession session() {
		Map<Object, Object> attributes = new HashMap<Object, Object>();
		// setAttribute stores in the map and getAttribute reads from it. Every other method
		// returns null, which throws a NullPointerException for any method with a primitive return
		// type.
		return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] { HttpSession.class },
				(proxy, method, args) -> method.getName().equals("setAttribute") ? attributes.put(args[0], args[1])
						: method.getName().equals("getAttribute") ? attributes.get(args[0]) : null);
	}

	@Test
	public void theRegistryGivesOneInstancePerId() {
		// The same id must give the same object twice, and the two ids must give different
		// objects.
		DIFIoCRegistry registry = DIFIoCRegistry.getRegistry();
		assertSame(registry.getImplementation(AuthenticationModule.class, "cas"), registry.getImplementation(AuthenticationModule.class, "cas"));
		assertSame(registry.getImplementation(AuthenticationModule.class, "default"), registry.getImplementation(AuthenticationModule.class, "default"));
		assertNotSame(registry.getImplementation(AuthenticationModule.class, "cas"), registry.getImplementation(AuthenticationModule.class, "default"));
	}

	@Test
	public void casIsOneSingleSignOnService() {
		assertSame(service("cas"), service("cas"));
		assertTrue(service("cas").isSingleSignOn());
	}

	@Test
	public void casLogoutUrlIsTheServersLogoutAddress() {
		assertEquals("https://localhost:8443/cas/logout", service("cas").getLogoutUrl());
	}

	@Test
	public void casUserNameIsTheUserValidatedInTheSession() {
		// The user name is whatever sits under CASDispatcherHTTPImpl.USER_ATTRIBUTE, so a fresh
		// session gives null.
		HttpSession session = session();
		assertNull(service("cas").getUserName(session));
		session.setAttribute(CASDispatcherHTTPImpl.USER_ATTRIBUTE, "alice");
		assertEquals("alice", service("cas").getUserName(session));
	}

	@Test
	public void defaultIsOneServiceWithoutSingleSignOn() {
		HttpSession session = session();
		// The attribute is set so that the null user name below shows that default ignores it.
		session.setAttribute(CASDispatcherHTTPImpl.USER_ATTRIBUTE, "alice");
		assertSame(service("default"), service("default"));
		assertFalse(service("default").isSingleSignOn());
		assertNull(service("default").getLogoutUrl());
		assertNull(service("default").getUserName(session));
	}
}
