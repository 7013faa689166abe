/*
 * Sends an SMS as an email: the number plus a configured domain suffix becomes the recipient, and
 * the text becomes the body. Each send builds a fresh mail Session from the current settings, with
 * an authenticator holding the configured user name and password, then opens an SMTP connection,
 * sends and closes it. Any MessagingException, from addressing through sending, is logged and
 * turns into a false result.
 */
package com.dalrevel.pinsafe.server.transport;

import com.sun.mail.smtp.SMTPTransport;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.utility.ssl.SwivelSSLSocketFactory;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class NHSMailTransport extends AbstractPINsafeTransport {

    /**
     * Supplies the configured user name and password when JavaMail asks the session for
     * credentials during connect.
     */
    private class SMTPAuthenticator
    extends Authenticator {

        String d_email;
        String d_password;

        /**
         * Creates an instance of {@code SMTPAuthenticator}.
         */
        public SMTPAuthenticator(final String d_email, final String d_password) {
            super();
            this.d_email = d_email;
            this.d_password = d_password;
        }

        @Override
        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(this.d_email, this.d_password);
        }
    }
    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(NHSMailTransport.class);

    /** The location of the SMPT gateway server that we will use to send emails to mobiles. */
    private static final String T_NHSMAIL_SERVER = "t_smtp_server";

    /** The port on the SMTP gateway server. */
    private static final String N_NHSMAIL_PORT = "t_smtp_port";

    /** The Simple Mail Transfer Protocol user name to use when sending email. */
    private static final String T_NHSMAIL_NAME = "t_smtp_unsername";

    /**
     * The @domain part appended to the destination.
     * So for a mobile number of 440000000000 and a suffix of @sms.nhs.net the
     * recipient is 440000000000@sms.nhs.net
     **/
    private static final String T_NHSMAIL_SUFFIX = "t_smtp_suffix";

    /** The SMTP user account password. */
    private static final String H_NHSMAIL_PASSWORD = "t_smtp_password";

    /**
     * Flag used to determine if socket factory's honour certificate warnings or not.
     */
    private static final String B_NHSMAIL_IGNORE_CERT_WARNINGS = "t_smtp_auth";

    /** The connection and read timeout, in seconds. */
    private static final String N_NHSMAIL_TIMEOUT = "nhsmail_timeout";

    /** Enables mail session debugging. */
    private static final String B_NHSMAIL_DEBUG = "nhsmail_debug";

    /**
     * Creates an instance of {@code NHSMailTransport}.
     *
     * @param identifier
     *            a string used to distinguish between instances of this transport
     */
    public NHSMailTransport(final String identifier) {

        super(identifier);

        this.configGroup.registerString(T_NHSMAIL_SERVER, "send.nhs.net");
        // 587 is the standard SMTP submission port, which matches STARTTLS being enabled in
        // getSession.
        this.configGroup.registerLong(N_NHSMAIL_PORT, 587L);
        // Given in seconds; getSession multiplies it by 1000 because the JavaMail timeout
        // properties are in milliseconds.
        this.configGroup.registerLong(N_NHSMAIL_TIMEOUT, 20L);
        this.configGroup.registerString(T_NHSMAIL_NAME, "username");
        this.configGroup.registerString(T_NHSMAIL_SUFFIX, "@sms.nhs.net");
        this.configGroup.registerEncrypted(H_NHSMAIL_PASSWORD);
        this.configGroup.registerBoolean(B_NHSMAIL_IGNORE_CERT_WARNINGS, false);
        this.configGroup.registerBoolean(B_NHSMAIL_DEBUG, false);
        super.registerConfig();
    }

    @Override
    protected boolean sendMessageText(final String destination, final String text, final boolean alert) {

        // Stays false unless the message is sent without an exception.
        boolean result = false;

        Session s = getSession();
        // Turns on session debug output, in addition to the mail.smtp.debug property set in
        // getSession.
        if (this.configGroup.getBoolean(B_NHSMAIL_DEBUG)) {
            s.setDebug(true);
        }

        try {
            MimeMessage msg = new MimeMessage(s);
            // The login user name doubles as the From address, so it must parse as an email
            // address; otherwise InternetAddress throws and the send fails.
            msg.setFrom(new InternetAddress(this.configGroup.getString(T_NHSMAIL_NAME)));
            msg.setSentDate(new Date());

            msg.setRecipient(Message.RecipientType.TO, new InternetAddress(destination
                    .concat(this.configGroup.getString(T_NHSMAIL_SUFFIX))));
            msg.setText(text);
            // saveChanges updates the MIME headers before sending.
            msg.saveChanges();

            SMTPTransport transport = (SMTPTransport) s.getTransport("smtp");
            try {
                // connect() with no arguments takes the host and port from the session properties
                // and the credentials from the session authenticator.
                transport.connect();
                transport.sendMessage(msg, msg.getAllRecipients());
            } finally {
                // Closing in finally releases the connection even when sending throws; an
                // exception from close is also caught below and yields false.
                transport.close();
            }

            result = true;

        } catch (MessagingException x) {
            LOGGER.error("LOG_NHSSMTP_FAILED_SENDING_TEXT", destination, x);
        }
        return result;
    }

    public String getName() {
        return "nhsmailtransport";
    }

    /**
     * A new Session is built on every send, rather than using the shared default instance, so
     * changed settings take effect on the next message.
     */
    private Session getSession() {
        Properties props = new Properties();
        Authenticator auth = new SMTPAuthenticator(this.configGroup.getString(T_NHSMAIL_NAME),
                this.configGroup.getEncrypted(H_NHSMAIL_PASSWORD));
        SwivelSSLSocketFactory dssf = SwivelSSLSocketFactory.getInstance(true);

        // When the flag is set, a factory instance obtained from SwivelSSLSocketFactory is passed
        // directly; otherwise only the standard JSSE factory class name is given.
        if (this.configGroup.getBoolean(B_NHSMAIL_IGNORE_CERT_WARNINGS)) {
            props.put("mail.smtp.ssl.socketFactory", dssf);
        } else {
            props.put("mail.smtp.ssl.socketFactory.class",
            "javax.net.ssl.SSLSocketFactory");
        }
        props.put("mail.smtp.host", this.configGroup.getString(T_NHSMAIL_SERVER));
        props.put("mail.smtp.port", String.valueOf(this.configGroup.getLong(N_NHSMAIL_PORT)));
        props.put("mail.smtp.socketFactory.port", String.valueOf(this.configGroup
                .getLong(N_NHSMAIL_PORT)));
        // For example, the default timeout of 20 gives "20000", which is used for both connecting
        // and reading.
        String timeout = String.valueOf(this.configGroup
                .getLong(N_NHSMAIL_TIMEOUT) * 1000L);
        props.put("mail.smtp.connectiontimeout", timeout);
        props.put("mail.smtp.timeout", timeout);
        props.put("mail.smtp.usr", this.configGroup.getString(T_NHSMAIL_NAME));
        // Enabling authentication makes connect() use the authenticator, and STARTTLS upgrades the
        // plain connection on the submission port; fallback false stops the socket factory from
        // falling back to a plain socket.
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.socketFactory.fallback", "false");
        if (this.configGroup.getBoolean(B_NHSMAIL_DEBUG)) {
            props.put("mail.smtp.debug", "true");
        }

        return Session.getInstance(props, auth);
    }

}
