/*
 * Registers four identity manager implementations against the IdentityManagerModule interface,
 * each under its own id. The three directory flavours are keyed by LDAPUtilsImplementation tags
 * and the database one by "DIF", so callers fetch one by id, as DifModuleTest does with "DIF".
 */
package modules.identitymanager.ioc;

import modules.identitymanager.interfaces.IdentityManagerModule;

import pt.bratevex.dif.identity.ldap.LDAPUtilsImplementation;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

public class IdentityManagerIoCModule implements IIoCModule {

	public IdentityManagerIoCModule() {

	}

	public void configure(IoCBinder binder) {

		// The directory modules are bound under the ids LDAPUtils.getIdentityManagerImplementation() asks for; the
		// database module under "DIF".
		binder.bind(IdentityManagerModule.class, modules.identitymanager.implementation.activedirectory.IdentityManagerModuleImpl.class).withId(LDAPUtilsImplementation.AD.getIdTag()).asSingleton();
		binder.bind(IdentityManagerModule.class, modules.identitymanager.implementation.openldapdirectory.IdentityManagerModuleImpl.class).withId(LDAPUtilsImplementation.OPEN_LDAP.getIdTag()).asSingleton();
		binder.bind(IdentityManagerModule.class, modules.identitymanager.implementation.oracleidirectory.IdentityManagerModuleImpl.class).withId(LDAPUtilsImplementation.OID.getIdTag()).asSingleton();
		// Changing this literal breaks every registry lookup that asks for "DIF".
		binder.bind(IdentityManagerModule.class, modules.identitymanager.implementation.difdirectory.IdentityManagerModuleImpl.class).withId("DIF").asSingleton();

	}

}
