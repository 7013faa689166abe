/*
 * Sends SMS text messages through a GSM modem on a serial port, using AT commands over the jssc
 * library. The constructor fills the serial-port choice with the ports present at startup and
 * registers the timeout, flash and baud settings. sendMessageText opens the port on first use,
 * then runs text mode, optional flash, destination, message body and final send in that order.
 * Each step writes to the port and polls the shared resultFromModem buffer until the expected
 * reply appears or the timeout passes. serialEvent runs on the library's event thread and appends
 * each received chunk to that buffer under resultLock.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortList;

/**
 * Acts as its own serial listener, so replies arrive through serialEvent while the sending thread
 * waits in sendCommand or send.
 */
public class ModemTransport extends AbstractPINsafeTransport implements SerialPortEventListener{

    private static final PINsafeLogger logger = PINsafeLogger.getLogger(ModemTransport.class);

    /** Selects the serial port the GSM Modem is connected to. **/
    private ConfigurationChoice  serialPortChoice;

    private ConfigurationChoice  baudRateChoice;

    /**
     * Offered baud values; getBaudRate maps these strings to jssc constants.
     */
    private String[] baudRateOptions = new String[] {"9600","19200","38400","115200"};

    private static String C_MODEM_BAUD = "modembaud";

    private static String N_MODEM_TIMEOUT = "ModemTimeout";
    
    private static String B_MODEM_FLASH = "Send as Flash";

    SerialPort serialPort;

    /**
     * Accumulated modem output, appended by serialEvent; sendCommand clears it only on a match,
     * and send clears it before writing and again on a match.
     */
    volatile String resultFromModem = "";

    private final Object resultLock = new Object();

    /**
     * Reloaded from configuration on each sendMessageText call and shared by every wait step, in
     * milliseconds.
     */
    long timeout;

    /**
     * Written after the message body; send then waits for the modem's +CMGS report.
     */
    byte[] send = new byte[]{(byte) 0x001A};

    /**
     * Written after any failed step of sendMessageText.
     */
    byte[] escape = new byte[]{(byte) 0x001B};


    /**
     * Creates a new instance of {@code ModemTransport}.
     */
    public ModemTransport(final String identifier) {
        super(identifier);

        this.serialPortChoice = configGroup.getChoice("serialport");

        // Saved before the options are cleared, so a previously configured port survives the
        // rebuild and is restored below when present.
        String serialPortValue = this.serialPortChoice.getValue(false);

        this.serialPortChoice.clearOptions();

        this.serialPortChoice.registerOption("NONE", true);
        this.serialPortChoice.setDefault("NONE");

        // Timeout defaults to 6000 ms, allowed range 0 to 10000.
        configGroup.registerLong(N_MODEM_TIMEOUT, 6000L, 0L, 10000L);
        
        configGroup.registerBoolean(B_MODEM_FLASH, false);

        // Ports are listed once at construction; a modem attached later appears only in a new
        // instance.
        String[] s = SerialPortList.getPortNames();

        for (int i = 0; i< s.length; i++){
            this.serialPortChoice.registerOption(s[i], true);
        }

        if (serialPortValue != null) {
            this.serialPortChoice.setValue(serialPortValue);
        }

        this.baudRateChoice = configGroup.getChoice(C_MODEM_BAUD);
        this.baudRateChoice.registerOptions(baudRateOptions);

        this.baudRateChoice.setDefault("9600");

        super.registerConfig();
    }

    /**
     * Uses an existing group without registering options, defaults or the baud choice.
     */
    public ModemTransport(ConfigurationGroup cg){
        this.configGroup = cg;
        this.serialPortChoice = cg.getChoice("serialport");
    }

    public String getName() {
        return "modemTransport";
    }

    protected boolean sendMessageText(final String destination, final String text, final boolean alert) {

        // The port object is created once from the chosen name and reused, so changing the choice
        // later does not switch ports.
        if (this.serialPort==null){
            String serialPortName = this.serialPortChoice.getValue();
            this.serialPort= new SerialPort(serialPortName);
        }

        int baudRate = getBaudRate();

        timeout = configGroup.getLong(N_MODEM_TIMEOUT);

        try{


            // Listener and parameters are set only when opening (8 data bits, 1 stop bit, no
            // parity), so an already open port keeps its earlier baud rate.
            if (!(serialPort.isOpened())){
                serialPort.openPort();
                serialPort.addEventListener(this);
                serialPort.setParams(baudRate, 8, 1, 0);

            }


            // Each failed step logs the modem text so far and writes the escape byte; only a +CMGS
            // report after the send byte returns true.
            if (setMode()){

                // The flash step runs only when enabled; if it fails, no destination is sent.
                if (configGroup.getBoolean(B_MODEM_FLASH)&& !setFlash()){

                    logger.warn("MODEM_SET_FLASH_FAIL "+resultFromModem);

                }else if (setDestination(destination)){

                    if (setMessage(text)){

                        if (send()){
                            logger.info("SUCCESS "+ resultFromModem);
                                return true;
                            }
                        logger.warn("MODEM_SEND_FAIL "+resultFromModem);
                        sendEscape();
                        }else{
                            logger.warn("MODEM_MESSAGE_FAIL "+resultFromModem);
                            sendEscape();
                        }
                }else{
                    logger.warn("MODEM_DESTINATION_FAIL "+resultFromModem);
                    sendEscape();
                }
            }else{
                logger.warn("MODEM_CONFIG_FAIL "+resultFromModem);
                sendEscape();
            }
        }catch(SerialPortException e){
            // Port errors are logged and reported as false, with no escape written.
            logger.warn("MODEM_EXCEPTION "+e.getLocalizedMessage());

        }

        return false;
    }

    private boolean setMode(){

        // Standard AT command selecting SMS text mode; succeeds when OK is received.
        return sendCommand("AT+CMGF=1\r\n", "OK", timeout);

    }
    
    private boolean setFlash(){

        String flashMode = "AT+CSMP=17,167,0,16\r\n"; // 0x10 is required to transmit flash messages
        
        return sendCommand(flashMode, "OK", timeout);
    }


    private void sendEscape() throws SerialPortException{

       serialPort.writeBytes(escape);
    }

    private boolean setDestination(String dest){

        // Success is judged by the modem echoing the destination back; the '>' prompt never
        // matches because serialEvent strips it.
        return sendCommand("AT+CMGS="+dest+"\r\n", dest, timeout);

    }

    private boolean setMessage(String message){

       // Waits for the echoed body with whitespace ignored, e.g. "Hi there\n" becomes "Hithere"
       // and matches an echo of "Hi there".
       return sendCommand(message, message.trim(), timeout);

    }

    private boolean send(){

        try{
                synchronized (resultLock) {
                    // Cleared first so an earlier echo cannot be mistaken for the send
                    // confirmation.
                    resultFromModem = "";
                }
                serialPort.writeBytes(send);
                
                boolean finished = false;
                boolean success = false;
                long start = System.currentTimeMillis();

                    //looks for the message reference the modem reports once it has sent it through
                    while(!finished && !success){


                        // The lock is held only for one check per pass, letting serialEvent append
                        // between passes.
                        synchronized (resultLock) {
                        if (resultFromModem.contains("+CMGS")){
                            success = true;
                            resultFromModem="";

                        }else{
                            long elapsed = System.currentTimeMillis() - start;
                            if (elapsed > timeout){
                                finished = true;
                            }
                        }
                        }
                    }

                return success;
            } catch (SerialPortException ex) {
           return false;
        }

    }

    /**
     * Writes the command in the platform default charset, then polls until the response, stripped
     * of all whitespace, occurs in the buffer stripped the same way; e.g. "OK" matches
     * "\r\nOK\r\n". Returns false on timeout or port error.
     */
    private boolean sendCommand(final String command, final String response, final long timeoutMillis){

        try{
            serialPort.writeBytes(command.getBytes());
            String cleanresponse = response.replaceAll("\\s","");
            boolean finished = false;
            boolean success = false;
       long start = System.currentTimeMillis();
                    //need to monitor whats come back for the expected response
                    while(!finished && !success){

                        synchronized (resultLock) {
                        if (resultFromModem.replaceAll("\\s","").contains(cleanresponse)){
                            success = true;
                            resultFromModem = "";

                        }else{
                            if (resultFromModem.length()>1){
                            }
                            long elapsed = System.currentTimeMillis() - start;
                            if (elapsed > timeoutMillis){
                                logger.warn("Time out "+resultFromModem);
                                finished = true;
                            }
                        }
                        }
                    }


           return success;
        } catch (SerialPortException ex) {
            return false;
        }
    }

    public void serialEvent(SerialPortEvent event){
        switch (event.getEventType()){
            case SerialPortEvent.RXCHAR:
            byte[] buffer = null;
            try {
                // Reads exactly the byte count the event reports.
                buffer = serialPort.readBytes(event.getEventValue());
                synchronized (resultLock) {
                    // Removes every '>' before appending, decoding with the platform default
                    // charset.
                    resultFromModem = resultFromModem.concat(new String(buffer).replaceAll(">", ""));
                }
                } catch (SerialPortException ex) {
                ex.printStackTrace();
                }
                break;

        }
    }

    /**
     * Matching ignores case, and any unlisted value falls back to 9600.
     */
    private int getBaudRate(){
        String baudRateAsString = this.baudRateChoice.getValue();

        if (baudRateAsString.equalsIgnoreCase("115200")){
            return SerialPort.BAUDRATE_115200;
        }else if (baudRateAsString.equalsIgnoreCase("38400")){
            return SerialPort.BAUDRATE_38400;
        }else if (baudRateAsString.equalsIgnoreCase("19200")){
            return SerialPort.BAUDRATE_19200;
        }else if (baudRateAsString.equalsIgnoreCase("9600")){
            return SerialPort.BAUDRATE_9600;
        }else{
            return SerialPort.BAUDRATE_9600;
        }

    }

}
