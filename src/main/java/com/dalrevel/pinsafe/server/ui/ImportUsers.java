package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.ReadOnlyRepository;
import com.dalrevel.pinsafe.server.user.ReadWriteRepository;
import com.dalrevel.pinsafe.server.user.WriteableLDAPRepository;
import com.dalrevel.pinsafe.server.user.repository.BulkImporter;
import com.dalrevel.pinsafe.server.user.repository.GroupImportType;
import com.dalrevel.pinsafe.server.user.repository.RepositoryException;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class ImportUsers extends InterfaceServlet {
	
	//  Serial version uid
	private static final long serialVersionUID = 1L;

	/**
	 * <p>Inner class that represents the data for the form. Stored in the
	 * session. This is so that we know the general data so we know to display
	 * the correct options.</p>
	 */
	private static class ImportData {
		private String reposName = null;
		private String userContainer = "";
		private GroupImportType groupImportType = GroupImportType.UNKNOWN;
		private final Set<String> importGroups = new TreeSet<String>();
		private FileImportType  fileImportType = FileImportType.UNKNOWN;
		private String filename = "";
		private boolean fileZipped = false;
		

		/**
		 * Constructor
		 */
		public ImportData() {
		}


		/**
		 * @return the importType
		 */
		public FileImportType getFileImportType() {
			return fileImportType;
		}


		/**
		 * @return the filename
		 */
		protected String getFilename() {
			return filename;
		}


		/**
		 * @return the groupImportType
		 */
		public GroupImportType getGroupImportType() {
			return groupImportType;
		}


		/**
		 * @return the importGroups
		 */
		public Set<String> getImportGroups() {
			return importGroups;
		}


		/**
		 * @return the reposName
		 */
		public String getReposName() {
			return reposName;
		}


		/**
		 * @return the userContainer
		 */
		public String getUserContainer() {
			return userContainer;
		}


		/**
		 * @return the fileZipped
		 */
		public boolean isFileZipped() {
			return fileZipped;
		}


		/**
		 * @param fileImportType the fileImportType to set
		 */
		public void setFileImportType(FileImportType fileImportType) {
			this.fileImportType = fileImportType;
		}


		/**
		 * @param filename the filename to set
		 */
		protected void setFilename(String filename) {
			this.filename = filename;
		}


		/**
		 * @param fileZipped the fileZipped to set
		 */
		public void setFileZipped(boolean fileZipped) {
			this.fileZipped = fileZipped;
		}


		/**
		 * @param groupImportType the groupImportType to set
		 */
		public void setGroupImportType(GroupImportType groupImportType) {
			this.groupImportType = groupImportType;
		}


		/**
		 * @param reposName the reposName to set
		 */
		public void setReposName(String reposName) {
			this.reposName = reposName;
		}


		/**
		 * @param userContainer the userContainer to set
		 */
		public void setUserContainer(String userContainer) {
			this.userContainer = userContainer;
		}
	}

	//  The logger
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(ImportUsers.class);

	
	
	/**
	 * <p>Display the import options.</p>
	 */
	private void displayOptionsXml(HttpServletRequest request, HttpServletResponse response, 
			                       ReadWriteRepository repos, ImportData importData,
			                       String adminUser, List<String> errors) {
		
		String xml = getOptionsXml(repos, importData, adminUser, errors);
		Hashtable<String,Object> parameters = new Hashtable<String,Object>();
		
		displayXml(request, response, PathStore.Paths.ImportUsersTemplateFile, xml, parameters, errors);
	}
	
	
	
	/**
	 * <p>Perform the user deletion...</p>
	 * 
	 * @param repos the repository to perform the delete of
	 * @param importData the imported data
	 * @param data the actual data to use in the delete.
	 * @param adminUser the administration user doing the import.
	 * @param errors a list to accumulate the errors in.
	 * @return the number of users deleted.
	 * @throws IOException if the reader fails.
	 */
	private int doDelete(ReadWriteRepository repos, ImportData importData, Reader data, String adminUser, List<String> errors) throws IOException {
		// Returns 0 when the type has no importer or the repository fails. In that case the
		// failure is logged and a phrase is added to errors.
		BulkImporter importer = importData.getFileImportType().getImporter();
		if (importer != null) {
			try {
				return importer.deleteData(repos, importData.getReposName(), data, adminUser,
						                   importData.getUserContainer(), errors);
			} catch (RepositoryException e) {
				logger.error("IMPORT_USERS_ERROR", e);
				errors.add(LanguageStore.getPhrase("IMPORT_USERS_ERROR"));
			}
		}
		return 0;
	}
	


	/**
	 * <p>Perform the user import..</p>
	 * 
	 * @param repos the repository to perform the import to.
	 * @param importData the imported data
	 * @param data the actual data to use in the import.
	 * @param adminUser the administration user doing the import.
	 * @param errors a list to accumulate the errors in.
	 * @return the number of users imported.
	 * @throws IOException if the reader fails.
	 */
	private int doImport(ReadWriteRepository repos, ImportData importData, Reader data, String adminUser, List<String> errors) throws IOException {
		// Returns 0 when the type has no importer or the repository fails, as for delete.
		BulkImporter importer = importData.getFileImportType().getImporter();
		if (importer != null) {
			try {
				return importer.importData(repos, importData.getReposName(), data, adminUser,
						                   importData.getUserContainer(), importData.getGroupImportType(),
						                   importData.getImportGroups(), errors);
			} catch (RepositoryException e) {
				logger.error("IMPORT_USERS_ERROR", e);
				errors.add(LanguageStore.getPhrase("IMPORT_USERS_ERROR"));
			}
		}
		return 0;
	}
	
	
	
	@Override
	public void executeGet(HttpServletRequest request, HttpServletResponse response, String admin, String helpdesk) throws IOException {
		HttpSession session = request.getSession(true);
		ImportData importData =  (ImportData)session.getAttribute("import_data");
		if (importData == null) {
			importData = new ImportData();
			session.setAttribute("import_data", importData);
		}
		
		String reposName = request.getParameter("repository_server");
		// Without a repository name the page cannot be built, so the user goes back to the user
		// list.
		if ((reposName == null) || "".equals(reposName)) {
			response.sendRedirect(request.getContextPath() + "/users");
			return;
		}
		
		importData.setReposName(reposName);
		String userContainer = request.getParameter("user_container");
		// The container is changed only when the parameter is sent. Otherwise the one kept in the
		// session stays.
		if (userContainer != null) {
			importData.setUserContainer(userContainer);
			session.setAttribute("import_data", importData);
		}

		ReadOnlyRepository roRepos = RepositoryManager.getInstance().getRepositoryInstance(reposName);
		// Only writable repositories can take an import or delete.
		if ((roRepos == null) || ! (roRepos instanceof ReadWriteRepository)) {
			response.sendRedirect(request.getContextPath() + "/users");
			return;
		}
		ReadWriteRepository repos = (ReadWriteRepository)roRepos;
		
		displayOptionsXml(request, response, repos, importData, admin, null);
	}
	

	@Override
	public void executePost(HttpServletRequest request, HttpServletResponse response, String admin, String helpdesk) throws IOException {
		List<String> errors = new LinkedList<String>();
		
		HttpSession session = request.getSession(true);
		ImportData   importData =  (ImportData)session.getAttribute("import_data");
		if (importData == null) {
			importData = new ImportData();
			session.setAttribute("import_data", importData);
		}
		
		// Assume it not zipped by default.
		importData.setFileZipped(false);
		// Only the groups checked in this form are to be used.
		importData.getImportGroups().clear();
		
		boolean  deleteUsers = false;	// Are we deleting or importing?
		ReadWriteRepository repos = null;
		String command = null;
		InputStream importStream = null;
		

		FileItemFactory factory = new DiskFileItemFactory();
		ServletFileUpload uploader = new ServletFileUpload(factory);
		try {
			List<? extends FileItem> items = uploader.parseRequest(request);
			if (items != null) {
				for (FileItem fileItem : items) {
					String fieldName = fileItem.getFieldName();
					String fieldValue = fileItem.getString();
					
					if (fileItem.isFormField()) {
						//  Has the operation been cancelled?
						if (fieldName.equals("cancel") && (fieldValue != null) && ! "".equals(fieldValue)) {
							// Cancel the operation.
							command = "cancel";
							// Fields after cancel are ignored. If the repository field had not yet
							// been read, the null-repository redirect below applies instead.
							break;
						}
						// Otherwise it's an important form element.
						if (fieldName.equals("container") && ((fieldValue != null) && ! "".equals(fieldValue))) {
							//  Set the command to browse for users
							command = "browse";
						}
						if (fieldName.equals("repository")) {
							importData.setReposName(fieldValue);
							repos = (ReadWriteRepository)RepositoryManager.getInstance().getRepositoryInstance(fieldValue);
						} else if (fieldName.equals("file_type")) {
							try {
								importData.setFileImportType(FileImportType.valueOf(fieldValue));
							} catch (IllegalArgumentException e) { }
						} else if (fieldName.equals("file_zipped")) {
							importData.setFileZipped(true);
						} else if (fieldName.equals("group_import_type")) {
							// Get the group import type
							try {
								importData.setGroupImportType(GroupImportType.valueOf(fieldValue));
							} catch (IllegalArgumentException e) { }
						} else if (fieldName.equals("user_container")) {
							importData.setUserContainer(fieldValue);
						} else if (fieldName.equals("delete_users")) {
							// We are deleting the users.
							deleteUsers = (fieldValue != null) && ! "".equals(fieldValue);
						} else if (fieldName.startsWith("group_")) {
							// We are importing a group.
							importData.getImportGroups().add( fieldName.substring(6));
						}
					} else {
						// Is it the file we are uploading?
						importStream = fileItem.getInputStream();
						importData.setFilename(fileItem.getName()); 
					}
				}
			}
		} catch (FileUploadException e) {
			logger.error("UPLOAD_FILE_FAILED", e);
			errors.add(LanguageStore.getPhrase("UPLOAD_FILE_FAILED"));
		}
		
		if (repos == null) {
			// NB: We should have this!
			response.sendRedirect(request.getContextPath() + "/users");
			return;
		}
		
		// Update the session object.
		session.setAttribute("import_data", importData);

		if (command != null) {
			if ("browse".equals(command)) {
				response.sendRedirect("./browse?reason=import&repos=" + importData.getReposName());
				return;
			} else if ("cancel".equals(command)) {
				response.sendRedirect(request.getContextPath() + "/users");
				return;
			}
		} else if ("browse".equals(command)) {
			response.sendRedirect(request.getContextPath() + "/browse");
			return;
		}
		
		// If we have no usercontainer, default to the browse repository one.
		if (("".equals(importData.getUserContainer())) && (repos instanceof WriteableLDAPRepository)) {
			importData.setUserContainer( ((WriteableLDAPRepository)repos).getUserContainer() );
		}
		
		// Otherwise assume we are importing...
		boolean canDelete = (importStream != null) && (importData.getFileImportType() != FileImportType.UNKNOWN);
		boolean canImport = canDelete && (importData.getGroupImportType() != GroupImportType.UNKNOWN);	

		// The deleteUsers flag picks the operation, so a delete goes ahead even when no group
		// import type was chosen.
		if (canImport || (canDelete && deleteUsers)) {
			//  Have we got a zipped file and if so unzip it.
			Reader importReader = null;
			if (importData.isFileZipped()) {
				ZipInputStream zipStrm = new ZipInputStream(importStream);
				// Only the first entry in the archive is read.
				zipStrm.getNextEntry();
				importReader = new InputStreamReader(zipStrm);
			} else {
				// InputStreamReader without a charset decodes with the platform default.
				importReader = new InputStreamReader(importStream);
			}
			
			//  Perform the import/delete
			int nUsers = deleteUsers? doDelete(repos, importData, importReader, admin, errors) :
				                      doImport(repos, importData, importReader, admin, errors);
			
			importReader.close();
			
			// The errors list also carries the result messages shown to the user. A count of zero
			// is logged as an error, and one user gets the singular phrase.
			if (nUsers == 0) {
				if (deleteUsers) {
					errors.add(LanguageStore.getPhrase("IMPORT_USERS_NO_USERS_DELETED"));
					logger.error("IMPORT_USERS_NO_USERS_DELETED");
				} else {
					errors.add(LanguageStore.getPhrase("IMPORT_USERS_NO_USERS"));
					logger.error("IMPORT_USERS_NO_USERS");
				}
			} else if (nUsers == 1) {
				if (deleteUsers) {
					errors.add(LanguageStore.getPhrase("IMPORT_USERS_1_USER_DELETED"));
					logger.info("IMPORT_USERS_1_USER_DELETED");
				} else {
					errors.add(LanguageStore.getPhrase("IMPORT_USERS_1_USER_IMPORTED"));
					logger.info("IMPORT_USERS_1_USER_IMPORTED");
				}
			} else {
				if (deleteUsers) {
					errors.add(LanguageStore.getPhrase("IMPORT_USERS_USERS_DELETED", nUsers));
					logger.info("IMPORT_USERS_USERS_DELETED", nUsers);
				} else {
					errors.add(LanguageStore.getPhrase("IMPORT_USERS_USERS_IMPORTED", nUsers));
					logger.info("IMPORT_USERS_USERS_IMPORTED", nUsers);
				}
			}
		}
		
		displayOptionsXml(request, response, repos, importData, admin, errors);
	}

	
	
	/**
	 * <p>Get the XML Document for the import options.</p>
	 */
	private String getOptionsXml(ReadWriteRepository repos, ImportData importData, String adminUser, List<String> errors) {
		Element xml = new Element("import-users",
				new String[][] { { "xmlns", "http://dalrevel.com/import-users" } });
		xml.addAttribute("repository", importData.getReposName());
		
		Element types = new Element("file-types");
		types.addAttribute("type", importData.getFileImportType().toString());
		for (FileImportType type : FileImportType.values()) {
			Element typeElem = new Element("file-type");
			typeElem.addAttribute("name", type.toString());
			types.addContent(typeElem);
		}
		xml.addContent(types);
		
		//  Add the user container.
		Element container = new Element("user-container");
		container.addContent(importData.getUserContainer());
		// Only LDAP repositories offer container browsing on the page.
		if (repos instanceof WriteableLDAPRepository) {
			container.addAttribute("browseable", "true");
		}
		xml.addContent(container);
		
		//  Add the details of the file.
		Element fileElem = new Element("file");
		// CDATA keeps markup characters in the uploaded file name from breaking the XML.
		fileElem.addCData(importData.getFilename());
		fileElem.addAttribute("zipped", Boolean.toString(importData.isFileZipped()));
		xml.addContent(fileElem);
				
		// Get the groups.
		Map<String,String> groups = RepositoryManager.getInstance().getPermittedGroups(adminUser,
        		 importData.getReposName());

		Element groupsElem = new Element("groups");

		//  Get the group import options.
		Element groupImportTypes = new Element("group-import-types");
		groupImportTypes.addAttribute("type", importData.getGroupImportType().toString());
		for (GroupImportType type :  GroupImportType.values()) {
			Element typeElem = new Element("group-import-type");
			typeElem.addAttribute("name", type.toString());
			groupImportTypes.addContent(typeElem);
		}
		groupsElem.addContent(groupImportTypes);

		//  Now for each permitted group.
		for (String group : groups.keySet()) {
			Element groupElem = new Element("group", 
					                        new String[][] {{"name", group},
					                                        {"group", group}});
			if (importData.getImportGroups().contains(group)) {
				groupElem.addAttribute("checked", "checked");
			}
			groupsElem.addContent(groupElem);
		}
		
		xml.addContent(groupsElem);
		
		return xml.toXML("1.0", "UTF-8");
	}

	@Override
	protected boolean requiresAdmin() {
		return true;
	}
	
}
