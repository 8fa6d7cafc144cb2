/*
 * Stand-in for the older (2.1) geo-key web service's remote interface (outside code that no
 * registry serves), with the calls the 2.1 functions in cbinfo/datasource/impl/kmsgk/v2_1 make.
 * Nothing in the program creates a 2.1 service; the 3.0 one (v3_0.IGeoKeysFacadeServiceLocator)
 * is the one that answers.
 */
package dk.evvania.kortforsyningen;

public interface IGeoKeysFacadeImpl extends java.rmi.Remote {
    public StreetVO[] getStreet(String partialStreetName, String municipalityCode, String srs, String login, String password) throws java.rmi.RemoteException;
    public StreetVO[] getStreetInMunicipality(String municipalityCode, String srs, String login, String password) throws java.rmi.RemoteException;
    public DistrictVO[] getDistrict(String partialDistrictName, String srs, String login, String password) throws java.rmi.RemoteException;
    public MunicipalityVO[] getMunicipality(String partialMunicipalityName, String countyCode, String srs, String login, String password) throws java.rmi.RemoteException;
    public ParishVO[] getParish(String partialParishName, String srs, String login, String password) throws java.rmi.RemoteException;
    public PlaceVO[] getPlace(String partialPlaceName, String placeCategory, boolean suAccepted, String srs, String login, String password) throws java.rmi.RemoteException;
    public AddressAccessVO[] getAddressAccess(String streetCode, String municipalityCode, String srs, String login, String password) throws java.rmi.RemoteException;
    public AddressAccessVO getSingleAddressAccess(String streetCode, String municipalityCode, String streetBuildingIdentifier, String srs, String login, String password) throws java.rmi.RemoteException;
    public AddressSpecificVO[] getAddressSpecific(String streetCode, String municipalityCode, String streetBuildingIdentifier, String login, String password) throws java.rmi.RemoteException;
    public AddressPostalVO[] getAddressPostal(String streetName, String streetBuildingIdentifier, String postCodeIdentifier, String login, String password) throws java.rmi.RemoteException;
    public AddressPostalExtendedVO[] getAddressPostalExtended(String streetName, String streetBuildingIdentifier, String postCodeIdentifier, String districtName, String srs, String login, String password) throws java.rmi.RemoteException;
    public NearestAddressVO[] getNearestAddress(PointVO point, int maxAddresses, String login, String password) throws java.rmi.RemoteException;
    public CadastralDistrictVO[] getCadastralDistrict(String partialCadastralDistrictName, String login, String password) throws java.rmi.RemoteException;
    public CadastralDistrictVO[] getCadastralDistrictInMunicipality(String municipalityCode, String login, String password) throws java.rmi.RemoteException;
    public MinorLandRegistryVO[] getLandRegistry(int cadastralDistrictIdentifier, String login, String password) throws java.rmi.RemoteException;
    public LandRegistryVO getLandRegistryInformation(String landRegistryIdentifier, String cadastralDistrictIdentifier, String srs, String login, String password) throws java.rmi.RemoteException;
    public MinorLandRegistryVO[] getLandRegistryWithinBBox(BoundingBoxVO bbox, String login, String password) throws java.rmi.RemoteException;
    public RealPropertyVO[] getRealPropertyByLandRegistry(String landRegistryIdentifier, String cadastralDistrictIdentifier, String login, String password) throws java.rmi.RemoteException;
    public BoundingBoxVO getRealPropertyExtentByLandRegistry(String landRegistryIdentifier, String cadastralDistrictIdentifier, String srs, String login, String password) throws java.rmi.RemoteException;
    public RealPropertyVO[] getValuationProperty(String kmsValuationPropertyIdentifier, String login, String password) throws java.rmi.RemoteException;
    public BoundingBoxVO[] getValuationPropertyExtent(String kmsValuationPropertyIdentifier, String srs, String login, String password) throws java.rmi.RemoteException;
    public RealPropertyVO[] getValuationPropertyByLandRegistry(String landRegistryIdentifier, String cadastralDistrictIdentifier, String login, String password) throws java.rmi.RemoteException;
    public BoundingBoxVO getValuationPropertyExtentByLandRegistry(String landRegistryIdentifier, String cadastralDistrictIdentifier, String srs, String login, String password) throws java.rmi.RemoteException;
}
