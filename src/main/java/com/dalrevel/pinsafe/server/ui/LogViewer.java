/*
 * Serves the log viewer page and the log download. executeGet reads the filter parameters,
 * getLogDetails opens the log file matching the requested time and moves to neighbouring files
 * through PINsafeLogManager until enough entries are found, and filterDetails selects entries from
 * each file. The entries, kept newest first, are written as log4j-style XML by detailsToXml and
 * either sent as an attachment or rendered through displayXml with the log template. POST behaves
 * exactly like GET. An admin login is required only when the helpdesk policy forbids viewing logs.
 */
package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.LogDetails;
import com.dalrevel.pinsafe.server.logging.LogFileInfo;
import com.dalrevel.pinsafe.server.logging.LogLevel;
import com.dalrevel.pinsafe.server.logging.PINsafeLogManager;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.policy.HelpdeskPolicy;
import com.dalrevel.utility.xml.Element;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

public class LogViewer extends InterfaceServlet
{
    /**
     * Records each view or download under the LOG_LOG_VIEW and LOG_LOG_DOWNLOAD message keys.
     */
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(LogViewer.class);

    private String detailsToXml(List<LogDetails> details)
    {
        // The root element carries the log4j namespace and version attributes; each entry becomes
        // an event element with its timestamp and level as attributes.
        Element xml = new Element("eventSet", new String[][]{{"version","1.2"},{"xmlns","http://jakarta.apache.org/log4j/"}});

        if (details != null)
        {
            for (LogDetails detail:details)
            {
                Element event = new Element("event",
                                            new String[][]
                                            {{"timestamp",Long.toString(detail.getTimestamp())},
                                             {"level",detail.getLevel().toString()}});

                // A message element is added even when the entry has no message; NDC and throwable
                // elements are added only when present, after the message. CDATA keeps markup in
                // log text from being parsed as XML.
                Element message = new Element("message");
                if (detail.getMessage() != null)
                {
                    message.addCData(detail.getMessage());
                }

                event.addContent(message);

                if (detail.getNDC() != null)
                {
                    Element ndc = new Element("NDC");
                    ndc.addCData(detail.getNDC());
                    event.addContent(ndc);
                }
                if (detail.getThrowable() != null)
                {
                    Element throwable = new Element("throwable");
                    throwable.addCData(detail.getThrowable());
                    event.addContent(throwable);
                }

                xml.addContent(event);
            }
        }

        return xml.toXML("1.0", "UTF-8");
    }

    protected void executeGet (HttpServletRequest request, HttpServletResponse response, String admin, String helpdesk)
    throws ServletException, IOException
    {
        // Only the presence of these parameters matters, not their values.
        boolean download = (request.getParameter("download") != null);
        boolean stackTrace = (request.getParameter("stacktrace") != null);

        // Page views get all three no-cache headers; a download gets only Expires.
        if (!download)
        {
            response.setHeader("Cache-Control", "no-store");
            response.setHeader("Pragma", "no-cache");
        }
        response.setHeader("Expires", "0");

        // Without a count parameter, or with one that is not a number, up to 200 entries are
        // shown.
        int count = 200;

        String countText = request.getParameter("count");
        if (countText != null)
        {
            try
            {
                count = Integer.valueOf(countText);
            }
            catch (NumberFormatException x)
            {
            }
        }

        LogLevel level = LogLevel.ALL;

        String levelText = request.getParameter("level");
        if (levelText != null)
        {
            try
            {
                // The level text must match a LogLevel constant name exactly; any other text falls
                // back to ALL.
                level = Enum.valueOf(LogLevel.class,levelText);
            }
            catch (IllegalArgumentException x)
            {
                level = LogLevel.ALL;
            }
        }

        String search = request.getParameter("search");
        // An empty search box means no text filter.
        if ("".equals(search))
        {
            search = null;
        }

        long startTime = 0;
        String startTimeText = request.getParameter("startTime");
        if ((startTimeText != null) && ("".equals(startTimeText) == false))
        {
            try
            {
                startTime = Long.parseLong(startTimeText);
            }
            catch (NumberFormatException x)
            {
            }
        }

        // setStartTime can only move the start later: with startTime 1000, a setStartTime of 1500
        // gives 1500, while 500 leaves 1000.
        long setStartTime = 0;
        startTimeText = request.getParameter("setStartTime");
        if ((startTimeText != null) && ("".equals(startTimeText) == false))
        {
            try
            {
                setStartTime = Long.parseLong(startTimeText);
                if (setStartTime > startTime)
                {
                    startTime = setStartTime;
                }
            }
            catch (NumberFormatException x)
            {
            }
        }

        long endTime = Long.MAX_VALUE;

        String endTimeText = request.getParameter("endTime");
        if ((endTimeText != null) && ("".equals(endTimeText) == false))
        {
            try
            {
                endTime = Long.parseLong(endTimeText);
            }
            catch (NumberFormatException x)
            {
            }
        }

        long setEndTime = Long.MAX_VALUE;
        endTimeText = request.getParameter("setEndTime");
        if ((endTimeText != null) && ("".equals(endTimeText) == false))
        {
            try
            {
                setEndTime = Long.parseLong(endTimeText);
                // setEndTime can only move the end earlier, and only when it is positive.
                if ((setEndTime > 0) && (setEndTime < endTime))
                {
                    endTime = setEndTime;
                }
            }
            catch (NumberFormatException x)
            {
            }
        }

        // The MAX_VALUE markers are turned into -1 and 0 because getLogDetails and filterDetails
        // treat any endTime of zero or less as "no end".
        if (endTime == Long.MAX_VALUE)
        {
            endTime = -1;
        }
        if (setEndTime == Long.MAX_VALUE)
        {
            setEndTime = 0;
        }

        // After the fetch, startTime and endTime become the oldest and newest timestamps shown,
        // because the list is newest first; for timestamps 5000, 4000, 3000 this gives startTime
        // 3000 and endTime 5000, which the page can use for the next page. An empty list leaves
        // them as requested.
        List<LogDetails> details = getLogDetails(startTime,endTime,count,level,search);
        if (details == null)
        {
            details = new LinkedList<LogDetails>();
            startTime = -1;
            endTime = -1;
        }
        else
        {
            if (details.size() > 0)
            {
                startTime = details.get(details.size()-1).getTimestamp();
                endTime = details.get(0).getTimestamp();
            }
        }

        String logXml = detailsToXml(details);

        if (download)
        {
            // Encoding to bytes first makes Content-Length the exact size of the body.
            byte[] logBytes = logXml.getBytes("UTF-8");

            response.setContentType("text/xml; charset=UTF-8");
            response.setContentLength(logBytes.length);
            response.setHeader("Content-Disposition", "attachment; filename=\"pinsafe.log\"");

            byte[] bbuf = new byte[1024];

            ByteArrayInputStream in = new ByteArrayInputStream(logBytes);
            ServletOutputStream out = response.getOutputStream();

            int length = 0;
            // The bytes are copied in 1024-byte chunks to the servlet output stream.
            while ((in != null) && ((length = in.read(bbuf)) != -1))
            {
                out.write(bbuf,0,length);
            }

            in.close();
            out.flush();
            out.close();
            
            logger.info("LOG_LOG_DOWNLOAD");
        }
        else
        {
            response.setContentType("text/html; charset=UTF-8");

            // Hashtable rejects null values, so search is stored as "" when it is absent.
            Hashtable<String,Object> params = new Hashtable<String,Object>();
            params.put("level", level.toString());
            params.put("stacktrace", stackTrace);
            if ((search != null) && ("".equals(search) == false))
            {
                params.put("search", search);
            }
            else
            {
                params.put("search", "");
            }
            params.put("startTime", startTime);
            params.put("endTime", endTime);
            params.put("setStartTime", setStartTime);
            params.put("setEndTime", setEndTime);
            params.put("count", count);
            params.put("dateFormat", LanguageStore.getInstance().getDateFormat());

            Source xmlSource = new StreamSource(new StringReader(logXml));
            // Errors are passed as null, so errorString is empty on this page.
            displayXml(request, response, PathStore.Paths.LogTemplateFile, xmlSource, params, null);
            
            logger.info("LOG_LOG_VIEW");
        }
    }



    protected void executePost(HttpServletRequest req, HttpServletResponse resp, String admin, String helpdesk) throws ServletException,IOException
    {
        // POST parameters are read with the same getParameter calls, so a posted form filters
        // exactly like a query string.
        executeGet(req, resp, admin, helpdesk);
    }

    /**
     * The input file is ordered newest first, and so is the result, which holds at most count
     * entries. When only a start time is set, the scan starts at the oldest end and keeps the
     * count oldest matches at or after startTime. Otherwise it skips entries newer than endTime,
     * when one is set, and keeps the newest matches down to startTime.
     */
    private LinkedList<LogDetails> filterDetails(LinkedList<LogDetails> details,
        long startTime, long endTime, int count, LogLevel logLevel, String search)
    {
        LinkedList<LogDetails> filtered = new LinkedList<LogDetails>();

        if (details != null)
        {
            LogDetails detail;

            // An entry is kept when its severity is at least that of the requested level and, if
            // search is set, when its message contains search as a case-sensitive substring;
            // entries with no message fail any search.
            int level = logLevel.severity();

            if ((startTime > 0) && (endTime <= 0))
            {
                // The iterator starts after the last, oldest entry, so previous() walks toward
                // newer entries.
                ListIterator<LogDetails> detailIter = details.listIterator(details.size());

                // find startTime
                while (detailIter.hasPrevious())
                {
                    // The entry that ends this scan, the first at or after startTime, is
                    // included.
                    detail = detailIter.previous();
                    if (detail.getTimestamp() >= startTime)
                    {
                        detailIter.next();
                        break;
                    }
                }

                while (detailIter.hasPrevious())
                {
                    detail = detailIter.previous();
                    if ((detail.getLevel().severity() >= level) &&
                        ((search == null) || ((detail.getMessage() != null) && detail.getMessage().contains(search))))
                    {
                        // Entries are met from older to newer, so addFirst keeps the result newest
                        // first.
                        filtered.addFirst(detail);
                        if (filtered.size() == count)
                        {
                            break;
                        }
                    }
                }
            }
            else
            {
                ListIterator<LogDetails> detailIter = details.listIterator();

                if (endTime > 0)
                {
                    // Walks past entries newer than endTime.
                    while (detailIter.hasNext())
                    {
                        detail = detailIter.next();
                        // The entry that ends this scan, the first at or before endTime, is
                        // included.
                        if (detail.getTimestamp() <= endTime)
                        {
                            detailIter.previous();
                            break;
                        }
                    }
                }

                while (detailIter.hasNext())
                {
                    detail = detailIter.next();
                    // Because the file is newest first, every later entry is also before
                    // startTime, so the scan can stop.
                    if (detail.getTimestamp() < startTime)
                    {
                        break;
                    }

                    if ((detail.getLevel().severity() >= level) &&
                        ((search == null) || ((detail.getMessage() != null) && detail.getMessage().contains(search))))
                    {
                        filtered.add(detail);
                        if (filtered.size() == count)
                        {
                            break;
                        }
                    }
                }
            }
        }

        return filtered;
    }

    /**
     * The starting file is the one containing endTime if it is set, else the one containing
     * startTime, else the latest file. If it yields fewer than count entries, neighbouring files
     * are read until count is reached or none remain.
     */
    private List<LogDetails> getLogDetails(long startTime, long endTime, int count, LogLevel level, String search)
    throws IOException
    {
        PINsafeLogManager mgr = PINsafeLogManager.getInstance();
        LogFileInfo data;

        if (endTime > 0)
        {
            data = mgr.getLogContaining(endTime);
        }
        else
        {
            if (startTime > 0)
            {
                data = mgr.getLogContaining(startTime);
            }
            else
            {
                data = mgr.getLatestLogFile();
            }
        }

        LinkedList<LogDetails> details;

        if ((data == null) || (data.getDetails() == null))
        {
            details  = new LinkedList<LogDetails>();
        }
        else
        {
            details = filterDetails(data.getDetails(), startTime, endTime, count, level, search);

            LogFileInfo oldData;
            int remaining;
            if (details.size() < count)
            {
                // For example, with count 200 and 120 entries from the first file, the next file
                // is asked for at most 80.
                remaining = count - details.size();

                // Paging forward from a start time moves to newer files and puts their entries at
                // the front, since newer entries come first; all other cases move to older files
                // and append their entries.
                if ((startTime > 0) && (endTime <= 0))
                {
                  while (remaining > 0)
                  {
                        oldData = data;
                        
                        data = mgr.getNextLogFile(data);
                        // The loop stops when the manager has no further file or returns the same
                        // file again.
                        if ((data == null) || (data == oldData))
                        {
                            break;
                        }

                        LinkedList<LogDetails> newDetails = filterDetails(data.getDetails(), startTime, endTime, remaining, level, search);
                        details.addAll(0, newDetails);

                        remaining = count - details.size();
                  }
                }
                else
                {
                    while (remaining > 0)
                    {
                        oldData = data;

                        data = mgr.getPreviousLogFile(data);
                        if ((data == null) || (data == oldData))
                        {
                            break;
                        }

                        LinkedList<LogDetails> newDetails = filterDetails(data.getDetails(), startTime, endTime, remaining, level, search);
                        details.addAll(newDetails);

                        remaining = count - details.size();
                    }
                }
            }
        }

        return details;
    }

    protected boolean requiresAdmin()
    {
        // When the helpdesk may view logs, helpdesk users pass the login check in doGet; otherwise
        // only an admin does.
        return (!HelpdeskPolicy.helpdeskCanViewLogs());
    }
}
