package valdevia.economymanager.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The connection to the MySQL database named in config.yml. The driver is the server's to provide.
 */
public class MySQL {
	private String url;
	private String username;
	private String password;
	private Connection connection;
	
	public MySQL(String host, String port, String database, String username, String password) {
		this.url = "jdbc:mysql://" + host + ":" + port + "/" + database;
		this.username = username;
		this.password = password;
	}
	
	/**
	 * Connects on the first call, and again once the connection is closed; otherwise returns the
	 * same connection.
	 */
	public Connection open() throws SQLException {
		if (connection == null || connection.isClosed())
			connection = DriverManager.getConnection(url, username, password);
		return connection;
	}
}
