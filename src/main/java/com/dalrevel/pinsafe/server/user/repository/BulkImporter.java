/*
 * Declares the contract for bulk import sources, which read a character stream against a writable
 * repository and a user container, and either delete or import its data while filling a
 * caller-supplied list of errors.
 */
package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.user.ReadWriteRepository;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Set;

/**
 * This allows a range of bulk import sources to be supported
 */
public interface BulkImporter {
    public int deleteData(ReadWriteRepository repos,String userContainer, Reader data,String domainQualifier,String qualOptions,List<String> errors) throws IOException,RepositoryException;
    /**
     * Unlike deletion, importing also takes a GroupImportType choice and a set of fixed group
     * names that control how group membership is brought in.
     */
    public int importData(ReadWriteRepository repos,String userContainer,Reader data,String domainQualifier,String qualOptions,GroupImportType grpOptions, Set<String> fixedGroups, List<String> errors) throws IOException,RepositoryException;
}
