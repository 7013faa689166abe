/*
 * Sends one SMS over a plain socket to a line-based gateway. sendMessageText takes the account id,
 * password and sender from configuration and passes them to send_sms. send_sms first checks field
 * byte lengths with check_msg, then builds a comma-separated request with make_msg and writes it
 * to the configured host and port. It reads one reply line and maps it through event_code. A send
 * succeeds only when the resulting code is "0"; validation codes, gateway codes and exception
 * messages all travel back as the same string result.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;

public class ArrayTransport extends AbstractPINsafeTransport {

    private static final String T_ARRAY_SMS_HOST = "arraysmshost";
    private static final String T_ARRAY_ACCOUNT_ID = "arrayaccountid";
    private static final String H_ARRAY_PWD = "arraypwd";
    private static final String T_ARRAY_FROM = "arrayfrom";
    private static final String L_ARRAY_PORT = "arrayport";
    /**
     * Reassigned on every send_sms call to the streams of that call's new socket, so they refer to
     * the most recent connection.
     */
    private DataInputStream input;
    private DataOutputStream output;
    /**
     * Serves both as the subId value sent with each message and as the reply code that means
     * success.
     */
    private static final String T_ARRAY_OK = "0";
    static private final PINsafeLogger logger = PINsafeLogger.getLogger(ArrayTransport.class);

    public ArrayTransport(String groupPrefix) {
        super(groupPrefix);
        configGroup.registerString(T_ARRAY_SMS_HOST, "sms.gabia.com");
        configGroup.registerLong(L_ARRAY_PORT, 5000L);
        configGroup.registerString(T_ARRAY_ACCOUNT_ID, "");
        configGroup.registerEncrypted(H_ARRAY_PWD);
        configGroup.registerString(T_ARRAY_FROM, "");
        super.registerConfig();
    }

    @Override
    public String getName() {
        return "Array";
    }

    @Override
    protected boolean sendMessageText(String uniqueValue, String message, boolean alert) {
        // The subId argument is the constant "0". Any value other than "0" is treated as failure
        // and logged: a validation code such as "703", a gateway code, or an exception message
        // from send_sms.
        final String result = send_sms(configGroup.getString(T_ARRAY_ACCOUNT_ID), configGroup.getEncrypted(H_ARRAY_PWD), uniqueValue, configGroup.getString(T_ARRAY_FROM), T_ARRAY_OK, message);
        if (result.equals(T_ARRAY_OK)) {
            return true;
        } else {
            logger.warn("ARRAY Error " + result);
            return false;
        }

    }

    public String send_sms(String id, String pw, String phn, String callback, String subId, String msg) {
        final String host = configGroup.getString(T_ARRAY_SMS_HOST);
        // The message type is fixed at 1 and sent as the string "1", so it adds one byte to the
        // total length checked in check_msg.
        int type = 1;
        Socket socket = null;
        StringBuffer strBuff;

        String returncode;
        String msgCode;

        // The gateway port comes from the configured port setting
        final int port = (int) (long) configGroup.getLong(L_ARRAY_PORT);
        //메세지 유효성 검사
        msgCode = check_msg(id, pw, phn, callback, Integer.toString(type),
                subId, msg);

        // "000" is check_msg's "all limits passed" code, distinct from the gateway's success code
        // "0".
        if (msgCode.equals("000")) {
            returncode = make_msg(id, pw, phn, callback, Integer.toString(type),
                    subId, msg);

            try {
                // A fresh connection is opened per message. The explicit close below covers the
                // normal path, and the quiet close in finally also covers the paths where writing
                // or reading throws.
                socket = new Socket(host, port);
                input = new DataInputStream(socket.getInputStream());
                output = new DataOutputStream(socket.getOutputStream());
                strBuff = new StringBuffer();
                strBuff.append(returncode);
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(output));
                out.write(strBuff.toString());
                out.flush(); // 정상적으로 패킷이 도달했는지 확인한다.
                BufferedReader in = new BufferedReader(new InputStreamReader(input));
                // Only the first reply line is used. If the gateway closes without a line,
                // readLine gives null and Integer.parseInt(null) throws NumberFormatException,
                // which is caught below.
                returncode = in.readLine();
                msgCode = event_code(returncode);
                in.close();
                socket.close();

            } catch (IOException | NumberFormatException e) {
                // On an I/O or parse failure the exception message is returned in place of a code.
                msgCode = e.getLocalizedMessage();
            } finally {
                IOUtils.closeQuietly(socket);
            }
        } else {
            // Validation codes are numeric, so event_code returns them unchanged; for example
            // "701" stays "701".
            msgCode = event_code(msgCode);
        }
        return msgCode;
    }

    /**
     * Parses the reply as an int. For the listed codes it returns the plain decimal form, so "00"
     * becomes "0" and "0100" becomes "100". Any other number is returned exactly as received.
     * Non-numeric input, including surrounding spaces, throws NumberFormatException.
     */
    public String event_code(String returncode) {

        String msgCode = null;

        switch (Integer.parseInt(returncode)) {
            case 0:
                msgCode = "0";
                break;

            case 100:
                msgCode = "100";
                break;

            case 200:
                msgCode = "200";
                break;

            case 201:
                msgCode = "201";
                break;

            case 202:
                msgCode = "202";
                break;

            case 300:
                msgCode = "300";
                break;

            case 400:
                msgCode = "400";
                break;

            case 500:
                msgCode = "500";
                break;

            case 501:
                msgCode = "501";
                break;

            case 701:
                msgCode = "701";
                break;

            case 702:
                msgCode = "702";
                break;

            case 703:
                msgCode = "703";
                break;

            case 704:
                msgCode = "704";
                break;

            case 705:
                msgCode = "705";
                break;

            case 706:
                msgCode = "706";
                break;

            case 707:
                msgCode = "707";
                break;

            default:
                msgCode = returncode;
                break;
        }
        return msgCode;
    }

    /**
     * Lengths are byte counts in the platform default charset, so a non-ASCII character may count
     * as more than one. Checks run in a fixed order and the first breach decides the code: id over
     * 20 bytes gives 701, password over 20 gives 702, phone over 15 gives 703, callback over 15
     * gives 704, subId over 19 gives 705, message over 80 gives 706. Otherwise a total over 170
     * gives 707.
     */
    public String check_msg(String id, String pw, String phn, String callback,
            String type, String subId, String msg) {
        String returncode = "000";
        int id_strlen = 20;
        int pw_strlen = 20;
        int ph_strlen = 15;
        int callback_strlen = 15;
        int subId_strlen = 19;
        int contents_strlen = 80;
        int total_strlen = 0;
        int msg_strlen = 170;

        // The total includes type, which has no limit of its own. For example, lengths
        // 10+10+12+10+1+1+80 give 124, which passes.
        total_strlen = (id.getBytes().length + pw.getBytes().length
                + phn.getBytes().length + callback.getBytes().length
                + type.getBytes().length + subId.getBytes().length + msg
                .getBytes().length);

        if (id.getBytes().length > id_strlen) {
            returncode = "701";
        } else if (pw.getBytes().length > pw_strlen) {
            returncode = "702";
        } else if (phn.getBytes().length > ph_strlen) {
            returncode = "703";
        } else if (callback.getBytes().length > callback_strlen) {
            returncode = "704";
        } else if (subId.getBytes().length > subId_strlen) {
            returncode = "705"; // subId 에러
        } else if (msg.getBytes().length > contents_strlen) {
            returncode = "706"; // contents 에러
        } else if (total_strlen > msg_strlen) {
            returncode = "707";
        }
        return returncode;
    }

    /**
     * Builds "GS,<length>,id,pw,phn,callback,type,subId,msg" followed by a newline. The length is
     * the byte sum of the seven fields without commas or the newline. For example,
     * "a","b","123","c","1","0","hi" gives 1+1+3+1+1+1+2=10, producing "GS,10,a,b,123,c,1,0,hi".
     * Fields are joined as they are, with no escaping.
     */
    public String make_msg(String id, String pw, String phn, String callback,
            String type, String subId, String msg) {
        String request = "GS"; // 전문 코드 값.
        int strlen = 0;
        StringBuffer strBuff;
        strBuff = new StringBuffer();
        strlen = (id.getBytes().length + pw.getBytes().length
                + phn.getBytes().length + callback.getBytes().length
                + type.getBytes().length + subId.getBytes().length + msg
                .getBytes().length);
        msg = id + ',' + pw + ',' + phn + ',' + callback + ',' + type + ','
                + subId + ',' + msg + '\n';
        strBuff.append(request).append(',').append(strlen).append(',')
                .append(msg);
        return strBuff.toString();
    }

    /**
     * StringTokenizer treats each character of token as a delimiter and skips empty tokens.
     * Results fill a fixed array of seven, leaving unused slots null. An eighth token throws
     * ArrayIndexOutOfBoundsException.
     */
    public String[] parseString(String str, String token) {  // 파싱할 와 구분자

        int i = 0;

        String[] result = new String[7];// 결과를 저장할 배열

        StringTokenizer st = new StringTokenizer(str, token);

        while (st.hasMoreTokens()) {

            String buf = st.nextToken(token); // 구분자 token

            if (buf != null) // 나누어진 문자열이 있으면
                result[i++] = buf; // 결과를 담음
        }
        return result;
    }
}
