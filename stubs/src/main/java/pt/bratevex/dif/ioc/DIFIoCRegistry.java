// Stand-in for the host framework's IoC registry: finds the IIoCModule classes with ServiceLoader and hands out their bindings.
package pt.bratevex.dif.ioc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

public class DIFIoCRegistry {

	private static DIFIoCRegistry registry = null;

	private final IoCBinder binder = new IoCBinder();
	private final Map<IoCBinder.Binding, Object> singletons = new HashMap<IoCBinder.Binding, Object>();

	private DIFIoCRegistry() {
		for (IIoCModule module : ServiceLoader.load(IIoCModule.class))
			module.configure(binder);
	}

	public static synchronized DIFIoCRegistry getRegistry() {
		if (registry == null)
			registry = new DIFIoCRegistry();
		return registry;
	}

	/** Adds the bindings of a module that the host loads at run time. */
	public synchronized void configure(IIoCModule module) {
		module.configure(binder);
	}

	public synchronized <T> T getImplementation(Class<T> type, String id) {
		for (IoCBinder.Binding binding : binder.getBindings())
			if (binding.type.equals(type) && id.equals(binding.id))
				return type.cast(instance(binding));
		return null;
	}

	public synchronized <T> List<T> getImplementations(Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (IoCBinder.Binding binding : binder.getBindings())
			if (binding.type.equals(type))
				result.add(type.cast(instance(binding)));
		return result;
	}

	private Object instance(IoCBinder.Binding binding) {
		Object instance = binding.singleton ? singletons.get(binding) : null;
		if (instance == null) {
			try {
				instance = binding.implementation.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create " + binding.implementation.getName(), e);
			}
			if (binding.singleton)
				singletons.put(binding, instance);
		}
		return instance;
	}
}
