/*
 * Maps an import file kind to its bulk importer, creating a new instance on every call for CSV and
 * XML.
 */
package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.user.repository.BulkImporter;
import com.dalrevel.pinsafe.server.user.repository.CSVBulkImporter;
import com.dalrevel.pinsafe.server.user.repository.XmlBulkImporter;

enum FileImportType {

	UNKNOWN {
		public BulkImporter getImporter() {
			// UNKNOWN has no importer, so callers receive null and must check for it.
			return null;
		}
	}, CSV {
		public BulkImporter getImporter() {
			return new CSVBulkImporter();
		}
	}, XML {
		public BulkImporter getImporter() {
			return new XmlBulkImporter();
		}
	};

	public abstract BulkImporter getImporter();

}
