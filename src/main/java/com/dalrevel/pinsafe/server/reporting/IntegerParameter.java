/*
 * Report parameter holding an integer parsed from text and bound with setInt.
 */
package com.dalrevel.pinsafe.server.reporting;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class IntegerParameter extends ReportParameter<Integer> {
	
	public ColumnType getType() {
		return ColumnType.Integer;
	}
	
	public void setStatementValue(int idx, PreparedStatement stat) throws SQLException {
		stat.setInt(idx, getValue());
	}
	
	public void setStringValue(String sValue) {
		super.setStringValue(sValue);
				
		// Null or non-numeric text stores Integer.MIN_VALUE with validValue false; only a
		// successful parse sets it true.
		validValue = false;
		if (sValue == null) {
			setValue(Integer.MIN_VALUE);
		} else {
			try {
				setValue(new Integer(Integer.parseInt(sValue)));
				validValue = true;
			} catch (NumberFormatException e) {
				setValue(Integer.MIN_VALUE);
			}
		}
	}

}
