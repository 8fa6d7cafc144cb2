/*
 * Builds and holds the named processes described by one XML configuration. Construction first
 * clears earlier state. It then registers the factory class of every processtype element. Finally
 * it creates each process element through the factory of the processtype it names or, if it names
 * none, through the default factory. The element name is given to the constructor and is process
 * by default. Types must be registered before processes so that processtype references resolve.
 * getProcess looks processes up by exact name and throws when one is absent; remove tears down
 * types and processes.
 */
package com.vellatra.cbinfo.dataprocess.configuration;

import com.vellatra.cbinfo.dataprocess.interfaces.XmlFactory;
import com.vellatra.cbinfo.util.XMLTools2;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds a collection of processes and the related processtypes.
 */
public class ProcessManager
{
	private ProcessTypes processTypes = null;
	private Processes processes = null;
	private String processNodeName = null;
	private XmlFactory defaultFactory = null;
	/**
	 * Stored as given and only returned by getVersion.
	 */
	private long version = 0;
	//--------------------------------------------------------------------------------------------------------
	public ProcessManager(Node config, String _processNodeName, XmlFactory _defaultFactory, long version) throws Exception
	{
		processNodeName = _processNodeName;
		defaultFactory = _defaultFactory;
		this.version = version;
		loadProcesses(config);
	}
	//--------------------------------------------------------------------------------------------------------
	public ProcessManager(Node config, long version) throws Exception
	{
		// Uses process as the element name and no default factory, so every process element must
		// carry a processtype attribute.
		this(config,"process",null,version);
	}
	//--------------------------------------------------------------------------------------------------------
	private void loadProcesses(Node config) throws Exception
	{
		remove();
		loadProcessTypes(config);
		loadProcesses_internal(config);
	}
	//--------------------------------------------------------------------------------------------------------
	public synchronized void remove()
	{
		// Exceptions during teardown are discarded, so callers such as
		// ProcessManagerCollection.registerProcessManager can replace a manager without failing.
		try
		{
			if (processTypes != null)
				processTypes.remove();

			if (processes != null)
				processes.remove();
		}
		catch(Exception e)
		{
		}
	}
	//--------------------------------------------------------------------------------------------------------
	public long getVersion()
	{
		return this.version;
	}
	//
	// Return a process.
	//
	public synchronized com.vellatra.cbinfo.dataprocess.interfaces.Process getProcess(String processName) throws Exception
	{
		// After remove the Processes map is gone and its lookups return null, so every name is
		// then reported as not found.
		com.vellatra.cbinfo.dataprocess.interfaces.Process process = processes.getProcess(processName);
		if (process == null)
			throw new Exception(processNodeName + " node with name='" + processName + "' not found");

		return process;
	}
	//--------------------------------------------------------------------------------------------------------
	//
	// Load the various process types.
	//
	private void loadProcessTypes(Node config) throws Exception
	{
		String name, factoryClassName;
		NodeList nl;
		Node n;
		ProcessType processType;

		processTypes = new ProcessTypes();

		if (config != null)
		{
			// Like the process lookup, a Document passed here is replaced by its root element.
			if (config instanceof Document)
				config = ((Document) config).getDocumentElement();
			nl = XMLTools2.getNodeList(config, "processtype");
			for (int i = 0; nl != null && i < nl.getLength(); i++)
			{
				n = nl.item(i);
				name = XMLTools2.getAttribute(n, "name");

				// The number in the message counts processtype elements from 0 in document order.
				if (name == null || name.equals(""))
					throw new Exception("Name missing in processtype #" + i);

				n = XMLTools2.getNode(n, "factoryclass");
				if (n == null)
					throw new Exception("<factoryclass> element missing in processtype '" + name + "'");
				factoryClassName = XMLTools2.getNodeValue(n);
				// An empty factoryclass value registers nothing, so a process naming that type
				// later fails as not registered. A repeated type name throws from
				// registerProcessType.
				if (factoryClassName != null && factoryClassName.length()>0)
				{
					processType = new ProcessType(factoryClassName);
					processTypes.registerProcessType(name, processType);
				}
				
			}
		}
	}
	//--------------------------------------------------------------------------------------------------------
	//
	// Load the various processes.
	//
	private void loadProcesses_internal(Node config) throws Exception
	{
		Node n;
		String processtypeName, name;
		NodeList nl;
		com.vellatra.cbinfo.dataprocess.interfaces.Process process;
		ProcessType processType;
		XmlFactory xmlFactory = null;

		this.processes = new Processes();

		if (config != null)
		{
			if (config instanceof Document)
				config = ((Document) config).getDocumentElement();

			nl = XMLTools2.getNodeList(config, this.processNodeName );
			for (int i = 0; nl != null && i < nl.getLength(); i++)
			{
				n = nl.item(i);

				// Get name
				name = XMLTools2.getAttribute(n, "name");
				if (name == null || name.equals(""))
					throw new Exception("Name missing in '" + this.processNodeName + "' node #" + i);


				// If there is a processtype attribute defined use it to get the processtype
				processtypeName = XMLTools2.getAttribute(n, "processtype");

				// An explicit processtype wins over the default factory. On every pass xmlFactory
				// is either assigned or the method throws, so no factory carries over from an
				// earlier element.
				if (processtypeName != null && !processtypeName.equals(""))
				{
					processType = processTypes.getProcessType(processtypeName);
					if (processType == null)
						throw new Exception("Processtype '" + processtypeName + "' not registered for process '" + name + "'");
					xmlFactory = processType.getFactory();

				} 
				else
				{
					// if a default factory has been set use that.
					if (defaultFactory != null)
					{
						xmlFactory = this.defaultFactory;
					}
					else
					{
						throw new Exception("Processtype missing in process '" + name + "'");
					}
				}
					
				process = xmlFactory.createProcess(n);
				// A repeated process name throws from registerProcess, and the processes created
				// before it stay registered.
				processes.registerProcess(name, process);
			}
		}
	}
	//--------------------------------------------------------------------------------------------------------
	
}
