// Stand-in for the host framework's settings reader: one instance per settings class, filled through its setters
// from the classpath file <SimpleName>.properties, where a system property <SimpleName>.<key> overrides a key.
package pt.bratevex.utils.config;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ConfigurationsPreferencesImpl {

	private static final Map<Class<?>, Object> configurations = new HashMap<Class<?>, Object>();

	public Object readConfiguration(Class<?> type) {
		synchronized (configurations) {
			Object configuration = configurations.get(type);
			if (configuration == null) {
				configuration = load(type);
				configurations.put(type, configuration);
			}
			return configuration;
		}
	}

	private Object load(Class<?> type) {
		String name = type.getSimpleName();
		Properties settings = new Properties();
		try (InputStream in = type.getClassLoader().getResourceAsStream(name + ".properties")) {
			if (in != null)
				settings.load(in);
			Object configuration = type.getDeclaredConstructor().newInstance();
			for (Method setter : type.getMethods()) {
				if (!setter.getName().startsWith("set") || setter.getParameterCount() != 1)
					continue;
				String key = Character.toLowerCase(setter.getName().charAt(3)) + setter.getName().substring(4);
				String value = System.getProperty(name + "." + key, settings.getProperty(key));
				if (value != null)
					setter.invoke(configuration, convert(value.trim(), setter.getParameterTypes()[0]));
			}
			return configuration;
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot read the settings " + name, e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(String value, Class<?> type) {
		if (type == Integer.class || type == int.class)
			return Integer.valueOf(value);
		if (type == Boolean.class || type == boolean.class)
			return Boolean.valueOf(value);
		if (type.isEnum())
			return value.isEmpty() ? null : Enum.valueOf((Class<Enum>) type, value);
		if (Map.class.isAssignableFrom(type)) {
			// "KEY=value,KEY=value"
			Map<String, String> map = new HashMap<String, String>();
			for (String pair : value.split(","))
				if (pair.contains("="))
					map.put(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1).trim());
			return map;
		}
		return value;
	}
}
