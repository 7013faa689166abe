/*
 * Report parameter holding a date as a SQL Timestamp, parsed from text with the language store's
 * date format and bound with setTimestamp.
 */
package com.dalrevel.pinsafe.server.reporting;

import com.dalrevel.pinsafe.server.config.LanguageStore;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateParameter extends ReportParameter<Timestamp> {

	public ColumnType getType() {
		return ColumnType.Date;
	}

	public void setStatementValue(int idx, PreparedStatement stat) throws SQLException {
		stat.setTimestamp(idx, getValue());
	}

	public void setStringValue(String sValue) {
		super.setStringValue(sValue);
		
		// Cleared first so it ends true only after a successful parse; null or unparsable text
		// leaves a null value.
		validValue = false;
		if (sValue == null) {
			setValue(null);
		} else {
			try {
				String dateFormatString = LanguageStore.getInstance().getDateFormat();
				
				if ((dateFormatString == null) || "".equals(dateFormatString)) {
					dateFormatString = "dd/MM/yyyy";
				}

				DateFormat dateFormat = new SimpleDateFormat(dateFormatString);
				// Lenient parsing rolls out-of-range fields over, so day 32 of month 1 reads as
				// day 1 of month 2 rather than failing.
				dateFormat.setLenient(true);

				Date d = dateFormat.parse(sValue);
				setValue(new Timestamp(d.getTime()));
				validValue = true;
			} catch (ParseException e) {
				setValue(null);
			}
		}
	}

}
