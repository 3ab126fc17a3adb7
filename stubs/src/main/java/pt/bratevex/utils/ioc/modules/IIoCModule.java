// Stand-in for the host framework's IoC module contract: a module adds its bindings to the registry's binder.
package pt.bratevex.utils.ioc.modules;

public interface IIoCModule {

	public void configure(IoCBinder binder);
}
