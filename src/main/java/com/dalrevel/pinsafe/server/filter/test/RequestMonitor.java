/*
 * Logs the method, full URL and every header value of requests whose HTTP method is a key in
 * /WEB-INF/conf/requestMonitor.properties. Each logged request gets a sequential eight-digit hex
 * id, so its header lines can be matched to its request line in the servlet log. With no methods
 * listed, requests pass straight through unwrapped.
 */
package com.dalrevel.pinsafe.server.filter.test;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public final class RequestMonitor
    implements Filter
{

    private static final String HEX = "00000000";
    private ServletContext context;
    /**
     * Request counter, incremented only under the instance lock.
     */
    private int id;
    /**
     * Filled once in init from the property keys; values are ignored, so a line "POST=" turns on
     * logging of POST requests.
     */
    private Set<Object> methods = new HashSet<>();
    private String name;

    public RequestMonitor()
    {
    }

    public void destroy()
    {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        // Wrapping happens only when some method is configured; the check against the actual
        // request method is made in log.
        if (methods.size() > 0)
        {
            HttpServletRequestWrapper wrappedRequest = new HttpServletRequestWrapper((HttpServletRequest)request);
            HttpServletResponseWrapper wrappedResponse = new HttpServletResponseWrapper((HttpServletResponse)response);
            try
            {
                chain.doFilter(wrappedRequest, wrappedResponse);
            }
            finally
            {
                // In finally, so the request is logged after downstream processing even when that
                // throws.
                log(wrappedRequest, wrappedResponse);
            }

        } else
        {
            chain.doFilter(request, response);
        }
    }

    private String hex(int value)
    {
        // For a non-negative value the hex text is left-padded with zeros to eight digits: 26
        // gives "1a" and then "0000001a".
        String s = Long.toHexString(value & ~0);
        return "00000000".substring(0, "00000000".length() - s.length()) + s;
    }

    public void init(FilterConfig filterconfig)
        throws ServletException
    {
        context = filterconfig.getServletContext();
        name = filterconfig.getFilterName();

        try (InputStream in = context.getResourceAsStream("/WEB-INF/conf/requestMonitor.properties")) {
          Properties props = new Properties();
          // A missing resource gives a null stream, props stays empty and monitoring stays off.
          if (in != null)
            props.load(in);
          methods.addAll(props.keySet());
        } catch (IOException ex) {
          context.log("requestMonitor.properties", ex );
        }
    }

    private void log(HttpServletRequestWrapper requestWrapper, HttpServletResponseWrapper responseWrapper) {
        String method = requestWrapper.getMethod();
        if (methods.contains(method))
        {
            Enumeration<String> headerNames = requestWrapper.getHeaderNames();
            if (headerNames != null)
            {
                StringBuffer url = requestWrapper.getRequestURL();
                String query = requestWrapper.getQueryString();
                if (query != null)
                    url.append('?').append(query);
                String id;
                synchronized (this) { id = hex(this.id++); }
                // Request line: filter name, ":", id, method, then the URL with "?" and the query
                // string appended when a query exists.
                log(name, ":", id, method, url.toString());
                while (headerNames.hasMoreElements())
                {
                    String name = headerNames.nextElement();
                    // Logs one line per header value, so a header sent twice appears twice under
                    // the same id.
                    for (final Enumeration<String> values = requestWrapper.getHeaders(name); values != null && values.hasMoreElements(); log(this.name, ":", id, name, values.nextElement()));
                }

            }
        }
    }

    private void log(String... strings)
    {
        // Every part, the last included, is followed by a single space.
        StringBuffer buffer = new StringBuffer();
        for (String s: strings)
            buffer.append(s).append(' ');
        context.log(buffer.toString());
    }
}
