/*
 * Stand-in for the geo-key web service's client locator (outside code and a server that can't be
 * had). Its port is LocalGeoKeysFacade, a local service that answers from an XML data file instead
 * of the remote service. The file is the one named by the system property geokeys.data (a file
 * path or a URL); without it, the small sample file geokeys.xml shipped beside this class on the
 * class path. getgeokeys(URL) reads the data at the given URL.
 */
package dk.evvania.kortforsyningen.v3_0;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Remote;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.encoding.TypeMappingRegistry;
import javax.xml.rpc.handler.HandlerRegistry;

public class IGeoKeysFacadeServiceLocator implements IGeoKeysFacadeService {
    /** The system property naming the data file. */
    public static final String DATA_PROPERTY = "geokeys.data";

    private static final QName PORT = new QName("geokeys");

    /** Where the data is read from, or null when there is none. */
    public String getgeokeysAddress() {
        String setting = System.getProperty(DATA_PROPERTY);
        if (setting != null && setting.length() > 0) {
            return setting;
        }
        URL sample = IGeoKeysFacadeServiceLocator.class.getResource("geokeys.xml");
        return (sample == null) ? null : sample.toString();
    }

    public IGeoKeysFacadeImpl getgeokeys() throws ServiceException {
        String address = getgeokeysAddress();
        if (address == null) {
            throw new ServiceException("No geo-key data: set the system property " + DATA_PROPERTY);
        }
        try {
            return getgeokeys(new URL(address));
        } catch (MalformedURLException e) {
            try {
                return getgeokeys(new File(address).toURI().toURL());
            } catch (MalformedURLException e2) {
                throw new ServiceException("Bad geo-key data location " + address, e2);
            }
        }
    }

    public IGeoKeysFacadeImpl getgeokeys(URL portAddress) throws ServiceException {
        return new LocalGeoKeysFacade(portAddress);
    }

    public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        if (serviceEndpointInterface == null || !serviceEndpointInterface.isAssignableFrom(IGeoKeysFacadeImpl.class)) {
            throw new ServiceException("No port for " + serviceEndpointInterface);
        }
        return getgeokeys();
    }

    public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
        if (!PORT.equals(portName)) {
            throw new ServiceException("No port " + portName);
        }
        return getPort(serviceEndpointInterface);
    }

    public Iterator getPorts() {
        return Collections.singletonList(PORT).iterator();
    }

    public QName getServiceName() {
        return new QName("IGeoKeysFacadeService");
    }

    /** There is no WSDL: the service is local. */
    public URL getWSDLDocumentLocation() {
        return null;
    }

    public Call[] getCalls(QName portName) throws ServiceException {
        throw new ServiceException("The local geo-key service takes no dynamic calls");
    }

    public Call createCall(QName portName) throws ServiceException {
        throw new ServiceException("The local geo-key service takes no dynamic calls");
    }

    public Call createCall(QName portName, QName operationName) throws ServiceException {
        throw new ServiceException("The local geo-key service takes no dynamic calls");
    }

    public Call createCall(QName portName, String operationName) throws ServiceException {
        throw new ServiceException("The local geo-key service takes no dynamic calls");
    }

    public Call createCall() throws ServiceException {
        throw new ServiceException("The local geo-key service takes no dynamic calls");
    }

    public TypeMappingRegistry getTypeMappingRegistry() {
        throw new UnsupportedOperationException("The local geo-key service has no type mappings");
    }

    public HandlerRegistry getHandlerRegistry() {
        throw new UnsupportedOperationException("The local geo-key service has no handlers");
    }
}
