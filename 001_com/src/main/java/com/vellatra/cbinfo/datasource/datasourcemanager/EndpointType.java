package com.vellatra.cbinfo.datasource.datasourcemanager;

import com.vellatra.cbinfo.datasource.interfaces.XmlFactory;

/**
 * This object encapsulate information about a data-reader.
 */
public class EndpointType
{
  /** Name of the endpoint type. */
  private String name = null;

  /** Classname of the factory used to create this type. */
  private String factoryClassName = null;

  /** Reference to the factory used to create this type. */
  private XmlFactory factory = null;
  
  /** Datasources setting of the type. */
  private String datasources = null;

  /**
   * Constructor.
   *
   * @param  factoryClassName the name of the factory used to create this type.
   * @param  endpointName     The name of the endpoint type.
   * 
   * @throws Exception if a problem occur.
   */
  public EndpointType(String factoryClassName, String endpointName) throws Exception
  {
    // Both names are trimmed, so surrounding whitespace from the configuration is dropped. A null
    // name throws NullPointerException.
    this.factoryClassName = factoryClassName.trim();
    this.name = endpointName.trim();
  }
  
  /**
   * Constructor.
   *
   * @param  factoryClassName   the name of the factory used to create this type.
   * @param  endpointName       The name of the endpoint type.
   * @param  datasources        datasources setting of the type.
   * 
   * @throws Exception if a problem occur.
   */
  public EndpointType(String factoryClassName, String endpointName, String datasources) throws Exception
  {
    this(factoryClassName, endpointName);
    // Unlike the names, the datasources setting may be null.
    this.datasources = datasources != null ? datasources.trim() : null;
  }
  
  /**
   * Disposes the factory only if one was created. Afterwards getFactoryClassName returns null, and
   * getFactory cannot build a new factory.
   */
  public void remove() throws Exception
  {
    if (factory != null)
    {
      factory.remove();
      factory = null;
    }
    
    factoryClassName = null;
  }
  
  /**
   * Getter for factory class name.
   *
   * @return  factory class name
   */
  public String getFactoryClassName()
  {
    return factoryClassName;
  }

  /**
   * Getter for factory instance - created dynamically.
   *
   * @return  factory
   * 
   * @throws Exception  can be thrown if the factory don't exists.
   */
  public XmlFactory getFactory() throws Exception
  {
    // Created on the first call through the class's no-argument constructor and cached. Later
    // calls return the same instance until remove().
    if (factory == null)
      factory = (XmlFactory) Class.forName(factoryClassName).newInstance();
    
    return factory;      
  }

  /**
   * Getter for endpoint name.
   *
   * @return  endpoint name
   */
  public String getName()
  {
    return name;
  }  

  /**
   * Return the datasources setting of the type.
   * 
   * @return  datasources setting of the type.
   */
  public String getDatasources()
  {
    return datasources;      
  }
}
