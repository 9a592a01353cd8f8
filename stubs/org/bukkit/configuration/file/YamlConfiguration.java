// Stand-in for the Bukkit API, which no registry here serves: only what MyRedeem calls. SnakeYAML
// reads and writes the files.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

	private YamlConfiguration(Map<String, Object> map) {
		super(map);
	}

	/** Loads the file; one that is missing or can't be read gives an empty configuration. */
	public static YamlConfiguration loadConfiguration(File file) {
		Map<String, Object> map = new LinkedHashMap<>();
		if (file.exists()) {
			try (Reader reader = Files.newBufferedReader(file.toPath())) {
				Object root = new Yaml().load(reader);
				if (root instanceof Map) {
					map = withStringKeys((Map<?, ?>) root);
				}
			} catch (IOException | YAMLException e) {
				// Bukkit logs this failure with the server logger at severe level, not to standard
				// error.
				System.err.println("Cannot load " + file + ": " + e.getMessage());
			}
		}
		return new YamlConfiguration(map);
	}

	// A key such as 123 is read as a number; paths are strings, so every key becomes one.
	private static Map<String, Object> withStringKeys(Map<?, ?> source) {
		Map<String, Object> map = new LinkedHashMap<>();
		source.forEach((key, value) -> map.put(String.valueOf(key),
				value instanceof Map ? withStringKeys((Map<?, ?>) value) : value));
		return map;
	}

	@Override
	public void save(File file) throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), new Yaml(options).dump(map));
	}
}
