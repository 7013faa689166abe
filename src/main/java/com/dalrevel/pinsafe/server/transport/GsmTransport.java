package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.comm.CommPortIdentifier;

import org.marre.sms.SmsAddress;
import org.marre.sms.SmsException;
import org.marre.sms.SmsTextMessage;

/**
 * GsmTransport sends Sms messages using a GSM/GPRS card attached to a comm port of the server.
 */
public class GsmTransport extends AbstractPINsafeTransport {
    private static final String T_GSM_INTCODE = "internationalprefix";
    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(GsmTransport.class);
    private final static String normal = "NORMAL";
    private final static String replace = "REPLACE";
    private final static String flash = "FLASH";
    final private static String[] alertMessageOptions = new String[]{normal, replace, flash};
    final private static String[] encodingOptions = new String[]{"GSM", "UCS2"};
    final private static String[] flowcontrolOptions = new String[]{"RTSCTS", "XONXOFF", "NONE"};
    final private static String[] parityOptions = new String[]{"NONE", "EVEN", "ODD", "MARK", "SPACE"};
    final private static String[] stopbitsOptions = new String[]{"1", "1.5", "2"};
    final private static String[] stringMessageOptions = new String[]{normal, replace, flash};
    private ConfigurationChoice alertMessageType;
    private ConfigurationChoice encodingChoice;
    private ConfigurationChoice flowcontrolChoice;
    private ConfigurationChoice parityChoice;
    /**
     * Field initializers run after super(identifier) returns, so configGroup already exists at
     * this point.
     */
    private ConfigurationChoice serialPortChoice = configGroup.getChoice("serialport");
    private ConfigurationChoice stopbitsChoice;
    private ConfigurationChoice stringMessageType;

    public GsmTransport(final String identifier) {
        // Call the parent constructor.
        super(identifier);

        // Register all the serial port identifiers from the system for selection.
        final String serialPortValue = serialPortChoice.getValue(false);
        // The saved value is read before the options are cleared so it can be restored after the
        // list is rebuilt from the ports present now.
        serialPortChoice.clearOptions();
        // Always offer NONE as a serial port option and make it the default.
        {
            // NONE is registered before the detected ports, so it is offered even when no serial
            // port is found.
            serialPortChoice.registerOption("NONE", true);
            serialPortChoice.setDefault("NONE");
        }
        // Get the available serial port identifiers.
        final Enumeration<?> portList = CommPortIdentifier.getPortIdentifiers();
        // Register each of the serial port identifiers as an option for the choice list so that the person
        // configuring the transport can select the correct port.
        while (portList.hasMoreElements()) {
            final CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();
            // Only serial ports are offered; ports of any other type are skipped.
            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                serialPortChoice.registerOption(portId.getName(), true);
            }
        }
        // Set the serial port if it was previously set.
        if (serialPortValue != null) {
            // Restores the value captured before the options were cleared.
            serialPortChoice.setValue(serialPortValue);
        }

        // Add the other transport configuration values with default and preset options if needed.
        configGroup.registerLong("bitrate", 9600L, 300L, 230400L);
        configGroup.registerLong("bits", 8L, 5L, 8L);
        parityChoice = configGroup.getChoice("parity");
        parityChoice.registerOptions(parityOptions);
        stopbitsChoice = configGroup.getChoice("stopbits");
        stopbitsChoice.registerOptions(stopbitsOptions);
        flowcontrolChoice = configGroup.getChoice("flowcontrol");
        flowcontrolChoice.registerOptions(flowcontrolOptions);
        flowcontrolChoice.setDefault("RTSCTS");
        // Configured in seconds; getPortConfig converts it to milliseconds.
        configGroup.registerLong("timeout", 10L, 0L, Long.MAX_VALUE);
        encodingChoice = configGroup.getChoice("encoding");
        encodingChoice.registerOptions(encodingOptions);
        alertMessageType = configGroup.getChoice("alertmessagetype");
        alertMessageType.registerOptions(alertMessageOptions);
        alertMessageType.setDefault(normal);
        stringMessageType = configGroup.getChoice("stringmessagetype");
        stringMessageType.registerOptions(stringMessageOptions);
        stringMessageType.setDefault(normal);
        configGroup.registerString("prefix", "");
        // International prefix that replaces a leading '+' in the destination.
        configGroup.registerString(T_GSM_INTCODE, "");

        // Call register for any common fields between this type of transport.
        super.registerConfig();
    }

    /*
      * (non-Javadoc)
      *
      * @see com.dalrevel.pinsafe.server.transport.AbstractPINsafeTransport#getName()
      */
    @Override
    public String getName() {
        return "gsm";
    }

    private Properties getPortConfig() {

        final Properties props = new Properties();

        final String serialport = serialPortChoice.getValue();
        final String bitrate = String.valueOf(configGroup.getLong("bitrate"));
        final String bits = String.valueOf(configGroup.getLong("bits"));
        final String parity = parityChoice.getValue();
        final String stopbits = stopbitsChoice.getValue();
        final String flowcontrol = flowcontrolChoice.getValue();
        // Seconds to milliseconds, e.g. a setting of 10 becomes "10000".
        final String timeout = String.valueOf(configGroup.getLong("timeout").longValue() * 1000);

        props.put("sms.gsm.serialport", serialport);
        props.put("sms.gsm.bitrate", bitrate);
        // The property key is "sms.gsm.bit", while the configuration key is "bits".
        props.put("sms.gsm.bit", bits);
        props.put("sms.gsm.parity", parity);
        props.put("sms.gsm.stopbits", stopbits);
        props.put("sms.gsm.flowcontrol", flowcontrol);
        props.put("sms.gsm.timeout", timeout);

        return props;
    }

    @Override
    protected boolean sendMessageText(String destination, final String text, boolean alert) {
        // Create the SmsAddress and format its string representation to suit
        // the transport.
        final String intCode = configGroup.getString(T_GSM_INTCODE);
        // If int prefix is specified, replace the '+' with the international code.
        if ((intCode != null) && (!"".equals(intCode)) && destination.startsWith("+")) {
            destination = intCode + destination.substring(1);
        }
        // Formatting runs after the international code is applied and before the prefix is added,
        // so the prefix itself never passes through formatDestination.
        destination = formatDestination(destination);
        // Extract the prefix that needs to be added to the destination (generally
        // a user defined subscriber number).
        final String prefix = configGroup.getString("prefix");
        // If there's a prefix then prepend it to the destination
        if (prefix != null && !"".equals(prefix)) {
            destination = prefix + destination;
        }

        // Fully qualified because the library class has the same simple name as this class.
        final org.marre.sms.transport.gsm.GsmTransport trans = new org.marre.sms.transport.gsm.GsmTransport();
        try {
            // A fresh library transport is set up for every message, and the finally block
            // disconnects it even when init or connect fails.
            trans.init(getPortConfig());

            trans.connect();

            // 0 = default GSM alphabet, 2 = UCS2
            final int encoding = (encodingChoice.getValue().equals("GSM")) ? 0 : 2;
            final String messageType;
            if (alert) {
                messageType = alertMessageType.getValue();
            } else {
                messageType = stringMessageType.getValue();
            }

            final SmsTextMessage sms;
            // Comparisons ignore case; a type other than FLASH or REPLACE is sent as a normal
            // message, using the one-argument constructor for GSM and an explicit encoding for
            // UCS2.
            if (flash.equalsIgnoreCase(messageType)) {
                sms = new SmsTextMessage(text, encoding, (byte) 0);
            } else if (replace.equalsIgnoreCase(messageType)) {
                sms = new SmsTextMessage(text, encoding, (byte) 1, (byte) 65);
            } else {
                if (encoding == 2) {
                    sms = new SmsTextMessage(text, encoding, (byte) 1);
                } else {
                    sms = new SmsTextMessage(text);
                }
            }

            trans.send(sms, new SmsAddress(destination), null);

            // Success only means the library returned without an exception; no delivery report is
            // awaited.
            return true;
        } catch (final SmsException x) {
            LOGGER.warn("GSM_SEND_FAILED", x);
            return false;
        } catch (final IOException x) {
            LOGGER.warn("GSM_SEND_FAILED", x);
            return false;
        } finally {
            trans.disconnect();
        }

    }
}
