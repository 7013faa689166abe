package com.dalrevel.pinsafe.filter;

import com.dalrevel.pinsafe.utility.AddressRange;
import com.dalrevel.pinsafe.utility.PathClassLoader;
import com.dalrevel.pinsafe.utility.ResourceBundleWrapper;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides additional filtering when accessing PINsafe admin console
 */
public final class AdminConsoleFilter implements Filter
{
    /** <code>String</code> displayed when a connection is allowed */
    private String allowedMessage;

    /** <code>ResourceBundleWrapper</code> from filter.properties file */
    private ResourceBundleWrapper bundle;

    /** <code>ServletContext</code> to log messages */
    private ServletContext context;

    /** <code>String</code> displayed when a connection is denied */
    private String deniedMessage;

    /**
     * <code>String</code> set <code>HttpServletResponse</code> to error message when a connection is denied, if this is
     * null the connection is still denied but no error is sent
     */
    private String errorMessage;

    /** <code>int</code> status to use with <code>errorMessage</code> if not <code>null</code> */
    private int errorStatus = HttpServletResponse.SC_NOT_FOUND;

    /** <code>String</code> displayed as filters are initialized */
    private String filterMessage;

    /** <code>Map</code> of allowed address ranges and hosts that own them */
    private Map<AddressRange, String> ranges;

    /**
     * Creates a small default address range where only the local host is allowed if there is a problem with the real
     * range file
     * 
     * @return <code>Properties</code> containing name to address range pairs
     */
    private Properties defaultProperties()
    {
        Properties result = new Properties();

        result.put("localhost", "127.0.0.1/255.255.255.255");

        return result;
    }

    /**
     * {@inheritDoc}
     */
    public void destroy() {}

    /**
     * {@inheritDoc}
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        String address;
        int num;
        boolean good;
        AddressRange range;

        address = request.getRemoteAddr();
        num = AddressRange.toInt(address);
        good = false;
        range = null;

        for (AddressRange check : ranges.keySet())
        {
            if (check.contains(num))
            {
                good = true;
                range = check;
                break;
            }
        }

        if (good)
        {
            if (allowedMessage != null) context.log(allowedMessage + " " + address + " " + range);

            chain.doFilter(request, response);
        }
        else
        {
            if (deniedMessage != null) context.log(deniedMessage + " " + address);

            if (errorMessage != null) ((HttpServletResponse) response).sendError(errorStatus, errorMessage);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void init(FilterConfig fc) throws ServletException
    {
        context = fc.getServletContext();

        try
        {
            String path;

            // get path where filter.properties and ranges.xml might be found
            path = context.getRealPath("/WEB-INF/conf");

            // load filter.properties through a PathClassLoader rooted at that path
            bundle =
                new ResourceBundleWrapper(ResourceBundle.getBundle("filter", Locale.getDefault(),
                                                                   new PathClassLoader(path)));

            // pull out standard stuff
            allowedMessage = bundle.getStringOrNull("ALLOWED");
            deniedMessage = bundle.getStringOrNull("DENIED");
            errorMessage = bundle.getStringOrNull("ERROR");
            filterMessage = bundle.getStringOrNull("FILTERING");

            // pull out error status separately as we shouldn't bomb out if we fail on it
            String status;

            status = bundle.getStringOrNull("STATUS");

            if (status != null)
            {
                try
                {
                    errorStatus = Integer.parseInt(status);
                }
                catch (NumberFormatException exception)
                {
                    context.log("STATUS " + status, exception);
                }
            }
        }
        catch (MissingResourceException exception)
        {
            context.log("filter " + Locale.getDefault(), exception);
        }

        Properties properties;

        try
        {
            properties = new Properties();
            properties.loadFromXML(context.getResourceAsStream("/WEB-INF/conf/ranges.xml"));
        }
        catch (Exception exception)
        {
            context.log("ranges.xml", exception);
            properties = defaultProperties();
        }

        ranges = new HashMap<AddressRange, String>();

        // store ranges and hosts
        for (Object object : properties.keySet())
        {
            String address = (String) properties.get(object);

            try
            {
                AddressRange range = new AddressRange(address);

                ranges.put(range, (String) object);

                if (filterMessage != null) context.log(filterMessage + " " + object + " " + range);
            }
            catch (UnknownHostException exception)
            {
                context.log(address, exception);
            }
        }
    }
}
