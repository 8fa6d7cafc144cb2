package com.vellatra.cbinfo.datasource.impl.template;

import com.vellatra.cbinfo.datasource.impl.template.command.TemplateReadCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.XmlFactory;

import org.w3c.dom.Node;

/**
 * Builds template endpoints from XML, one TemplateContext per datasource, and a single read
 * command.
 */
public class TemplateFactory implements XmlFactory {

  public TemplateFactory() {
  }

  /**
   * Removes the factory and resources bounded to it like context(s).
   * 
   * 
   * @throws Exception
   *           When removing fails
   */
  public void remove() throws Exception {
    // implement removing factory (close running instances etc.)

  }

  /**
   * Creates a context from the xml configuration. The returned object should
   * extend StandardDatasourceContext. The endpoint can be null, subclass
   * StandardDatasourceContext should be able to handle null as endpoint for
   * maximum datasource reuse.
   * 
   * @param xmlConfig
   *          The datasource xml configuration
   * @param endpoint
   *          To which this context belongs.
   * @return Implementation specific context object.
   * @throws Exception
   */
  public Object createContext(Node xmlConfig, Endpoint endpoint)
      throws Exception {
    // xmlConfig and endpoint may both be null, as the TemplateContext constructor allows.
    return new TemplateContext(xmlConfig, endpoint);
  }

  /**
   * Creates commands.
   * 
   * 
   * @return the supported commands
   */
  public Command[] createCommands(Node xmlConfig, Object context)
      throws Exception {
    // xmlConfig and context are ignored. Every datasource gets a new TemplateReadCommand and no
    // other command, so asking for any other command is not served by this factory.
    Command cmd[] = { new TemplateReadCommand() };
    return cmd;
  }

  /**
   * Creates a new endpoint.
   * 
   * 
   * @param xmlConfig
   *          The endpoint xml configuration
   * @return Endpoint instance.
   * @throws Exception
   */
  public Endpoint createEndpoint(Node xmlConfig) throws Exception {
    TemplateEndpoint endpoint = new TemplateEndpoint();
    // The endpoint's settings, such as its name used in error messages, come from xmlConfig
    // through the inherited set.
    endpoint.set(xmlConfig);
    return endpoint;
  }

}
