package com.dalrevel.pinsafe.utility;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Sends mail through the pooled SMTP connections. Mailer sends one mail with the server settings
 * of server/smtp.
 */
public class SmtpMailing
{
	private static final String MAILING_POOL = "SMTP_Mailing";

	private static final SmtpMailing instance = new SmtpMailing();

	private final ConfigurationGroup smtpGroup;

	private SmtpMailing()
	{
		smtpGroup = ConfigurationStore.getSection("server").registerGroup("smtp");
	}

	public static SmtpMailing getInstance()
	{
		return instance;
	}

	/**
	 * Sends the message over a connection of the pool.
	 *
	 * @return true once the server has accepted the message
	 * @throws MessagingException if the server could not be reached or refused the message
	 */
	public boolean sendMessage(SMTPConnectionPool pool, Message msg) throws MessagingException
	{
		Transport transport = pool.borrowTransport();
		try {
			transport.sendMessage(msg, msg.getAllRecipients());
		}
		catch (MessagingException e) {
			pool.invalidateTransport(transport);
			throw e;
		}
		pool.returnTransport(transport);
		return true;
	}

	/**
	 * @return a new mailer for one mail
	 */
	public Mailer getMailer()
	{
		return new Mailer();
	}

	/**
	 * The pool for the server named in server/smtp; the timeout there is in seconds.
	 */
	private SMTPConnectionPool getServerPool()
	{
		boolean authenticate = Boolean.TRUE.equals(smtpGroup.getBoolean("authenabled"));
		return SMTPConnectionPoolFactory.getInstance().getPool(
				MAILING_POOL,
				smtpGroup.getString("host"),
				smtpGroup.getLong("port").intValue(),
				smtpGroup.getLong("timeout").longValue() * 1000L,
				authenticate,
				authenticate ? smtpGroup.getString("username") : "",
				authenticate ? smtpGroup.getEncrypted("password") : "",
				Boolean.TRUE.equals(smtpGroup.getBoolean("smtpdebug")));
	}

	/**
	 * One mail: sender, recipients separated by ';' or ',', subject, text and files attached as
	 * they are or zipped.
	 */
	public class Mailer
	{
		private String from;

		private String to;

		private String subject;

		private final List<MimeBodyPart> attachments = new ArrayList<MimeBodyPart>();

		private Mailer()
		{
		}

		public void setFrom(String from)
		{
			this.from = from;
		}

		public void setTo(String to)
		{
			this.to = to;
		}

		public void setSubject(String subject)
		{
			this.subject = subject;
		}

		public void addAttachment(File file) throws MessagingException
		{
			MimeBodyPart part = new MimeBodyPart();
			part.setDataHandler(new DataHandler(new FileDataSource(file)));
			part.setFileName(file.getName());
			attachments.add(part);
		}

		/**
		 * Attaches the file packed alone in a zip archive named after it.
		 */
		public void addAndZipAttachment(File file) throws IOException, MessagingException
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			InputStream in = new FileInputStream(file);
			try {
				zip.putNextEntry(new ZipEntry(file.getName()));
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0) {
					zip.write(buffer, 0, n);
				}
				zip.closeEntry();
			}
			finally {
				in.close();
				zip.close();
			}
			MimeBodyPart part = new MimeBodyPart();
			part.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes.toByteArray(), "application/zip")));
			part.setFileName(file.getName() + ".zip");
			attachments.add(part);
		}

		/**
		 * Sends the mail with the given text as its body.
		 */
		public void sendMail(String content) throws MessagingException
		{
			SMTPConnectionPool pool = getServerPool();
			MimeMessage m = new MimeMessage(pool.getSession());
			m.setFrom(new InternetAddress(from));
			m.setSentDate(new Date());

			String[] toList = to.split(";|,");
			InternetAddress[] recipients = new InternetAddress[toList.length];
			for (int idx = 0; idx < toList.length; idx++) {
				recipients[idx] = new InternetAddress(toList[idx].trim());
			}
			m.setRecipients(Message.RecipientType.TO, recipients);
			m.setSubject(subject);

			if (attachments.isEmpty()) {
				m.setText(content);
			}
			else {
				Multipart multipart = new MimeMultipart();
				MimeBodyPart text = new MimeBodyPart();
				text.setText(content);
				multipart.addBodyPart(text);
				for (MimeBodyPart part : attachments) {
					multipart.addBodyPart(part);
				}
				m.setContent(multipart);
			}
			m.saveChanges();

			sendMessage(pool, m);
		}
	}
}
