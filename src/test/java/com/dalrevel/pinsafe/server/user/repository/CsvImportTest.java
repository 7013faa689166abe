package com.dalrevel.pinsafe.server.user.repository;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.user.ReadWriteRepository;
import com.dalrevel.pinsafe.server.user.TestServer;

import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Bulk import of a CSV file into an XML repository, with group membership taken from the file.
 */
class CsvImportTest
{
	@BeforeAll
	static void startServer() throws Exception
	{
		TestServer.start();
	}

	@Test
	void csvUsersAreAddedWithAttributesAndMappedGroups() throws Exception
	{
		ConfigurationGroup group = TestServer.addRepository("importtest", "XML");
		group.setString("filename", "importtest");
		assertEquals(List.of(), TestServer.apply(group));
		ReadWriteRepository repos = (ReadWriteRepository) RepositoryManager.getInstance().getServer("importtest").getRepository();

		List<String> errors = new LinkedList<String>();
		String csv = "username,email,group_1\n"
				+ "hugo,hugo@example.com,PINsafeUsers\n"
				+ "\"ivan\",\"ivan@example.com\",NoSuchGroup\n";
		assertEquals(2, new CSVBulkImporter().importData(repos, "importtest", new StringReader(csv), "admin", "",
				GroupImportType.IMPORTED, null, errors));
		assertEquals(List.of(), errors);

		assertArrayEquals(new String[] { "hugo@example.com" }, repos.getAttribute("hugo", "email"));
		assertArrayEquals(new String[] { "ivan@example.com" }, repos.getAttribute("ivan", "email"));
		assertEquals(Set.of("hugo"), repos.getGroupMembers("PINsafeUsers"));
	}

	@Test
	void rowEndingInEmptyFieldAfterQuotedFieldIsImported() throws Exception
	{
		ConfigurationGroup group = TestServer.addRepository("importempty", "XML");
		group.setString("filename", "importempty");
		assertEquals(List.of(), TestServer.apply(group));
		ReadWriteRepository repos = (ReadWriteRepository) RepositoryManager.getInstance().getServer("importempty").getRepository();

		List<String> errors = new LinkedList<String>();
		String csv = "username,email\n"
				+ "\"jane\",\n"
				+ "kate,kate@example.com\n";
		assertEquals(2, new CSVBulkImporter().importData(repos, "importempty", new StringReader(csv), "admin", "",
				GroupImportType.IMPORTED, null, errors));
	}
}
