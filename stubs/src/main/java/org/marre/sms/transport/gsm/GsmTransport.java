/*
 * Stand-in for the SMS library smsj (org.marre.sms), not served by any registry. Written from the
 * callers in this project and the GSM 07.05 text-mode AT commands (AT+CMGF, AT+CSCS, AT+CSMP,
 * AT+CMGS); only the members they use. The serial port is driven through jssc.
 */
package org.marre.sms.transport.gsm;

import java.io.IOException;
import java.util.Properties;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.marre.sms.SmsAddress;
import org.marre.sms.SmsException;
import org.marre.sms.SmsMessage;
import org.marre.sms.SmsTextMessage;

/**
 * Sends messages through a GSM modem on a serial port, configured by the sms.gsm.* properties.
 */
public class GsmTransport {
    private Properties props;
    private SerialPort port;
    private long timeout;

    public void init(Properties props) throws SmsException {
        this.props = props;
        String name = props.getProperty("sms.gsm.serialport");
        if (name == null || "".equals(name) || "NONE".equals(name)) {
            throw new SmsException("No serial port selected");
        }
        timeout = Long.parseLong(props.getProperty("sms.gsm.timeout", "10000"));
    }

    public void connect() throws SmsException, IOException {
        port = new SerialPort(props.getProperty("sms.gsm.serialport"));
        try {
            port.openPort();
            port.setParams(Integer.parseInt(props.getProperty("sms.gsm.bitrate", "9600")),
                    Integer.parseInt(props.getProperty("sms.gsm.bit", "8")),
                    stopBits(props.getProperty("sms.gsm.stopbits", "1")),
                    parity(props.getProperty("sms.gsm.parity", "NONE")));
            String flow = props.getProperty("sms.gsm.flowcontrol", "NONE");
            if ("RTSCTS".equals(flow)) {
                port.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT);
            } else if ("XONXOFF".equals(flow)) {
                port.setFlowControlMode(SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT);
            } else {
                port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            }
            command("ATE0\r", "OK");
            command("AT+CMGF=1\r", "OK");
        } catch (SerialPortException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public String send(SmsMessage msg, SmsAddress dest, SmsAddress sender) throws SmsException, IOException {
        if (port == null) {
            throw new SmsException("Not connected");
        }
        try {
            boolean ucs2 = msg.getEncoding() == SmsTextMessage.ENCODING_UCS2;
            command(ucs2 ? "AT+CSCS=\"UCS2\"\r" : "AT+CSCS=\"GSM\"\r", "OK");
            int dcs = ucs2 ? 8 : 0;
            int pid = 0;
            if (msg instanceof SmsTextMessage) {
                SmsTextMessage text = (SmsTextMessage) msg;
                if (text.getMessageClass() == 0) {
                    dcs |= 0x10;
                }
                pid = text.getProtocolId() & 0xff;
            }
            command("AT+CSMP=17,167," + pid + "," + dcs + "\r", "OK");
            String number = ucs2 ? hex(dest.getAddress()) : dest.getAddress();
            command("AT+CMGS=\"" + number + "\"\r", ">");
            String body = ucs2 ? hex(msg.getText()) : msg.getText();
            String reply = command(body + "\u001a", "OK");
            int idx = reply.indexOf("+CMGS:");
            return idx >= 0 ? reply.substring(idx + 6).trim().split("\\s")[0] : "";
        } catch (SerialPortException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void disconnect() {
        if (port != null) {
            try {
                port.closePort();
            } catch (SerialPortException e) {
                // the port is released either way
            }
            port = null;
        }
    }

    private static String hex(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            sb.append(String.format("%04X", (int) c));
        }
        return sb.toString();
    }

    private static int stopBits(String value) {
        if ("2".equals(value)) return SerialPort.STOPBITS_2;
        if ("1.5".equals(value)) return SerialPort.STOPBITS_1_5;
        return SerialPort.STOPBITS_1;
    }

    private static int parity(String value) {
        if ("EVEN".equals(value)) return SerialPort.PARITY_EVEN;
        if ("ODD".equals(value)) return SerialPort.PARITY_ODD;
        if ("MARK".equals(value)) return SerialPort.PARITY_MARK;
        if ("SPACE".equals(value)) return SerialPort.PARITY_SPACE;
        return SerialPort.PARITY_NONE;
    }

    /**
     * Writes the command and reads until the expected reply, an error or the timeout.
     */
    private String command(String command, String expected) throws SerialPortException, SmsException {
        port.writeString(command);
        StringBuilder reply = new StringBuilder();
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            String part = port.readString();
            if (part != null) {
                reply.append(part);
                String r = reply.toString();
                if (r.contains(expected)) {
                    return r;
                }
                if (r.contains("ERROR")) {
                    throw new SmsException("Modem error: " + r.trim());
                }
            } else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new SmsException("Interrupted");
                }
            }
        }
        throw new SmsException("No reply from modem to " + command.trim());
    }
}
