/*
 * Sends one SMS per call as an HTTP request whose parameters carry an hourly MD5 key in place of
 * the password. The constructor registers the settings. sendMessageText reads them on every send,
 * builds the key from the shifted clock, and hands the ordered parameter map to the inherited
 * sendMessage. It then checks the text returned by getResponse to decide whether the send worked.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import org.apache.commons.codec.digest.DigestUtils;

public class BizSpringTransport extends AbstractHttpGetTransport {
    
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(BizSpringTransport.class);

    private final String T_BIZ_URL = "bizurl";
    private final String T_BIZ_ENCODING = "bizencoding";
    private final String T_BIZ_ID = "cus_id";
    
    private final String H_BIZ_PW = "cus_pw";
    private final String H_BIZ_KEY = "cus_key";
    private final String T_BIZ_CALL = "call_back_num";
    private final String T_BIZ_MSG = "str_msg";
    private final String T_BIZ_DEST = "phone_num";
    
    /**
     * Whole hours added to the local clock before the key's date is formatted; the default of 0
     * uses the server's own time.
     */
    private final String N_BIZ_OFFSET = "timezone offset";
    
    public BizSpringTransport(String identifier) {
        super(identifier);
        configGroup.registerString(T_BIZ_URL, "http://sms.bizspring.co.kr/sms_service.tsp");
        configGroup.registerString(T_BIZ_ENCODING, "EUC-KR");
        configGroup.registerString(T_BIZ_ID, "");
        configGroup.registerString(T_BIZ_CALL, "");
        configGroup.registerEncrypted(H_BIZ_PW);
        configGroup.registerLong(N_BIZ_OFFSET, 0);
        super.registerConfig();
    }

    @Override
    protected boolean sendMessageText(String destination, String text, boolean alert) {
        String url = new String(configGroup.getString(T_BIZ_URL));
        
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String> ();        
        String id = configGroup.getString(T_BIZ_ID);
        String pw = configGroup.getEncrypted(H_BIZ_PW);
        
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHH");
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // The offset goes through Calendar, so it carries across day boundaries: an offset of -1
        // at hour 00 gives hour 23 of the previous day, which changes the date digits as well as
        // the hour.
        cal.add(Calendar.HOUR_OF_DAY, configGroup.getLong(N_BIZ_OFFSET).intValue());
        cal.getTime();
        String strDate = sdfDate.format(cal.getTime());

        // the key is the MD5 of password, hour-resolution date and customer id
        String totalvalue = pw + ":" + strDate + ":" + id;
        // The key changes from one hour to the next, and the password itself is never put into the
        // request parameters.
        String key = DigestUtils.md5Hex(totalvalue);
 
        params.put(H_BIZ_KEY, key);
        params.put(T_BIZ_MSG, text);
        params.put(T_BIZ_CALL, configGroup.getString(T_BIZ_CALL));
        params.put(T_BIZ_DEST, destination);
        params.put(T_BIZ_ID, configGroup.getString(T_BIZ_ID));

        if(sendMessage(url, params))
        {
            String res = getResponse();
            // A send counts as delivered only if the reply contains OKFROM somewhere in it; any
            // other reply is logged with its raw text and returns false.
            if(res.contains("OKFROM"))
            {
                return true;
            }
            else
            {
                logger.warn("BIZSPRING_TRANSPORT_ERROR" + res);
                return false;
            }

        }
        else
        {
            return false;
        }
    }
	
    @Override
    protected String getEncoding() {
        // An empty encoding setting falls back to the inherited encoding instead of passing an
        // empty encoding name.
        if(!"".equals(configGroup.getString(T_BIZ_ENCODING)))
            return configGroup.getString(T_BIZ_ENCODING);
        return super.getEncoding();
    }
}
