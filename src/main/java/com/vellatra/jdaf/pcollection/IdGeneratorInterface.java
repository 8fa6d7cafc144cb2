package com.vellatra.jdaf.pcollection;

/**
 * Makes the ids that IdFactory hands to new PCollections.
 */
public interface IdGeneratorInterface {
	public Object getId();
}
