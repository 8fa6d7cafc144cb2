/*
 * Builds requests for the "map" handler. Every operation receives a new input row with the exe,
 * map, template and profile columns, whatever its name.
 */
package com.vellatra.cbinfo.request.pub;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.RequestFactoryInterface;
import com.vellatra.jdaf.request.pub.SimpleRequest;

/**
 * Cbinfo's map factory
 *
 * This class is essential for requesting operations to be operated by the map
 * handler
 *
 */
public class MapFactory extends com.vellatra.jdaf.request.pub.RequestFactory implements RequestFactoryInterface
{
	public static String HANDLER_NAME = "map";

	public static final String EXE = "exe";
	public static final String MAP = "map";
	public static final String TEMPLATE = "template";
	public static final String PROFILE = "profile";

	/**
	 * Built once per factory in the constructor; each request gets a new row created from it.
	 */
	private RowMetadata rm_render;

	public MapFactory()
	{
		super();
		ColumnMetadata[] cm_render =
		{
			new ColumnMetadata(EXE, 5),
			new ColumnMetadata(MAP, 5),
			new ColumnMetadata(TEMPLATE, 5),
			new ColumnMetadata(PROFILE, 5)
		};
		rm_render = new RowMetadata("render", cm_render);
	}

	@Override
	public SimpleRequest createSimpleRequest(String oprName)
	{
		SimpleRequest req = null;

		req = new SimpleRequest(HANDLER_NAME, oprName);
		// The render row is attached for every operation name, not only a render operation.
		req.setInput(rm_render.createRow());

		return req;
	}

}
