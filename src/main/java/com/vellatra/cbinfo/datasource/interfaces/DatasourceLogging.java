/*
 * Declares two hooks, writeBefore and writeAfter, each given a command as a ValueInterface and
 * each allowed to throw.
 */
package com.vellatra.cbinfo.datasource.interfaces;

import com.vellatra.jdaf.expression.ValueInterface;

public interface DatasourceLogging 
{
    public void writeBefore(ValueInterface command) throws Exception;
    public void writeAfter(ValueInterface command) throws Exception;
}
