/*
 * Wraps one processtype. The constructor loads the named class, creates it through its no-argument
 * constructor and casts it to XmlFactory, so a missing class or a wrong type fails while loading.
 * remove passes teardown on to the factory.
 */
package com.vellatra.cbinfo.dataprocess.configuration;

import com.vellatra.cbinfo.dataprocess.interfaces.XmlFactory;

/**
 * Holds information about one processtype.
 */
public class ProcessType
{
	private String factoryClassName = null;
	private XmlFactory factory = null;

	public ProcessType(String _factoryClassName) throws Exception
	{
		factory = (XmlFactory)Class.forName(_factoryClassName).newInstance();
		factoryClassName = _factoryClassName;
	}

	public void remove() throws Exception
	{
		if (factory != null)
		{
			factory.remove();
			factory = null;

		}

		factoryClassName = null;
	}

	public String getFactoryClassName()
	{
		return this.factoryClassName;
	}

	public XmlFactory getFactory()
	{
		return this.factory;
	}
}
