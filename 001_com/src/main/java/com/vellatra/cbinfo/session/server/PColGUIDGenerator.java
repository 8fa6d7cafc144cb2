/*
 * Supplies each new PCollection id as the string form of a freshly created Guid2 value.
 */
package com.vellatra.cbinfo.session.server;

import com.vellatra.cbinfo.util.Guid2;
import com.vellatra.jdaf.pcollection.IdGeneratorInterface;

/**
 * Generates PCollection ids as GUID strings.
 */
public class PColGUIDGenerator implements IdGeneratorInterface {
    
    public Object getId() {
        return Guid2.createGuid().toString();
    }

}
