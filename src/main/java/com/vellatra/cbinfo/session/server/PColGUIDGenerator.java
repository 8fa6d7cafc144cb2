/*
 * Supplies a new id on each call as the string form of a freshly created Guid2.
 */
package com.vellatra.cbinfo.session.server;

import com.vellatra.cbinfo.util.Guid2;
import com.vellatra.jdaf.pcollection.IdGeneratorInterface;

public class PColGUIDGenerator implements IdGeneratorInterface
{
	public Object getId()
	{
		return Guid2.createGuid().toString();
	}
}
