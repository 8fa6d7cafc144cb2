package com.vellatra.cbinfo.request;

import com.vellatra.cbinfo.dataprocess.interfaces.Process;
import com.vellatra.cbinfo.dataprocess.interfaces.XmlFactory;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.Row;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A process type of the test's process file, as a site names one by its factory class: the process
 * sums the input columns its "columns" attribute names.
 */
public class SumProcessFactory implements XmlFactory
{
	public Process createProcess(Node xmlNode)
	{
		final String[] columns = ((Element) xmlNode).getAttribute("columns").split(",");
		return new Process()
		{
			public Object execute(Object input)
			{
				double sum = 0;
				for (String c : columns)
					sum += ((Row) input).column(c.trim()).toDouble();
				return new Column("sum", String.valueOf(sum));
			}

			public void remove()
			{
			}
		};
	}

	public void remove()
	{
	}
}
