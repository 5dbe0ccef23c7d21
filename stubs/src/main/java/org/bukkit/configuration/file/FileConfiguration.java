// Stand-in for Bukkit's FileConfiguration: dotted paths into nested YAML sections, with defaults that
// answer for what is not set, and that save writes too once copyDefaults is on.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

	protected Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final Map<String, Object> defaults = new LinkedHashMap<String, Object>();
	private boolean copyDefaults;

	public class Options {
		public Options copyDefaults(boolean value) {
			copyDefaults = value;
			return this;
		}
	}

	public Options options() {
		return new Options();
	}

	public Object get(String path) {
		Object value = find(values, path);
		return value != null ? value : find(defaults, path);
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public long getLong(String path) {
		return get(path) instanceof Number number ? number.longValue() : 0;
	}

	public boolean getBoolean(String path) {
		return get(path) instanceof Boolean value && value;
	}

	/** Sets the value at path; null removes it. */
	public void set(String path, Object value) {
		put(values, path, value);
	}

	public void addDefault(String path, Object value) {
		put(defaults, path, value);
	}

	/**
	 * Merges the other configuration's values into the defaults and keeps any default already set.
	 * Bukkit's setDefaults instead makes that configuration the defaults, replacing the previous
	 * ones.
	 */
	public void setDefaults(FileConfiguration configuration) {
		copyMissing(configuration.values, defaults);
	}

	public void save(File file) throws IOException {
		if (copyDefaults) {
			copyMissing(defaults, values);
		}
		file.getAbsoluteFile().getParentFile().mkdirs();
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		Files.writeString(file.toPath(), new Yaml(options).dump(values));
	}

	private static Object find(Map<String, Object> section, String path) {
		Object value = section;
		for (String key : path.split("\\.")) {
			if (!(value instanceof Map)) {
				return null;
			}
			value = ((Map<?, ?>) value).get(key);
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private static void put(Map<String, Object> section, String path, Object value) {
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length - 1; i++) {
			if (!(section.get(keys[i]) instanceof Map)) {
				if (value == null) {
					return;
				}
				section.put(keys[i], new LinkedHashMap<String, Object>());
			}
			section = (Map<String, Object>) section.get(keys[i]);
		}
		if (value == null) {
			section.remove(keys[keys.length - 1]);
		} else {
			section.put(keys[keys.length - 1], value);
		}
	}

	/** Copies into to what from has and to lacks, section by section. */
	@SuppressWarnings("unchecked")
	private static void copyMissing(Map<String, Object> from, Map<String, Object> to) {
		for (Map.Entry<String, Object> entry : from.entrySet()) {
			if (!(entry.getValue() instanceof Map)) {
				to.putIfAbsent(entry.getKey(), entry.getValue());
			} else if (to.computeIfAbsent(entry.getKey(), key -> new LinkedHashMap<String, Object>()) instanceof Map section) {
				copyMissing((Map<String, Object>) entry.getValue(), (Map<String, Object>) section);
			}
		}
	}
}
