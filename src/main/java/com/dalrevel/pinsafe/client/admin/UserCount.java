/*
 * Records a daily user count for one repository in a CSV file named by customer, repository and
 * billing month, and on the billing day closes the file with a checksum row and emails it. main
 * creates the object, whose constructor reads settings from a classpath properties file, and then
 * calls writeReportAndSendIfEndOfMonth. That method takes the count from sendGetUserReportRequest,
 * formats it with createDataForDay and appends it through writeDataRowToFile; on the billing day
 * it calls calculateCheckSum and then emailReport. Only the CSV file carries state from one run to
 * the next.
 */
package com.dalrevel.pinsafe.client.admin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class UserCount {

    /**
     * Sentinel bill day for the last day of the month; no day of month is greater, so this value
     * keeps counts in the current month's file.
     */
    private static final int END_OF_MONTH = 99;

    /**
     * Value sent to the server as the repository, while repositoryName is used in the file name
     * and email, so by default "*" is counted and the file is named with ALL.
     */
    private String repository = "*";

    private String repositoryName = "ALL";

    private String url = "http://localhost:8080/pinsafe";

    private String secret = "secret";

    // email details
    private String mailhost = "localhost";

    private String mailfrom = "admin@localhost";

    private String mailto = "count@billing.example";

    private String mailsubject = "UserCount";

    /**
     * First part of the file name; a default run in January writes to customerALLJan.csv, with the
     * month spelled in the default locale.
     */
    private String customer = "customer";

    private int billDay = END_OF_MONTH; // default is the last day of every month

    /**
     * The running checksum is reduced modulo this value before each new count is added.
     */
    private int modNumber = 113; // modulus for checksum

    /**
     * Default send user count details.
     * 
     */
    public static void main(String[] args) {
        // A first argument, if given, selects the repository and replaces ALL in the file name and
        // email text.
        UserCount uc;
        if (args.length > 0) {
            uc = new UserCount(args[0]);
        } else {
            uc = new UserCount();
        }
        uc.writeReportAndSendIfEndOfMonth();

    }

    public UserCount() {

        Properties props = new Properties();
        try {
            // A missing resource yields a null stream and load throws; the catch prints a message
            // and all settings keep their field defaults.
            props.load(getClass().getClassLoader()
                    .getResourceAsStream("com/dalrevel/pinsafe/client/admin/UserCount.properties"));

            url = props.getProperty("swivelurl", url);
            secret = props.getProperty("secret", secret);
            mailhost = props.getProperty("mailhost", mailhost);
            mailfrom = props.getProperty("mailfrom", mailfrom);
            mailsubject = props.getProperty("mailsubject", mailsubject);
            mailto = props.getProperty("mailto", mailto);
            customer = props.getProperty("customer", customer);
            // Non-integer bill days fall back to the END_OF_MONTH sentinel.
            String billDayString = props.getProperty("billday", "99");
            if (isInteger(billDayString)) {
                billDay = Integer.parseInt(billDayString);
            } else {
                billDay = 99;
            }
        } catch (Exception e) {
            System.out.println("Cannot load settings " + e.getLocalizedMessage());

        }

    }

    public UserCount(String rep) {
        // Settings load first, so the argument takes precedence over the repository defaults.
        this();
        repository = rep;
        repositoryName = rep;
    }

    private void writeReportAndSendIfEndOfMonth() {
        // configure today's parameters
        Calendar today = Calendar.getInstance();

        // billMonth refers to the same Calendar as today; the day, the month length and
        // currentMonth are all read before the add below changes it.
        Calendar billMonth = today;
        int todaysDay = today.get(Calendar.DAY_OF_MONTH);
        int daysInThisMonth = today.getActualMaximum(Calendar.DAY_OF_MONTH);

        SimpleDateFormat monthFormatter = new SimpleDateFormat("MMM");
        String currentMonth = monthFormatter.format(today.getTime());
        // after the billing day the counts go into the next month's file
        String billingMonth;
        // With billDay 25, a run on 26 January moves on one month, reaches 26 February, and writes
        // to the February file.
        if (todaysDay > billDay) {
            billMonth.add(Calendar.MONTH, 1);
            billingMonth = monthFormatter.format(billMonth.getTime());
        } else {
            billingMonth = monthFormatter.format(today.getTime());
        }
        String fileName = customer.concat(repositoryName).concat(billingMonth) + ".csv";

        String response = sendGetUserReportRequest();

        // configure data
        String dataRowForDay = createDataForDay(todaysDay, currentMonth, response);
        // append data row to file - does not control append but will continue
        // counting users daily
        writeDataRowToFile(fileName, dataRowForDay);

        // Send report for the day of the month set by billDay (default is last
        // every month - so must use END_OF_MONTH value = 99)
        if (((billDay == END_OF_MONTH) && todaysDay == daysInThisMonth) || todaysDay == billDay
            || (billDay <= 31 && billDay > daysInThisMonth && todaysDay == daysInThisMonth)) {
            // Runs on the last day when billDay is 99, on the day equal to billDay, or on the last
            // day of a month too short for billDay, so billDay 31 sends on day 30 of a 30-day
            // month; billDay values of 32 to 98, or below 1, never send. Today's row is written
            // first, so it counts toward the checksum.
            int checkSum = calculateCheckSum(fileName);
            // Beginning with an empty column, this row splits into only two tokens, which keeps it
            // out of calculateCheckSum.
            String dataRowFinalChecksum = "\n".concat(",").concat(new Integer(checkSum).toString());
            writeDataRowToFile(fileName, dataRowFinalChecksum);
            // The email is sent after the checksum row is in the file, so the attachment includes
            // it.
            emailReport(fileName);
        }
    }

    private void writeDataRowToFile(String fileName, String dataRow) {
        try {
            // Opened in append mode, so the first write creates the file; an IOException is only
            // printed and processing continues.
            BufferedWriter out = new BufferedWriter(new FileWriter(fileName, true));
            out.write(dataRow);
            out.close();
        } catch (IOException e) {
            System.out.println("Cannot write to count file " + fileName);
        }
    }

    private int calculateCheckSum(String fileName) {

        int runningChecksum = 0;
        // Position of the count in day,month,count rows.
        int VALUE_INDEX = 2;
        if (new File(fileName).exists()) {

            try {
                // Rows written here begin with a newline, so a file made by this class opens with
                // an empty line, and the first readLine drops it.
                BufferedReader in = new BufferedReader(new FileReader(fileName));
                String line;
                // skip the first line
                in.readLine();
                while ((line = in.readLine()) != null) {
                    String delims = "[,]";
                    String[] tokens = line.split(delims);
                    // Error rows carry message text in this column, which the integer test
                    // excludes from the sum.
                    if ((tokens.length > VALUE_INDEX)) {

                        if (isInteger(tokens[VALUE_INDEX])) {
                            int value = new Integer(tokens[VALUE_INDEX]).intValue();
                            // For counts 40, 100 and 80: 40 + 0 = 40, then 100 + 40 = 140, then 80
                            // + (140 % 113 = 27) = 107; the final count is not reduced, so the
                            // result can exceed modNumber.
                            runningChecksum = value + (runningChecksum % modNumber);
                        }

                    }
                }
                in.close();
            } catch (Exception e) {
                System.err.println("Error: " + e.getMessage());
            }
        } else {
            System.err.println("Error, file:" + fileName + " does not exist");
        }
        // Gives 0 when the file does not exist or has no count rows; a read error returns the
        // partial sum reached so far.
        return runningChecksum;
    }

    /**
     * Formats a newline-led row of day, month abbreviation and count, or of day, 0 and the error
     * text when the count is not an integer.
     */
    private String createDataForDay(int day, String month, String users) {
        if (!isInteger(users)) {
            System.out.println("Error Occurred - Check PINsafe logs");
            return "\n".concat(new Integer(day).toString()).concat(",0,").concat(users);
        }

        return "\n".concat(new Integer(day).toString()).concat(",").concat(month).concat(",").concat(users);
    }

    /**
     * True exactly when Integer.parseInt succeeds, so null, empty, decimal or out-of-range text
     * gives false.
     */
    private boolean isInteger(String input) {
        try {
            Integer.parseInt(input);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void emailReport(String filename) {
        // send email
        Properties props = System.getProperties();
        // Setting the host on the system properties changes it for the whole JVM, not only for
        // this mail.
        props.put("mail.smtp.host", mailhost);
        Session session = Session.getInstance(props, null);

        // Define message
        MimeMessage message = new MimeMessage(session);
        try {
            message.setFrom(new InternetAddress(mailfrom));
            // Several recipients can be given in mailto, separated by semicolons.
            String[] destinations = mailto.split(";");
            for (int c = 0; c < destinations.length; c++) {
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(destinations[c]));
            }

            message.setSubject(mailsubject);
            // Create the message part
            MimeBodyPart messageBodyPart = new MimeBodyPart();

            // Now set the actual message
            messageBodyPart.setText("User count for customer " + customer + " for repostory " + repositoryName);

            // Create a multi part message
            Multipart multipart = new MimeMultipart();

            // Set text message part
            multipart.addBodyPart(messageBodyPart);

            // Part two is attachment
            messageBodyPart = new MimeBodyPart();
            DataSource source = new FileDataSource(filename);
            messageBodyPart.setDataHandler(new DataHandler(source));
            // The attachment takes the same name string as the local file.
            messageBodyPart.setFileName(filename);
            multipart.addBodyPart(messageBodyPart);

            // Put parts in message
            message.setContent(multipart);
            // Send email
            Transport.send(message);
        } catch (Exception e) {
            // Errors building or sending the mail are printed rather than thrown, so the program
            // finishes normally.
            System.out.println(" Send error " + e.getLocalizedMessage());
        }
    }

    private String sendGetUserReportRequest() {
        String result = "";
        PINsafeReport pinsafeReport = new PINsafeReport();
        // Requests a count of all users in the selected repository; the request goes out only at
        // send below.
        pinsafeReport.countAllUsers();
        pinsafeReport.setRepository(repository);

        UserAdminRequest userAdminRequest = new UserAdminRequest(url, secret);
        userAdminRequest.report(pinsafeReport);

        boolean success = userAdminRequest.send();

        if (success) {
            result = userAdminRequest.getResponse();
            if (result.indexOf("FAIL") == -1) {
                // Keeps the text after "total", skips the next character and stops at the next
                // '<', so a response containing total>42< gives 42.
                result = result.substring(result.indexOf("total") + "total".length());
                result = result.substring(1, result.indexOf("<"));
            } else {
                // The offset points at the '>' ending "<Error>", which the following substring
                // skips, leaving the error text up to the next '<'; it is returned and recorded
                // with a 0 month column.
                String error = result.substring(result.indexOf("<Error>") + "Error".length() + 1);

                error = error.substring(1, error.indexOf("<"));
                return error;
            }
        } else {
            // Not an integer, so createDataForDay stores this message as an error row.
            result = "User Count Failed";
            if (userAdminRequest.getError() != null) {
                result = result.concat(" Error:" + userAdminRequest.getError());
            }
            if (userAdminRequest.getResponse() != null) {
                result = result.concat(" Response:" + userAdminRequest.getResponse());
            } else {
                result = result.concat(" No Response");
            }
        }
        return result;
    }

}
