/*
 * Binds two AuthenticationModule implementations as singletons, told apart by id: "cas" for the
 * CAS module and "default" for the defaultsso one.
 */
package modules.singlesignon.ioc;

import modules.singlesignon.implementation.cas.AuthenticationModuleImpl;
import modules.singlesignon.interfaces.AuthenticationModule;

import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

public class SingleSignOnModule implements IIoCModule {

	public SingleSignOnModule() {

	}

	public void configure(IoCBinder binder) {

		binder.bind(AuthenticationModule.class, AuthenticationModuleImpl.class).withId("cas").asSingleton();
		// Fully qualified because both classes share the simple name AuthenticationModuleImpl.
		binder.bind(AuthenticationModule.class, modules.singlesignon.implementation.defaultsso.AuthenticationModuleImpl.class).withId("default").asSingleton();

	}

}
