// Stand-in for the host framework's IoC binder: records which implementation serves an interface, under which id.
package pt.bratevex.utils.ioc.modules;

import java.util.ArrayList;
import java.util.List;

public class IoCBinder {

	public static class Binding {

		public final Class<?> type;
		public final Class<?> implementation;
		public String id;
		public boolean singleton = false;

		Binding(Class<?> type, Class<?> implementation) {
			this.type = type;
			this.implementation = implementation;
		}

		public Binding withId(String id) {
			this.id = id;
			return this;
		}

		public Binding asSingleton() {
			this.singleton = true;
			return this;
		}
	}

	private final List<Binding> bindings = new ArrayList<Binding>();

	public <T> Binding bind(Class<T> type, Class<? extends T> implementation) {
		Binding binding = new Binding(type, implementation);
		bindings.add(binding);
		return binding;
	}

	public List<Binding> getBindings() {
		return bindings;
	}
}
