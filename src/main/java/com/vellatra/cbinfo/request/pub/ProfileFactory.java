/*
 * Builds requests for the "profile" handler, choosing an input row layout by operation name.
 * Operation names are matched ignoring case. get-profile and reload-profile each take a single
 * profile column. get-themes, get-themenames, get-tools and get-queries also take a single profile
 * column. Any other name gets a request with no input.
 */
package com.vellatra.cbinfo.request.pub;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.RequestFactoryInterface;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class ProfileFactory extends com.vellatra.jdaf.request.pub.RequestFactory implements RequestFactoryInterface
{
	public static String HANDLER_NAME = "profile";
	private RowMetadata rm_getprofile;
	private RowMetadata rm_reloadprofile;
	private RowMetadata rm_getthemes;
	private RowMetadata rm_gettools;
	private RowMetadata rm_createprofile;
	private RowMetadata rm_getqueries;

	public ProfileFactory() 
	{
		super();
		// One column array is shared by the getprofile and reloadprofile layouts, which differ
		// only in row name.
		ColumnMetadata[] cm_profile = 
		{ 
			new ColumnMetadata("profile", 5) 
		};
		rm_getprofile = new RowMetadata("getprofile", cm_profile);
		rm_reloadprofile = new RowMetadata("reloadprofile", cm_profile);
		
		ColumnMetadata[] cm_createprofile = 
		{ 
			new ColumnMetadata("profile", 5) ,
			new ColumnMetadata("profilemodifiers", 5),
			new ColumnMetadata("modifier", 5) 
		};
		// Not used by createSimpleRequest, so no operation name receives this three-column layout.
		rm_createprofile = new RowMetadata("createprofile", cm_createprofile);
		
		ColumnMetadata[] cm_getthemes = 
		{ 
			new ColumnMetadata("profile", 5) 
		};
		// get-themes, get-tools and get-queries share one profile column array under different row
		// names.
		rm_getthemes = new RowMetadata("getthemes", cm_getthemes);
		rm_gettools  = new RowMetadata("gettools", cm_getthemes);
		rm_getqueries = new RowMetadata("getqueries", cm_getthemes);
	}

	public SimpleRequest createSimpleRequest(String oprName)
	{
		SimpleRequest req = null;

		if (oprName.equalsIgnoreCase("get-profile")) 
		{
			req = new SimpleRequest(HANDLER_NAME, oprName);
			req.setInput(rm_getprofile.createRow());
		} 
		else if (oprName.equalsIgnoreCase("reload-profile")) 
		{
			req = new SimpleRequest(HANDLER_NAME, oprName);
			req.setInput(rm_reloadprofile.createRow());
		}
		else if ( oprName.equalsIgnoreCase("get-themes"))
		{
			req = new SimpleRequest(HANDLER_NAME, oprName);
			req.setInput(rm_getthemes.createRow());
		}
		else if ( oprName.equalsIgnoreCase( "get-themenames") )
		{
			req = new SimpleRequest(HANDLER_NAME, oprName);
			req.setInput( rm_getthemes.createRow() ) ;
		}	
		else if ( oprName.equalsIgnoreCase("get-tools"))
		{
			req = new SimpleRequest(HANDLER_NAME, oprName);
			req.setInput(rm_gettools.createRow());
		}	
		else if (oprName.equalsIgnoreCase("get-queries"))
		{
			req = new SimpleRequest(HANDLER_NAME, oprName );
			req.setInput(rm_getqueries.createRow());
		}
		else
			req = new SimpleRequest(HANDLER_NAME, oprName);

		return req;
	}
}
