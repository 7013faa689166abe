package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.config.LanguageStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MovensisTransport extends AbstractDBTransport implements PINsafeTransport,
        ConfigurationListener {

    /** The JDBC driver to load. **/
    private static final String T_DB_TRANSPORT_DRIVER = "jdbcdriver";

    /** The JDBC server URI to connect to. **/
    private static final String T_DB_TRANSPORT_URI = "jdbcuri";

    /** The JDBC username to connect to the given URI with. **/
    private static final String T_DB_TRANSPORT_USERNAME = "dbusername";

    /** The JDBC password to use when connecting to the given URI. **/
    private static final String T_DB_TRANSPORT_PASSWORD = "dbpassword";

    /** The field used as the ORIGIN messages sent from this source. **/
    private static final String T_DB_TRANSPORT_ORIGIN = "origin";

    /**
     * Creates an instance of this transport.
     *
     * @param identifier
     *            a unique identifier used to avoid configuration clashes
     */
    public MovensisTransport(final String identifier) {
        super(identifier);

        String tableName = "OUTBOUND";
        LinkedHashMap<String, String> fieldNames = new LinkedHashMap<String, String>();
        fieldNames.put("DESTINATION", "?");
        fieldNames.put("MESSAGE", "?");
        fieldNames.put("STATUS", "0");
        fieldNames.put("PRIORITY", "0");
        fieldNames.put("FIELD1", "''");
        fieldNames.put("FIELD2", "'1104'");
        fieldNames.put("ORIGIN", "?");
        fieldNames.put("MESSAGEDATE", "''");

        createSqlStatement(tableName, fieldNames);

        this.configGroup.registerString(T_DB_TRANSPORT_DRIVER, "oracle.jdbc.driver.OracleDriver");
        this.configGroup.registerString(T_DB_TRANSPORT_URI, "");
        this.configGroup.registerString(T_DB_TRANSPORT_USERNAME, "");
        this.configGroup.registerEncrypted(T_DB_TRANSPORT_PASSWORD);
        this.configGroup.registerString(T_DB_TRANSPORT_ORIGIN, "");
        registerConfig();
        reloadConfiguration(this.configGroup, null, null);
        this.configGroup.addListener(this);
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return "movensis";
    }

    /**
     * {@inheritDoc}
     */
    protected boolean createMessageRecord(final String destination, final String text,
            final boolean alert) {
        List<String> varFields = new ArrayList<String>(3);
        varFields.add(destination);
        varFields.add(text);
        varFields.add(this.configGroup.getString(T_DB_TRANSPORT_ORIGIN));

        return insertMessageRecord(varFields);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reloadConfiguration(final ConfigurationGroup group, final List<String> errors,
            final List<String> infoMessages) {
        if (!setConnection(this.configGroup.getString(T_DB_TRANSPORT_DRIVER), this.configGroup
                .getString(T_DB_TRANSPORT_URI), this.configGroup
                .getString(T_DB_TRANSPORT_USERNAME), this.configGroup
                .getEncrypted(T_DB_TRANSPORT_PASSWORD))) {
            if (errors != null) {
                errors.add(LanguageStore.getPhrase("ERROR"));
            }
        }
    }
}
