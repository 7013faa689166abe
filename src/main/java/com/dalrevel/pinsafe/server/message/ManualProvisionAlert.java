/*
 * Delivers a site id and a provision code to a user through the transport's manual-provision
 * method, with dispatch returning that method's boolean result.
 */
package com.dalrevel.pinsafe.server.message;

import com.dalrevel.pinsafe.server.transport.TransportDispatch;

public class ManualProvisionAlert extends AbstractMessage {

	private String _siteId;

	private String _provisionCode;

	/**
	 * Leaves the destination empty so that setDestination can supply it later.
	 */
	public ManualProvisionAlert(final String username, final String siteId, final String provisionCode) {
		this(username, "", siteId, provisionCode);
	}

	public ManualProvisionAlert(final String username, final String destination,
			                    final String siteId, final String provisionCode) {
		super(username, destination);
		_siteId = siteId;
		_provisionCode = provisionCode;
	}

	public boolean dispatch(final TransportDispatch transport) {
		return transport.sendManualProvisionAlert(this);
	}

	/** @return Returns the site id. */
	public String getSiteId() {
		return _siteId;
	}

	/** @return Returns the provision code. */
	public String getProvisionCode() {
		return _provisionCode;
	}

	/**
	 * Masks both the site id and the provision code with fixed placeholders, so this output shows
	 * only the retry count, username and destination from the base class.
	 */
	public String toString() {
		final StringBuffer temp = new StringBuffer(super.toString());
		temp.append(", Site Id: ");
		temp.append("xxxx");
		temp.append(", ProvisionCode: ");
		temp.append("xxxx");
		return temp.toString();
	}

}
