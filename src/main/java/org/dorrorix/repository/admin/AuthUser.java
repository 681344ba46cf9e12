/*
 * Reads and writes the user accounts kept in a relational table, apart from the RDF store. find
 * and findAllAsMap each open and close their own connection from JNDI. create and update instead
 * run on a connection the caller got from startTransaction, so several writes commit or roll back
 * together. commitTransaction and abortTransaction both end that transaction and close the
 * connection. Instances are built only from result rows, and the setters change the object alone
 * until update writes it back.
 */
package org.dorrorix.repository.admin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * A row of table auth_users: the username, the password as given, and the superuser flag.
 * The table is in the DataSource java:comp/env/jdbc/users.
 */
public class AuthUser {

    /**
     * The constructor reads these columns by position, so their order here and its reads must
     * change together.
     */
    private static final String SELECT = "SELECT username, password, superuser FROM auth_users";

    private final String username;
    private String password;
    private boolean superuser;

    /**
     * Reads the row the cursor is on; the caller has already advanced it with next.
     */
    private AuthUser(ResultSet rs) throws SQLException {
        username = rs.getString(1);
        password = rs.getString(2);
        superuser = rs.getBoolean(3);
    }

    private static Connection getConnection() throws NamingException, SQLException {
        return ((DataSource) new InitialContext().lookup("java:comp/env/jdbc/users")).getConnection();
    }

    /**
     * The user of this username, or null.
     */
    public static AuthUser find(String username) throws NamingException, SQLException {
        try (Connection c = getConnection();
             PreparedStatement ps = c.prepareStatement(SELECT + " WHERE username = ?")) {
            ps.setString(1, username);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is read; an unknown username gives null, not an
                // exception.
                return rs.next() ? new AuthUser(rs) : null;
            }
        }
    }

    /**
     * All users, by username.
     */
    public static Map<String,AuthUser> findAllAsMap() throws NamingException, SQLException {
        Map<String,AuthUser> result = new HashMap<String,AuthUser>();
        try (Connection c = getConnection();
             PreparedStatement ps = c.prepareStatement(SELECT);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                AuthUser au = new AuthUser(rs);
                // If the table held a repeated username, the map would keep only the last row read
                // for it.
                result.put(au.username, au);
            }
        }
        return result;
    }

    public static void create(Connection c, String username, String password, boolean superuser)
        throws SQLException {
        try (PreparedStatement ps =
                 c.prepareStatement("INSERT INTO auth_users (password, superuser, username) VALUES (?, ?, ?)")) {
            execute(ps, password, superuser, username);
        }
    }

    public void update(Connection c) throws SQLException {
        try (PreparedStatement ps =
                 c.prepareStatement("UPDATE auth_users SET password = ?, superuser = ? WHERE username = ?")) {
            // Writes the object's current password and flag. A username with no row updates
            // nothing and raises no error, because the count from executeUpdate is ignored.
            execute(ps, password, superuser, username);
        }
    }

    private static void execute(PreparedStatement ps, String password, boolean superuser, String username)
        throws SQLException {
        ps.setString(1, password);
        ps.setBoolean(2, superuser);
        ps.setString(3, username);
        ps.executeUpdate();
    }

    /**
     * A connection with autocommit off; commitTransaction or abortTransaction ends it.
     */
    public static Connection startTransaction() throws NamingException, SQLException {
        Connection c = getConnection();
        // With autocommit off, every statement on c joins one transaction until commit or
        // rollback.
        c.setAutoCommit(false);
        return c;
    }

    public static void commitTransaction(Connection c) throws SQLException {
        try {
            // close runs in finally, so the connection is released even when commit throws.
            c.commit();
        } finally {
            c.close();
        }
    }

    public static void abortTransaction(Connection c) throws SQLException {
        try {
            c.rollback();
        } finally {
            c.close();
        }
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setIsSuperuser(boolean superuser) {
        this.superuser = superuser;
    }
}
