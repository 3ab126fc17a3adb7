// Stand-in for the host framework's directory helper implementation, bound for Active Directory and OpenLDAP.
package pt.bratevex.utils.ldap.impl;

import pt.bratevex.dif.identity.ldap.LDAPUtilsImplementation;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;
import pt.bratevex.utils.ldap.ILDAPUtils;

public class LDAPUtilsImpl extends AbstractLDAPUtils {

	/** The framework's own bindings, found by the registry like every other module. */
	public static class Module implements IIoCModule {

		public void configure(IoCBinder binder) {
			binder.bind(ILDAPUtils.class, LDAPUtilsImpl.class).withId(LDAPUtilsImplementation.AD.getIdTag()).asSingleton();
			binder.bind(ILDAPUtils.class, LDAPUtilsImpl.class).withId(LDAPUtilsImplementation.OPEN_LDAP.getIdTag()).asSingleton();
		}
	}
}
