/*
 * Admits a request to the rest of the filter chain only when the client's remote IPv4 address
 * falls inside one of a configured list of address ranges. The first doFilter call does the setup.
 * It reads messages, a redirect URL and an error status from a "filter" resource bundle under the
 * configuration path. It then builds the range list from an XML properties file whose path comes
 * from the shared PathStore. Allowed and denied requests are logged to the servlet context when
 * their message is configured, and a denied request is redirected, sent an error, or left with
 * nothing written.
 */
package com.dalrevel.pinsafe.server.filter;

import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.utility.PathClassLoader;
import com.dalrevel.pinsafe.server.utility.ResourceBundleWrapper;
import com.dalrevel.utility.ipv4.AddressRange;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component
@DependsOn("Startup")
public final class AdminConsoleFilter
    implements Filter
{

    /**
     * Static but set by an instance setter, so every instance of this class shares the PathStore
     * last injected.
     */
    private static PathStore pathStore;
    @Autowired
    public void setPathstore(PathStore newPathstore) {
        pathStore = newPathstore;
    }

    private String allowedMessage;
    private ResourceBundleWrapper bundle;
    private ServletContext context;

    @Autowired
    public void setContext(ServletContext newContext) {
        context = newContext;
    }

    private String deniedMessage;
    private String errorMessage;
    /**
     * Status passed to sendError on denial; it stays 404 unless the bundle's STATUS key holds a
     * parseable integer.
     */
    private int errorStatus;
    private String filterMessage;
    private String redirectUrl;
    /**
     * Built once in initialiseRanges and read without locking once the volatile initialized flag
     * is seen true.
     */
    private List<AddressRange> ranges;

    /**
     * Volatile so the double-checked test in doFilter sees the ranges and messages fully written
     * by the thread that ran doInitialization.
     */
    private volatile boolean initialized;

    private Properties defaultProperties()
    {
        Properties props = new Properties();
        // Fallback used when the ranges file can't be read: only the loopback address, with a
        // full-length mask, is admitted.
        props.put("localhost", "127.0.0.1/255.255.255.255");
        return props;
    }

    public AdminConsoleFilter()
    {
        errorStatus = HttpServletResponse.SC_NOT_FOUND;
        initialized = false;
    }

    public void destroy()
    {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        // Configuration is read on the first request rather than in init; the second check inside
        // the lock stops two concurrent first requests from both initialising.
        if (!initialized)
            synchronized (this) {
                if (!initialized)
                    doInitialization();
            }
        String source = request.getRemoteAddr();
        // getRemoteAddr yields a numeric address, so getByName parses the literal instead of doing
        // a name lookup.
        InetAddress ip = InetAddress.getByName(source);
        boolean permitted = false;
        AddressRange range = null;
		// The first range containing the address wins and is used only in the allowed log line;
		// the order follows Properties iteration, not the order in the file.
		for (AddressRange r : ranges)
			if (r.contains(ip))
            {
                permitted = true;
                range = r;
                break;
            }

        if (permitted)
        {
            if(context != null && allowedMessage != null) {
                context.log(allowedMessage + " " + source + " " + range);
            }
            chain.doFilter(request, response);
        }
        else
        {
            if(context != null && deniedMessage != null) {
                context.log(deniedMessage + " " + source);
            }
            // A redirect takes precedence over the error; with neither REDIRECT nor ERROR
            // configured, the chain isn't called and nothing is written to the response.
            if (redirectUrl != null)
                ((HttpServletResponse)response).sendRedirect(redirectUrl);
            else
            if (errorMessage != null)
                ((HttpServletResponse)response).sendError(errorStatus, errorMessage);
        }
    }

    /**
     * Configuration goes first so filterMessage is known when initialiseRanges logs each loaded
     * range; the flag is set last so no request sees a half-built list.
     */
    public void doInitialization()
    {
        initialiseConfiguration();
        initialiseRanges();
        initialized = true;
    }

    private void initialiseRanges()
    {
        InputStream rangesStream = null;
        String rangesFile = "";
        Properties props;
        try
        {
            props = new Properties();
            rangesFile = pathStore.getPath(PathStore.Paths.RangesFile);
            rangesStream = new FileInputStream(rangesFile);
            props.loadFromXML(rangesStream);
        }
        catch (IOException ex)
        {
            // Read and XML format failures both arrive as IOException; whatever was read is
            // discarded and only loopback is admitted.
            context.log(rangesFile, ex);
            props = defaultProperties();
        }
        finally {
            if(rangesStream != null) {
                try {
                    rangesStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        ranges = new ArrayList();
        Object key;
        for (Map.Entry<Object, Object> e : props.entrySet()) {
            key = e.getKey();
            String range = (String) e.getValue();
            try
            {
                AddressRange r = new AddressRange(range);
                ranges.add(r);
                if (filterMessage != null)
                    context.log(filterMessage + " " + key + " " + r);
            }
            catch (UnknownHostException ex)
            {
                // An unparseable value is logged and skipped while the remaining entries still
                // load.
                context.log(range, ex);
            }
        }

    }

    public void initialiseConfiguration()
    {
        try
        {
            String configPath = pathStore.getPath(PathStore.Paths.ConfigurationPath);
            System.out.println(pathStore);
            System.out.println(configPath);
            // Looks up base name "filter" in the default locale through a class loader rooted at
            // configPath; any key absent from the bundle leaves its field null.
            bundle = new ResourceBundleWrapper(ResourceBundle.getBundle("filter", Locale.getDefault(), new PathClassLoader(configPath)));
            allowedMessage = bundle.getStringOrNull("ALLOWED");
            deniedMessage = bundle.getStringOrNull("DENIED");
            errorMessage = bundle.getStringOrNull("ERROR");
            filterMessage = bundle.getStringOrNull("FILTERING");
            redirectUrl = bundle.getStringOrNull("REDIRECT");
            String s = bundle.getStringOrNull("STATUS");
            if (s != null)
                try
                {
                    errorStatus = Integer.parseInt(s);
                }
                catch (NumberFormatException ex)
                {
                    context.log("STATUS " + s, ex);
                }
        }
        catch (MissingResourceException ex)
        {
            // Without the bundle every message and the redirect stay null and the status stays
            // 404, so decisions aren't logged and denied requests get no response written.
            context.log("filter " + Locale.getDefault(), ex);
        }
    }

    public void init(FilterConfig filterconfig)
        throws ServletException
    {
    }
}
