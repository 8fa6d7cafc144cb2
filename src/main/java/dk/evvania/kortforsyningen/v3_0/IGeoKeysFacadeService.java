/*
 * JAX-RPC service that hands out IGeoKeysFacadeImpl stubs, either at its own address or at a given
 * URL.
 */
package dk.evvania.kortforsyningen.v3_0;

public interface IGeoKeysFacadeService extends javax.xml.rpc.Service {
    public java.lang.String getgeokeysAddress();

    public IGeoKeysFacadeImpl getgeokeys() throws javax.xml.rpc.ServiceException;

    public IGeoKeysFacadeImpl getgeokeys(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
