// Stand-in for the Bukkit API: a YAML configuration (through SnakeYAML), read and written by dotted paths.
package org.bukkit.configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class ConfigurationSection {
	private final Map<String, Object> map;

	private ConfigurationSection(Map<String, Object> map) {
		this.map = map;
	}

	public static ConfigurationSection load(InputStream in) {
		Object root = new Yaml().load(in);
		// A YAML root that is not a map gives an empty section here, whereas Bukkit's
		// YamlConfiguration rejects such a top level with an exception.
		return new ConfigurationSection(root instanceof Map ? strings((Map<?, ?>) root) : new LinkedHashMap<String, Object>());
	}

	/** Keys are kept as text, as Bukkit keeps them, so that a key 5 is found at the path "x.5". */
	private static Map<String, Object> strings(Map<?, ?> in) {
		Map<String, Object> out = new LinkedHashMap<>();
		for (Map.Entry<?, ?> e : in.entrySet())
			out.put(String.valueOf(e.getKey()), e.getValue() instanceof Map ? strings((Map<?, ?>) e.getValue()) : e.getValue());
		return out;
	}

	public void save(File file) throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		Files.write(file.toPath(), new Yaml(options).dump(map).getBytes(StandardCharsets.UTF_8));
	}

	private Object get(String path) {
		Object value = map;
		for (String key : path.split("\\."))
			value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		return value;
	}

	@SuppressWarnings("unchecked")
	public ConfigurationSection getConfigurationSection(String path) {
		Object value = get(path);
		return value instanceof Map ? new ConfigurationSection((Map<String, Object>) value) : null;
	}

	public Set<String> getKeys(boolean deep) {
		// The deep argument is ignored here, so only top-level keys come back, whereas Bukkit with
		// deep set to true also lists nested paths such as a.b.
		return map.keySet();
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null || value instanceof Map ? null : String.valueOf(value);
	}

	public double getDouble(String path) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).doubleValue() : 0;
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}

	public List<String> getStringList(String path) {
		List<String> res = new ArrayList<>();
		Object value = get(path);
		if (value instanceof List)
			for (Object o : (List<?>) value)
				res.add(String.valueOf(o));
		return res;
	}

	/** Makes the sections on the way; a null value removes the key. */
	@SuppressWarnings("unchecked")
	public void set(String path, Object value) {
		Map<String, Object> section = map;
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length - 1; i++) {
			Object next = section.get(keys[i]);
			if (!(next instanceof Map))
				section.put(keys[i], next = new LinkedHashMap<String, Object>());
			section = (Map<String, Object>) next;
		}
		if (value == null)
			section.remove(keys[keys.length - 1]);
		else
			section.put(keys[keys.length - 1], value);
	}
}
