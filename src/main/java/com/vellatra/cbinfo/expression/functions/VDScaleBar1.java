/*
 * Reuses ScaleBar1's scale bar rendering unchanged, setting only name to VDScaleBar1.
 */
package com.vellatra.cbinfo.expression.functions;

public class VDScaleBar1 extends ScaleBar1{
	
	public VDScaleBar1()
	{
		super();
		name = "VDScaleBar1";
	}
}
