/*
 * Builds an admin table of every language text. It reads all keys from the global language bundle
 * and sorts them. For each key it adds one row with the key, the file the text came from, the raw
 * text, and the text after TextReplacer expansion. The filled RowList is returned as the request's
 * PCollection.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.language.LanguageBundle;
import com.vellatra.cbinfo.language.TextReplacer;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Lists all language texts with their source file, raw value and expanded value.
 */

public class SystemTexts extends SystemRequest 
{
    /**
     * Lists every language key with its source file, its raw text and its text after TextReplacer
     * expansion. Keys come out sorted.
     */
    @Override
	public PCollection execute(SimpleRequest req) throws Exception
    {
        LanguageBundle bundle = GlobalRessources.getInstance().getLanguageBundle();
        Enumeration e = bundle.getKeys();
        List list = Collections.list(e);
        // Sorting uses the keys' natural order, so they must be mutually comparable or this throws
        // ClassCastException; for String keys the order is by char code, so "Zoom" sorts before
        // "apple".
        Collections.sort(list);
        // Wraps the sorted list back into an Enumeration so the loop below walks the keys in
        // sorted order.
        Enumeration<String> sortedEnum = Collections.enumeration(list);

        TextReplacer replacer =  new TextReplacer( GlobalRessources.getInstance().getLanguageBundle() );

        // The column order here must match the column(0) to column(3) indices used when filling
        // each row.
        ColumnMetadata[] columns = new ColumnMetadata[] { 
                new ColumnMetadata("Key",5),
                new ColumnMetadata("Source",5),
                new ColumnMetadata("Value",5),
                new ColumnMetadata("Expanded",5) 
            };
        RowMetadata rowMetadata = new RowMetadata("Texts",columns);
        RowList rowList = rowMetadata.createRowList();

        while( sortedEnum.hasMoreElements() )
        {
            Object key = sortedEnum.nextElement();
            // A null key gets no row at all, because the row is only created inside this branch.
            if( key != null )
            {
                Row row = rowList.createRow(); 
                row.column(0).set( key.toString() );
                String filename = bundle.getSource(key.toString());
                // The raw source path is passed through externalizePathName before display, the
                // same treatment SystemUtils gives to paths in directory listings.
                filename = AdminServletUtils.externalizePathName(filename);
                row.column(1).set( filename );
                String text = bundle.getString(key.toString());
                row.column(2).set( text );
                // Expands the raw text; the second argument is a fixed label for this caller, so
                // every row is expanded the same way.
                row.column(3).set( replacer.replace(text,"AdminConsole.SystemTexts"));
            }
        }

         return rowList;
    }

}
