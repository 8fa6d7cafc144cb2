package com.vellatra.jdaf.pcollection;

/**
 * The runtime errors of the PCollection classes, thrown in one place so the messages stay alike.
 */
class Throw {

	static void columnNameNotFound(String name) {
		throw new IllegalArgumentException("Column name '" + name + "' does not exist");
	}

	static void rowMetadataIsNull() {
		throw new IllegalArgumentException("RowMetadata is null");
	}

	static void wrongRowMetadata() {
		throw new IllegalArgumentException("Row metadata does not match the RowList metadata");
	}
}
