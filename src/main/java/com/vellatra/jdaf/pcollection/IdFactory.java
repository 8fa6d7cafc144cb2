package com.vellatra.jdaf.pcollection;

/**
 * Hands out ids for PCollections: from the installed generator, or a running Long counter while
 * none is installed.
 */
public class IdFactory {

	private static final IdFactory instance = new IdFactory();

	private IdGeneratorInterface idGenerator = null;
	private long counter = 0;

	public static IdFactory getInstance() {
		return instance;
	}

	public synchronized Object getId() {
		if (idGenerator != null)
			return idGenerator.getId();
		return Long.valueOf(++counter);
	}

	public IdGeneratorInterface getIdGenerator() {
		return idGenerator;
	}

	public synchronized void setIdGenerator(IdGeneratorInterface generator) {
		idGenerator = generator;
	}
}
