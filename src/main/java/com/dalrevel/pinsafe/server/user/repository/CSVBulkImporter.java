package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.ReadWriteRepository;
import com.dalrevel.pinsafe.server.user.WriteableRepositoryUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Utility class for importing users in CSV format into a repository.
 *
 *
 */

public class CSVBulkImporter extends AbstractBulkImporter
{
	/** Header to identify groups in the heading */

	private static final String GROUP_PREFIX = "group_";


	/**
	 * Utility class to iterate over CSV data, one line per user after the heading line.
	 */

	private class CSVIterator implements Iterator<WriteableRepositoryUser>
	{
		/** User name header in headings. */

		private int usernameIndex = -1;

		/** User id header in headings. */

		private int useridIndex = -1;

		/** Attribute name to column mappings. */

		private final Map<String,Integer> attrIndices = new TreeMap<String,Integer>();

		/** Group header indices. */

		private final List<Integer> groupIndices = new LinkedList<Integer>();

		/** Number of fields in the CSV heading - we expect any data lines to have this many fields. */

		private int fieldCount = -1;

		/** Reader providing the data. */

		private final BufferedReader reader;

		/** The repository to import into. */

		private final ReadWriteRepository repos;

		/** User's parent container */

		private final String userContainer;

		/** Next line of data. */

		private List<String> nextLine;

		/** Error messages collected by the instance. */

		private final List<String> errors;

		/** Group name to definition mappings for this repository. */

		private final Map<String,String> groupDefs;

		/** Whether we are to delete users. */

		private boolean deleteUsers;


		/**
		 * Creates an instance
		 * @param repos Repository to import into.
		 * @param data The data to be parsed.
		 * @param userContainer User's parent container
		 * @param importGroups Whether to import group membership
		 * @param deleteUsers Whether this import will delete users as opposed to adding them
		 * @param errors Error messages are collected by the instance.
		 */

		public CSVIterator(ReadWriteRepository repos, Reader data, String userContainer, boolean importGroups, boolean deleteUsers, List<String> errors)
				throws IOException
		{
			// Header names are matched case-sensitively. The username attribute is checked before
			// "CN", so if it is "CN" that column sets only usernameIndex, and useridIndex then
			// falls back to it.
			String usernameHeader = repos.getUserAttribute();
			String useridHeader = "CN";
			List<String> attrs = repos.getAttributeList();
			this.repos = repos;
			reader = new BufferedReader(data);
			this.userContainer = userContainer;
			this.deleteUsers = deleteUsers;
			this.errors = errors;
			groupDefs = RepositoryManager.getRepositoryGroups(repos.getName());
			// The first line is the heading. While fieldCount is still -1, getNextLine accepts it
			// at any width.
			nextLine = getNextLine();

			if(nextLine != null)
			{
				fieldCount = nextLine.size();

				for(int idx = 0 ; idx < fieldCount ; idx++)
				{
					String fieldName = nextLine.get(idx);

					if(fieldName.equals(usernameHeader))
					{
						usernameIndex = idx;
					}
					else if(fieldName.equals(useridHeader))
					{
						useridIndex = idx;
					}
					else if(attrs.contains(fieldName))
					{
						attrIndices.put(fieldName, idx);
					}
					else if(fieldName.startsWith(GROUP_PREFIX) && importGroups)
					{
						groupIndices.add(idx);
					}
				}
			}

			// If either column is absent, the other is used for both. With neither, or with empty
			// data, an error is recorded and nextLine is cleared, so hasNext is false from the
			// start.
			if(usernameIndex < 0 && useridIndex < 0)
			{
				errors.add(LanguageStore.getPhrase("IMPORT_USERS_CSV_NO_USERNAME_HEADER"));
				nextLine = null;
				return;
			}
			else if(usernameIndex < 0)
			{
				usernameIndex = useridIndex;
			}
			else if(useridIndex < 0)
			{
				useridIndex = usernameIndex;
			}

			nextLine = getNextLine();
		}


		/**
		 * Extracts the next field from the line buffer.
		 * @param lineBuf Line buffer to extract data from.
		 * @return The extracted field string.
		 */

		private String getNextField(StringBuffer lineBuf)
		{
			// The field is read from the trimmed text, so the buffer is replaced with it to keep
			// the offsets below in step.
			String line = lineBuf.toString().trim();
			// keep the buffer aligned with the trimmed positions used below
			lineBuf.replace(0, lineBuf.length(), line);

			if(line.startsWith("\""))
			{
				// look for closing quote, allow for embedded doubled quotes.

				int qPos = line.indexOf('\"',1);

				// indexOf starting at 1 returns -1 or a value of at least 1, so this test means no
				// closing quote. The rest of the line is then taken as the field, opening quote
				// included.
				if(qPos <= 0)
				{
					// no closing quote so just return the rest of the line
					String field = line;
					lineBuf.delete(0,lineBuf.length());
					return field;
				}

				String field;

				// check for embedded double quotes

				if(qPos < line.length() - 1 && line.charAt(qPos + 1) == '"')
				{
					// looks a lot like it
					field = line.substring(1,qPos + 1);
					int nPos = qPos + 2;

					do
					{
						qPos = line.indexOf('\"',nPos);

						if(qPos <= 0)
						{
							// string ended with embedded doubled quote
							field = line;
							lineBuf.delete(0,lineBuf.length());
							return field;
						}
						else if(qPos < line.length() - 1 && line.charAt(qPos + 1) == '"')
						{
							// another embedded double quote
							field += line.substring(nPos, qPos + 1);
							nPos = qPos + 2;
						}
						else
						{
							field += line.substring(nPos, qPos);
							nPos = -1;
						}
					}
					while(nPos > 0);
				}
				else
				{
					field = line.substring(1,qPos);
				}

				// next char *should* now be a comma so skip past it,
				// anything else is ignored.

				int cPos = line.indexOf(',',qPos);

				if(cPos < 0)
				{
					lineBuf.delete(0, lineBuf.length());
				}
				else
				{
					lineBuf.delete(0,cPos + 1);

					if(lineBuf.length() == 0)
					{
						lineBuf.append(" ");
					}
				}

				return field;
			}
			else
			{
				// just expect a comma

				int cPos = line.indexOf(',');

				if(cPos >= 0)
				{
					String field = line.substring(0,cPos);
					lineBuf.delete(0,cPos + 1);

					// For a line ending in a comma such as "a,", a blank is left so that parseLine
					// loops once more. The trimmed blank then yields the empty last field, giving
					// 2 fields rather than 1.
					if(lineBuf.length() == 0)
					{
						lineBuf.append(" ");
					}

					return field;
				}
			}

			String field = line;
			lineBuf.delete(0,lineBuf.length());
			return field;
		}


		/**
		 * Gets the next line of data read from the reader. This looks after parsing it
		 * and removing any embedded doubled up quotes.
		 * @return The next line as a list of strings corresponding to the CSV fields. a null
		 * value is returned at the end of the data.
		 */

		private List<String> getNextLine()
				throws IOException
		{
			List<String> fields = new ArrayList<String>(fieldCount > 0 ? fieldCount : 10);

			String line = reader.readLine();

			if(line == null )
			{
				return null;
			}

			parseLine(line, fields);

			// Any line whose field count differs from the heading ends the import, and later lines
			// are never read. A blank line counts as one field, so it ends the import whenever the
			// heading has more than one column.
			if(fieldCount >= 0 && fields.size() != fieldCount)
			{
				// we've come to the end of the data
				return null;
			}

			return fields;
		}


		/* (non-Javadoc)
		 * @see java.util.Iterator#hasNext()
		 */

		public boolean hasNext()
		{
			return nextLine != null;
		}


		/* (non-Javadoc)
		 * @see java.util.Iterator#next()
		 */

		public WriteableRepositoryUser next()
		{
			// When the data is exhausted this returns null rather than throwing.
			if(nextLine == null)
			{
				return null;
			}

			try
			{
				String username = nextLine.get(usernameIndex);
				String userid = nextLine.get(useridIndex);

				if(deleteUsers)
				{
					// In delete mode only the username column is used. Attributes and groups are
					// ignored.
					return repos.getUser(username);
				}
				else
				{
					WriteableRepositoryUser user = repos.addUser(username,userid,userContainer);

					for(Map.Entry<String,Integer> entry : attrIndices.entrySet())
					{
						String key = entry.getKey();
						Integer index = entry.getValue();

						if(index != null && index.intValue() >= 0 && index.intValue() < nextLine.size())
						{
							try
							{
								String value = nextLine.get(index.intValue());
								user.setAttribute(key, new String[] { value } );
							}
							catch(RepositoryException re)
							{
								// An attribute that fails is recorded, and the user is still
								// returned with the rest of its attributes.
								errors.add(LanguageStore.getPhrase("IMPORT_USERS_ATTR_ERROR",key,re.getMessage()));
							}
						}
					}

					if(groupIndices.size() > 0)
					{
						// have group mappings to process
						Set<String> groups = new TreeSet<String>();

						for(Iterator<Integer> iter = groupIndices.iterator(); iter.hasNext();)
						{
							Integer intVal = iter.next();
							String groupName = nextLine.get(intVal.intValue());

							if(groupName != null && groupDefs.containsKey(groupName))
							{
								String groupDef = groupDefs.get(groupName);

								if(groupDef != null && !"".equals(groupDef))
								{
									groups.add(groupDef);
								}
							}
						}

						try
						{
							user.setGroups(groups);
						}
						catch(RepositoryException re)
						{
							errors.add(LanguageStore.getPhrase("IMPORT_USERS_GROUPS_ERROR",username,re.getMessage()));
						}
					}

					return user;
				}
			}
			finally
			{
				// The next line is read even when this row returned or threw, so one failing row
				// does not stall the iteration. A read error simply ends it.
				try
				{
					nextLine = getNextLine();
				}
				catch(IOException ioe)
				{
					nextLine = null;
				}
			}
		}


		/**
		 * Parses the input line splitting it into individual fields, handling embedded commas
		 * and escaped double quotes within quoted fields.
		 * @param line
		 * @param fields
		 */

		private void parseLine(String line, List<String> fields)
		{
			if(line == null)
			{
				return;
			}

			StringBuffer lineBuf = new StringBuffer(line);

			do
			{
				String nextField = getNextField(lineBuf);

				if(nextField != null)
				{
					fields.add(nextField);
				}
			}
			while(lineBuf.length() > 0);
		}


		/* (non-Javadoc)
		 * @see java.util.Iterator#remove()
		 */

		public void remove()
		{
			// No-op
		}
	}


	/**
	 * Creates an instance
	 */

	public CSVBulkImporter()
	{
		// Assigns the logger field inherited from AbstractBulkImporter.
		logger = PINsafeLogger.getLogger(this.getClass());
	}


	/**
	 * @see com.dalrevel.pinsafe.server.user.repository.AbstractBulkImporter#iterateUsers(com.dalrevel.pinsafe.server.user.ReadWriteRepository, java.io.Reader, java.lang.String, boolean, boolean, java.util.List)
	 */

	protected Iterator<WriteableRepositoryUser> iterateUsers(
			ReadWriteRepository repos,
			Reader data,
			String userContainer,
			boolean importGroups,
			boolean deleteUsers,
			List<String> errors)
			throws IOException
	{
		return new CSVIterator(repos, data, userContainer, importGroups, deleteUsers, errors);
	}
}
