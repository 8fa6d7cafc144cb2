/*
 * Marker interface with no methods; AggregateIterator implements it alongside Iterator.
 */
package com.vellatra.cbinfo.datasource.interfaces;

public interface CachingIterator 
{


}
