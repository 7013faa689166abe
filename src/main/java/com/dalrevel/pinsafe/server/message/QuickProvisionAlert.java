/*
 * Carries a site id and a provision code for one user and passes itself to the transport's
 * quick-provision sender. The getters expose the real values to that transport, while toString
 * masks them.
 */
package com.dalrevel.pinsafe.server.message;

import com.dalrevel.pinsafe.server.transport.TransportDispatch;

public class QuickProvisionAlert extends AbstractMessage {

    private String _provisionCode;

    private String _siteId;

    public QuickProvisionAlert(final String username, final String siteId, final String provisionCode) {
        // The short form passes an empty destination.
        this(username, "", siteId, provisionCode);
    }

    public QuickProvisionAlert(final String username, final String destination, final String siteId, final String provisionCode) {
        super(username, destination);
        this._siteId = siteId;
        this._provisionCode = provisionCode;
    }

    @Override
    public boolean dispatch(final TransportDispatch transport) {
        return transport.sendQuickProvisionAlert(this);
    }

    public String getProvisionCode() {
        return _provisionCode;
    }

    public String getSiteId() {
        return _siteId;
    }

    @Override
    public String toString() {
        final StringBuffer temp = new StringBuffer(super.toString());

        temp.append(", SiteId: ");
        // Fixed placeholders stand in for the site id, the username and the code, so this text
        // never shows their values.
        temp.append("xxxx"); // to be removed from the logs
        temp.append(", Username: ");
        temp.append("xxxx");
        temp.append(", Provision Code: ");
        temp.append("xxxx"); // to be removed from the logs

        return temp.toString();
    }
}
