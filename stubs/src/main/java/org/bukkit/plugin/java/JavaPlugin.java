// Stand-in for the Bukkit API: the base of a plug-in's main class, with its data folder, config.yml and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
	private Server server;
	private PluginDescriptionFile description;
	private File dataFolder;
	private ClassLoader loader;
	private ConfigurationSection config;
	private final Logger logger = Logger.getAnonymousLogger();
	private boolean enabled;

	/** Called by the server before it enables the plug-in. */
	public void init(Server server, String name, File dataFolder, ClassLoader loader) {
		this.server = server;
		description = new PluginDescriptionFile(name);
		this.dataFolder = dataFolder;
		this.loader = loader;
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				server.out.println("[" + name + "] " + record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	public void setEnabled(boolean enabled) {
		if (this.enabled == enabled)
			return;
		this.enabled = enabled;
		if (enabled)
			onEnable();
		else
			onDisable();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	public Server getServer() {
		return server;
	}

	public Logger getLogger() {
		return logger;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	private File configFile() {
		return new File(dataFolder, "config.yml");
	}

	/** The data folder's config.yml, or the jar's while that file is absent. */
	public ConfigurationSection getConfig() {
		// Unlike Bukkit, which reads the data folder's file and keeps the jar's config.yml as
		// defaults, this reads the jar's file only when the folder's file is absent.
		if (config == null)
			try (InputStream in = configFile().exists() ? new FileInputStream(configFile()) : loader.getResourceAsStream("config.yml")) {
				config = ConfigurationSection.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		return config;
	}

	public void saveConfig() {
		try {
			getConfig().save(configFile());
		} catch (IOException e) {
			logger.severe("Could not save config.yml: " + e);
		}
	}

	public void saveDefaultConfig() {
		if (!configFile().exists())
			try (InputStream in = loader.getResourceAsStream("config.yml")) {
				// Unlike Bukkit, which makes the data folder first, the copy here fails and is
				// logged when the folder does not exist.
				Files.copy(in, configFile().toPath());
			} catch (IOException e) {
				logger.severe("Could not save config.yml: " + e);
			}
	}
}
