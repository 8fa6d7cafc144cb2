/*
 * Declares the remote operations of a geographic key lookup service. It covers address, street,
 * district, municipality, parish, place, cadastral and property queries, each taking plain strings
 * or small value objects and returning value objects. Every method can throw RemoteException, so
 * callers must handle transport failures on each call. Most operations authenticate with a
 * trailing username and password pair. A few take domain, key and format strings instead, and two
 * extent lookups take only a username. The interface holds no state and imposes no call order.
 */
package dk.evvania.kortforsyningen.v3_0;

/**
 * Extending java.rmi.Remote marks this as a remote interface, which is why each method declares
 * RemoteException.
 */
public interface IGeoKeysFacadeImpl extends java.rmi.Remote {
    public StreetVO[] getStreet(java.lang.String ipKommune, java.lang.String ipVejnavn, java.lang.String ipPostnr, java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
    public DistrictVO[] getDistrict(java.lang.String ipKommune, java.lang.String ipVejkode, java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
    /**
     * getAddressAccess, getAddressSpecific, getAddressPostal and getSingleAddressAccess share the
     * kommunekode, vejkode and husnr key triple and differ in the value object they return.
     */
    public AddressAccessVO[] getAddressAccess(java.lang.String ipKommunekode, java.lang.String ipVejkode, java.lang.String ipHusnr, java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
    public AddressSpecificVO[] getAddressSpecific(java.lang.String ipKommunekode, java.lang.String ipVejkode, java.lang.String ipHusnr, java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
    /**
     * Batch lookup: each address field is passed as an array, and authentication uses ipDomain and
     * ipKey rather than a username and password.
     */
    public PointVO[] getMultipleAddressPostalLocation(java.lang.String[] ipKommunekodes, java.lang.String[] ipVejKodes, java.lang.String[] ipHusNrs, java.lang.String[] ipPostnrs, java.lang.String ipDomain, java.lang.String ipKey, java.lang.String ipFormat) throws java.rmi.RemoteException;
    public AddressPostalVO[] getAddressPostal(java.lang.String ipKommunekode, java.lang.String ipVejKode, java.lang.String ipHusnr, java.lang.String ipUsernane, java.lang.String ipPassword) throws java.rmi.RemoteException;
    /**
     * Searches around a PointVO within an integer tolerance instead of by address keys.
     */
    public NearestAddressVO[] getNearestAddress(PointVO ipPoint, int ipTolerance, java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
    /**
     * Extends the getAddressPostal keys with ipBNr and ipEtageValg.
     */
    public AddressPostalExtendedVO[] getAddressPostalExtended(java.lang.String ipKommunekode, java.lang.String ipVejKode, java.lang.String ipHusNr, java.lang.String ipBNr, java.lang.String ipEtageValg, java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
    /**
     * Both cadastral methods return CadastralDistrictVO arrays; this one takes a code, the next
     * free search text.
     */
    public CadastralDistrictVO[] getCadastralDistrictInMunicipality(java.lang.String ipCode, java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
    public CadastralDistrictVO[] getCadastralDistrict(java.lang.String ipSearchText, java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
    /**
     * Takes a numeric ID, unlike the string keys elsewhere.
     */
    public MinorLandRegistryVO[] getLandRegistry(int ipLandregistryID, java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
    /**
     * Returns a single LandRegistryVO rather than an array.
     */
    public LandRegistryVO getLandRegistryInformation(java.lang.String ipKommune, java.lang.String ipSkskifteid, java.lang.String ipOe, java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
    public MunicipalityVO[] getMunicipality(java.lang.String ipKommunekode, java.lang.String ipKommunenavn, java.lang.String ipType, java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
    /**
     * Takes a boolean ipMatchall alongside the place words and, like the batch location lookup,
     * authenticates with domain and key.
     */
    public PlaceVO[] getPlace(java.lang.String ipPlacekode, java.lang.String ipPlaceWords, boolean ipMatchall, java.lang.String ipDomain, java.lang.String ipKey, java.lang.String ipFormat) throws java.rmi.RemoteException;
    public ParishVO[] getParish(java.lang.String ipKommunekode, java.lang.String ipSoegeord, java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
    /**
     * The search area comes as a BoundingBoxVO instead of address or code strings.
     */
    public MinorLandRegistryVO[] getLandRegistryWithinBBox(BoundingBoxVO ipBBox, java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
    public RealPropertyVO[] getRealPropertyByLandRegistry(java.lang.String ipCadastralCode, java.lang.String ipLandRegistryNo, java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
    /**
     * This method and getValuationPropertyExtentByLandRegistry return one BoundingBoxVO and take
     * format and SRS strings plus a username with no password.
     */
    public BoundingBoxVO getRealPropertyExtentByLandRegistry(java.lang.String ipCadastralCode, java.lang.String ipLandRegistryNo, java.lang.String ipFormat, java.lang.String ipSrs, java.lang.String ipUsername) throws java.rmi.RemoteException;
    public RealPropertyVO[] getValuationProperty(java.lang.String ipPropertyNo, java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
    /**
     * Unlike the two ByLandRegistry extent methods, this returns an array of boxes and keeps the
     * username and password pair.
     */
    public BoundingBoxVO[] getValuationPropertyExtent(java.lang.String ipAddressCompleteUsraid, java.lang.String ipPropertyNo, java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
    public RealPropertyVO[] getValuationPropertyByLandRegistry(java.lang.String ipCadastralCode, java.lang.String ipLandRegistryNo, java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
    public BoundingBoxVO getValuationPropertyExtentByLandRegistry(java.lang.String ipCadastralCode, java.lang.String ipLandRegistryNo, java.lang.String ipFormat, java.lang.String ipSrs, java.lang.String ipUsername) throws java.rmi.RemoteException;
    public StreetVO[] getStreetInMunicipality(java.lang.String ipKommunekode, java.lang.String ipSoegeord, java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
    /**
     * ipFilter appears only here and in the two getAddressComplete methods.
     */
    public AddressAccessVO getSingleAddressAccess(java.lang.String ipKommunekode, java.lang.String ipVejKode, java.lang.String ipHusNr, java.lang.String ipFilter, java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
    public PlaceCategoryVO[] getPlaceCategories(java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
    /**
     * The only method that carries both credential styles, domain/key and username/password.
     */
    public AddressCompleteVO[] getAddressCompleteByAddressPostal(java.lang.String ipAddressPostalUsraid, java.lang.String ipFilter, java.lang.String ipDomain, java.lang.String ipKey, java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
    public AddressCompleteVO[] getAddressCompleteByAddressAccess(java.lang.String ipKommunekode, java.lang.String ipVejkode, java.lang.String ipHusnr, java.lang.String ipFilter, java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
    public DistrictVO[] getDistrictName(java.lang.String ipKommunekode, java.lang.String ipVejkode, java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
    /**
     * Takes an extra ipType string beside the code and search word; getStreetWPInMunicipality
     * below is scoped to a kommunekode instead.
     */
    public StreetWPVO[] getStreetWP(java.lang.String ipCode, java.lang.String ipSoegeord, java.lang.String ipType, java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
    public StreetWPVO[] getStreetWPInMunicipality(java.lang.String ipKommunekode, java.lang.String ipSearch, java.lang.String ipUsername, java.lang.String ipPassword) throws java.rmi.RemoteException;
}
