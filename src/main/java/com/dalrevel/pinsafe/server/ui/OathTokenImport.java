/*
 * Lets an administrator upload a token file, then either imports the tokens it lists or deletes
 * them, and redisplays the options page with the outcome. A GET shows the page from a per-session
 * ImportData, which is created with CSV as its type on first use. A POST parses the multipart form
 * into that ImportData, a delete flag and an input stream. It can unwrap the first zip entry,
 * hands a reader to the import manager singleton and turns the returned count into a message. The
 * page is rendered through displayXml from the XML that getOptionsXml builds.
 */
package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.oath.importing.OathTokenDataImportManager;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class OathTokenImport
extends InterfaceServlet
{
    private static final long                    serialVersionUID = -8803037575764038981L;

    /**
     * Holds the choices made on the upload form. One instance lives in the session, so the chosen
     * type, filename and zip flag are shown again on the next page.
     */
    private static class ImportData
    {
        private OathTokenDataImportManager.ImporterType    type;
        private String                                    filename;
        private boolean                                    zipped;


        public OathTokenDataImportManager.ImporterType getFileImportType() {
            return type;
        }
        public String getFilename() {
            return filename;
        }
        public boolean isZipped() {
            return zipped;
        }
        public void setFileImportType(final OathTokenDataImportManager.ImporterType type) {
            this.type = type;
        }
        public void setFilename(final String filename) {
            this.filename = filename;
        }
        public void setZipped(final boolean zipped) {
            this.zipped = zipped;
        }
    };

    private final static PINsafeLogger                logger = PINsafeLogger.getLogger(OathTokenImport.class);

    /**
     * Renders the options page with no extra template parameters. errors is null on a GET;
     * otherwise it carries every message for the page, success counts included.
     */
    private void displayOptionsXml(final HttpServletRequest req,
                                        final HttpServletResponse resp,
                                            ImportData importData,
                                            String adminUser,
                                                final List<String> errors)
    {
        final String xml = getOptionsXml(importData, adminUser);
        final Hashtable<String, Object> parameters = new Hashtable<String, Object>();
        displayXml(req, resp, PathStore.Paths.OathImportTemplateFile, xml, parameters, errors);
    }

    /**
     * Removes the tokens listed in data through the import manager singleton, parsing them with
     * the session's chosen type. It returns the count the manager reports, and the manager may
     * also add to errors.
     */
    private int doDelete(final ImportData importData,
                final Reader data,
                    final List<String> errors)
            throws IOException
    {
        final OathTokenDataImportManager impMgr = OathTokenDataImportManager.getInstance();
        return impMgr.deleteTokenData(data, importData.getFileImportType(), errors);
    }

    /**
     * Works like doDelete but adds the listed tokens instead of removing them.
     */
    private int doImport(final ImportData importData,
                        final Reader data,
                            final List<String> errors)
            throws IOException
    {
        final OathTokenDataImportManager impMgr = OathTokenDataImportManager.getInstance();
        return impMgr.importTokenData(data, importData.getFileImportType(), errors);
    }

    @Override
    protected void executeGet(final HttpServletRequest req,
                    final HttpServletResponse resp,
                    final String admin,
                    final String helpdesk) throws ServletException, IOException
    {
        final HttpSession session = req.getSession(true);
        ImportData importData = (ImportData) session.getAttribute("import_oath");
        // On a first visit the type defaults to CSV, and the data is stored under the key that the
        // POST handler also reads.
        if (importData == null) {
            importData = new ImportData();
            importData.setFileImportType(OathTokenDataImportManager.ImporterType.CSV);
            session.setAttribute("import_oath", importData);
        }
        displayOptionsXml(req, resp, importData, admin, null);
    }

    @Override
    protected void executePost(final HttpServletRequest req,
            final HttpServletResponse resp,
            final String admin,
            final String helpdesk) throws ServletException, IOException
    {
        final List<String> errors = new LinkedList<String>();
        final HttpSession session = req.getSession(true);
        ImportData importData = (ImportData) session.getAttribute("import_oath");
        if (importData == null) {
            importData = new ImportData();
            importData.setFileImportType(OathTokenDataImportManager.ImporterType.CSV);
            session.setAttribute("import_oath", importData);
        }
        // The zipped flag is reset on every POST because the file_zipped field is only sent when
        // ticked. If the field is present, whatever its value, the flag is set back to true.
        importData.setZipped(false);
        boolean deleteUsers = false;
        String command = null;
        InputStream importStream = null;
        @SuppressWarnings("deprecation")
        final FileItemFactory factory = new DiskFileItemFactory();
        final ServletFileUpload uploader = new ServletFileUpload(factory);
        try {
            // commons-fileupload returns the form fields and the uploaded file as items in form
            // order, so fields that come after a cancel button are never read.
            final List<? extends FileItem> items = uploader.parseRequest(req);
            if (items != null) {
                for (final FileItem fileItem : items) {
                    final String fieldName = fileItem.getFieldName();
                    final String fieldValue = fileItem.getString();
                    if (fileItem.isFormField()) {
                        // A non-empty cancel value stops the loop at once. A file part seen
                        // earlier may already have opened importStream, which the cancel branch
                        // closes.
                        if (fieldName.equals("cancel") && fieldValue != null && ! "".equals(fieldValue)) {
                            command = "cancel";
                            break;
                        }
                        if (fieldName.equals("file_type")) {
                            try {
                                // valueOf needs the exact enum constant name; any other text
                                // throws, and the previous type is kept.
                                importData.setFileImportType(OathTokenDataImportManager.ImporterType.valueOf(fieldValue));
                            }
                            catch (final IllegalArgumentException e) {
                                // Ignored. Type remains unchanged
                            }
                        }
                        else if (fieldName.equals("file_zipped")) {
                            importData.setZipped(true);
                        }
                        else if (fieldName.equals("delete_users")) {
                            // Only a non-empty value turns deletion on; a missing field leaves it
                            // false.
                            deleteUsers = fieldValue != null && ! "".equals(fieldValue);
                        }
                    }
                    else {
                            // The uploaded file part supplies both the data stream and the name
                            // shown back on the page.
                            importStream = fileItem.getInputStream();
                            importData.setFilename(fileItem.getName());
                    }
                }
            }
        }
        catch (final FileUploadException e) {
            // After a parse failure the message is queued and processing goes on with whatever was
            // read. With no stream, nothing is imported and the page shows the error.
            OathTokenImport.logger.error("UPLOAD_FILE_FAILED", e);
            errors.add(LanguageStore.getPhrase("UPLOAD_FILE_FAILED"));
        }
        session.setAttribute("import_data", importData);
        if ("cancel".equals(command)) {
            if (importStream != null) {
                importStream.close();
            }
            resp.sendRedirect(req.getContextPath() + "/config/oath/oathtokens");
            return;
        }
        // Nothing is imported without an uploaded file or when the type is UNKNOWN. An unused
        // stream is still closed in the else branch below.
        final boolean canImport = importStream != null && importData.getFileImportType() != OathTokenDataImportManager.ImporterType.UNKNOWN;
        if (canImport) {
            int nUsers = 0;
            Reader importReader = null;
            try {
                if (importData.isZipped()) {
                    // Only the first zip entry is read: getNextEntry positions the stream at it.
                    // The reader decodes the text with the platform default charset.
                    final ZipInputStream zipStrm = new ZipInputStream(importStream);
                    zipStrm.getNextEntry();
                    importReader = new InputStreamReader(zipStrm);
                }
                else {
                    importReader = new InputStreamReader(importStream);
                }
                nUsers = deleteUsers ? doDelete(importData, importReader, errors) : doImport(importData, importReader, errors);
            }
            finally {
                // Closing the reader also closes the stream under it. If the reader was never
                // built, for example because reading the zip header threw, the raw stream is
                // closed instead.
                if (importReader != null) {
                    importReader.close();
                }
                else {
                    importStream.close();
                }
            }
            // Counts of 0, 1 and anything else each pick their own phrase, separately for delete
            // and import. For 7 imported tokens, IMPORT_OATH_USERS_IMPORTED is given 7. Only the
            // zero case is logged as an error.
            if (nUsers == 0) {
                if (deleteUsers) {
                    errors.add(LanguageStore.getPhrase("IMPORT_OATH_NO_TOKENS_DELETED"));
                    OathTokenImport.logger.error("IMPORT_OATH_NO_TOKENS_DELETED");
                }
                else {
                    errors.add(LanguageStore.getPhrase("IMPORT_OATH_NO_TOKENS"));
                    OathTokenImport.logger.error("IMPORT_OATH_NO_TOKENS");
                }
            }
            else if (nUsers == 1) {
                if (deleteUsers) {
                    errors.add(LanguageStore.getPhrase("IMPORT_OATH_1_TOKEN_DELETED"));
                    OathTokenImport.logger.info("IMPORT_OATH_1_TOKEN_DELETED");
                }
                else {
                    errors.add(LanguageStore.getPhrase("IMPORT_OATH_1_TOKEN_IMPORTED"));
                    OathTokenImport.logger.info("IMPORT_OATH_1_TOKEN_IMPORTED");
                }
            }
            else {
                if (deleteUsers) {
                    errors.add(LanguageStore.getPhrase("IMPORT_OATH_USERS_DELETED", nUsers));
                    OathTokenImport.logger.info("IMPORT_OATH_USERS_DELETED", nUsers);
                }
                else {
                    errors.add(LanguageStore.getPhrase("IMPORT_OATH_USERS_IMPORTED", nUsers));
                    OathTokenImport.logger.info("IMPORT_OATH_USERS_IMPORTED", nUsers);
                }
            }
        }
        else if (importStream != null) {
            importStream.close();
        }
        displayOptionsXml(req, resp, importData, admin, errors);
    }

    private String getOptionsXml(final ImportData importData, final String adminUser)
    {
        // The document has a root with a fixed namespace and a file-types element whose type
        // attribute marks the current choice. It holds one file-type child per ImporterType
        // constant. A file element is added only once a filename is known.
        final Element xml = new Element("import-oath", new String[][] { {"xmlns", "http://dalrevel.com/import-oath"}});
        final Element types = new Element("file-types");
       types.addAttribute("type", importData.getFileImportType().toString());
        for (final OathTokenDataImportManager.ImporterType type : OathTokenDataImportManager.ImporterType.values()) {
            final Element typeElem = new Element("file-type");
            typeElem.addAttribute("name", type.toString());
            types.addContent(typeElem);
        }
        xml.addContent(types);
        if (importData.getFilename() != null) {
            final Element fileElem = new Element("file");
            // The filename goes in CDATA so that markup characters in the uploaded name stay plain
            // text.
            fileElem.addCData(importData.getFilename());
            fileElem.addAttribute("zipped", Boolean.toString(importData.isZipped()));
            xml.addContent(fileElem);
        }
        return xml.toXML("1.0", "UTF-8");
    }

    /**
     * Only administrators may use this page.
     */
    @Override
    protected boolean requiresAdmin()
    {
        return true;
    }
}
