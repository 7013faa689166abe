/*
 * Sends text messages through a GSM modem on a serial port, using the smsj library's GsmTransport.
 * The constructor rebuilds the serial port choice from the ports present at that moment, then
 * registers the line settings, the encoding and the smsreplace flag before calling registerConfig.
 * Each sendMessageText call copies the current settings into a Properties object, opens a new
 * library transport, sends one message and disconnects in a finally block. It returns true only
 * when the send completes without an exception.
 */
package com.dalrevel.pinsafe.transport;

import com.dalrevel.pinsafe.config.ConfigurationChoice;
import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.util.Enumeration;
import java.util.Properties;

import javax.comm.CommPortIdentifier;

import org.marre.sms.SmsAddress;
import org.marre.sms.SmsTextMessage;

/**
 * Sends messages through a GSM modem on a serial port.
 * 
 */
public class GsmTransport extends PinsafeTransport {
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(GsmTransport.class);
	/**
	 * At send time "GSM" selects encoding 0, and any other value selects 2.
	 */
	private static final String[] encodingOptions = { "GSM", "UCS2" };
	private static final String[] flowcontrolOptions = { "RTSCTS", "XONXOFF", "NONE" };
	private static final String[] parityOptions = { "NONE", "EVEN", "ODD", "MARK", "SPACE" };
	/**
	 * The chosen string is passed unchanged as sms.gsm.stopbits.
	 */
	private static final String[] stopbitsOptions = { "1", "1.5", "2" };
	ConfigurationChoice encodingChoice;
	ConfigurationChoice flowcontrolChoice;
	ConfigurationChoice parityChoice;
	ConfigurationChoice serialPortChoice;
	ConfigurationChoice stopbitsChoice;

	public GsmTransport(String newModuleName) {
		super(newModuleName);
		logger.debugEntering();

		serialPortChoice = configGroup.getChoice("serialport");
		// The stored port is read before clearOptions so that it can be restored once the option
		// list has been rebuilt.
		String serialPort = serialPortChoice.getValue(false);
		serialPortChoice.clearOptions();
		// "NONE" is always the first option and the default, so a choice exists even when no
		// serial port is detected.
		serialPortChoice.registerOption("NONE", true);
		serialPortChoice.setDefault("NONE");
		Enumeration<?> serialPorts = CommPortIdentifier.getPortIdentifiers();
		while (serialPorts.hasMoreElements()) {
			CommPortIdentifier next = (CommPortIdentifier) serialPorts.nextElement();
			// Only serial ports are offered; other port types are skipped.
			if (next.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				serialPortChoice.registerOption(next.getName(), true);
			}
		}
		// With no stored value, the default "NONE" stays in effect.
		if (serialPort != null) {
			serialPortChoice.setValue(serialPort);
		}
		// bitrate defaults to 9600 within 300 to 230400; bits defaults to 8 within 5 to 8.
		configGroup.registerLong("bitrate", 9600L, 300L, 230400L);
		configGroup.registerLong("bits", 8L, 5L, 8L);
		parityChoice = configGroup.getChoice("parity");
		parityChoice.registerOptions(parityOptions);
		stopbitsChoice = configGroup.getChoice("stopbits");
		stopbitsChoice.registerOptions(stopbitsOptions);
		flowcontrolChoice = configGroup.getChoice("flowcontrol");
		flowcontrolChoice.registerOptions(flowcontrolOptions);
		flowcontrolChoice.setDefault("RTSCTS");
		// The timeout is set in seconds and converted at send time, so the default 10 becomes
		// "10000".
		configGroup.registerLong("timeout", 10L, 0L, Long.MAX_VALUE);
		
		encodingChoice = configGroup.getChoice("encoding");
		encodingChoice.registerOptions(encodingOptions);
		
		// Works together with changeMessageFormat to select the replace message form.
		configGroup.registerBoolean("smsreplace",true);
		super.registerConfig();

		logger.debugLeaving();
	}

	/**
	 * Name of the transport.
	 * 
	 * @return String containing name of the transport.
	 */
	@Override
	public String getName() {
		logger.debugEntering("GsmTransport", null);
		String name = "gsm";
		logger.debugLeaving(name);
		return name;
	}

	/**
	 * Send the message via the GSM modem.
	 * 
	 * @param senderMSISDN
	 *            The destination number.
	 * @param recieverMSISDN
	 *            The text of the message to send.
	 * @param changeMessageFormat
	 *            If false and smsreplace is set, the message is sent as a
	 *            replace message.
	 * @return Boolean indicating if the message has been sent successfully or
	 *         not.
	 */
	@Override
	protected boolean sendMessageText(String senderMSISDN, String recieverMSISDN, boolean changeMessageFormat) {
		boolean sentOK = false;
		logger.debugEntering(senderMSISDN, recieverMSISDN, changeMessageFormat);
		// Settings are read on every send, so a configuration change takes effect from the next
		// message.
		String serialport = serialPortChoice.getValue();
		String bitrate = String.valueOf(configGroup.getLong("bitrate"));
		String bit = String.valueOf(configGroup.getLong("bits"));
		String parity = parityChoice.getValue();
		String stopbits = stopbitsChoice.getValue();
		String flowcontrol = flowcontrolChoice.getValue();
		//timeout should be in milliseconds, we configure in seconds, convert
		String timeout = String.valueOf((configGroup.getLong("timeout")) * 1000);
		
		int encoding;
		if (encodingChoice.getValue().equals("GSM")) {
			encoding = 0;
		} else {
			encoding = 2;
		}

		Properties props = new Properties();
		props.put("sms.gsm.serialport", serialport);
		props.put("sms.gsm.bitrate", bitrate);
		props.put("sms.gsm.bit", bit);
		props.put("sms.gsm.parity", parity);
		props.put("sms.gsm.stopbits", stopbits);
		props.put("sms.gsm.flowcontrol", flowcontrol);
		props.put("sms.gsm.timeout", timeout);

		// A fresh library transport is created on each call; no connection is kept between
		// messages.
		org.marre.sms.transport.gsm.GsmTransport transport = new org.marre.sms.transport.gsm.GsmTransport();
		try {
			transport.init(props);
			transport.connect();
			SmsTextMessage message;
			// message class 1; protocol id 65 marks a replace short message
			if (configGroup.getBoolean("smsreplace") && !changeMessageFormat) {
				// The replace form is used only when smsreplace is true and changeMessageFormat is
				// false; smsreplace true with changeMessageFormat true falls through to the plain
				// form.
				message = new SmsTextMessage(recieverMSISDN.toString(), encoding, (byte) 1,
						(byte) 65);
			} else {
				message = new SmsTextMessage(recieverMSISDN.toString(), encoding, (byte) 1);
			}

			// senderMSISDN is the destination and recieverMSISDN the text; unlike the web service
			// transports, a leading plus is not removed here.
			transport.send(message, new SmsAddress(senderMSISDN), null);
			// Reached only when init, connect and send all return without throwing.
			sentOK = true;
		} catch (Exception e) {
			logger.warn("LOG_GSM_FAIL", e);
		} finally {
			// Errors from disconnect are swallowed, so cleanup can neither change the result nor
			// hide a failure that has already been logged.
			try {
				transport.disconnect();
			} catch (Exception e) {
			}
		}

		logger.debugLeaving(sentOK);
		return sentOK;
	}
}
