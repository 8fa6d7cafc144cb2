package com.vellatra.cbinfo.dataprocess.impl.squery;

import java.util.Vector;

/**
 * A Target set for a user is an extention to a target set
 *
 */
public class TargetSetUser implements TargetSetInterface
{
	/**
	 * Only getCount and getInput add the user targets; every other getter delegates to the base
	 * set unchanged.
	 */
	private TargetSetInterface baseTargetSet = null;
	private String userShortId = null;
	private Vector<DatasourceInput> userTargets = new Vector<DatasourceInput>();

	public TargetSetUser(TargetSetInterface baseTargetSet,
			String userShortId)
	{
		this.baseTargetSet = baseTargetSet;
		this.userShortId = userShortId;
	}


	/**
	 * Add a target to a user specific target set
	 * 
	 * @param name
	 * @param displayName
	 * @param datasourceName - the DS must be defined in run time !
	 */
	public void addTarget(String name, String displayName,
			String datasourceName)
	{
		DatasourceInput dsi = new DatasourceInput(name, displayName, datasourceName);
		userTargets.add(dsi);
	}


	public String getTargetSetName()
	{
		return baseTargetSet.getTargetSetName();
	}


	public int getCount()
	{
		return (baseTargetSet.getCount() + userTargets.size());
	}


	public Input getInput(int index)
	{
		// Base targets come first and user targets follow. With a base count of 3, index 3 is the
		// first user target.
		if (index < baseTargetSet.getCount())
		{
			return baseTargetSet.getInput(index);
		}
		// An index at or past the total count makes Vector.get throw
		// ArrayIndexOutOfBoundsException.
		return userTargets.get(index - baseTargetSet.getCount());
	}


	public String getTargetSetFilename()
	{
		return baseTargetSet.getTargetSetFilename();
	}


	public int getMaxResult()
	{
		return baseTargetSet.getMaxResult();
	}


	public int getMinResult()
	{
		return baseTargetSet.getMinResult();
	}


	public String getExtent()
	{
		return baseTargetSet.getExtent();
	}


	public double getExtentBuffer()
	{
		return baseTargetSet.getExtentBuffer();
	}
}
