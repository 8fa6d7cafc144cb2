/*
 * Stand-in for the remote geo-key web service (outside code and a server that can't be had): a
 * small local service answering the IGeoKeysFacadeImpl calls from an XML data file of
 * municipalities with their streets, addresses (and address units), cadastral districts and land
 * registries, and of postal districts, parishes and places. IGeoKeysFacadeServiceLocator finds the
 * file and creates this service.
 *
 * Each call searches the data and fills value objects. The arguments mean what the callers in
 * cbinfo/datasource/impl/kmsgk/v3_0/func pass, e.g. getStreet(partialStreetName, municipalityCode,
 * srs, login, password); the parameter names of the shipped interface differ and are not followed.
 * A value object field takes the attribute of the same name from the record or the nearest record
 * around it (an address takes its street name from its street, its municipality code from its
 * municipality); the district name of an address is that of its postal district. Names may hold
 * '*' wildcards and match without regard to case; an argument left null or empty matches all.
 * Coordinates are served in the data's reference system only. Login and password are not checked:
 * the sign-in of the remote service is not rebuilt.
 */
package dk.evvania.kortforsyningen.v3_0;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.ServiceException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class LocalGeoKeysFacade implements IGeoKeysFacadeImpl {
    private final Element root;
    private final String srs;

    LocalGeoKeysFacade(URL data) throws ServiceException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = dbf.newDocumentBuilder().parse(data.toString()).getDocumentElement();
        } catch (Exception e) {
            throw new ServiceException("Cannot read the geo-key data " + data + ": " + e, e);
        }
        srs = root.getAttribute("srs");
    }

    ///////////////////
    // Data searches //
    ///////////////////

    /**
     * The records named type whose attributes match the conditions, given as pairs of attribute
     * name and pattern; a null or empty pattern matches every record.
     */
    private List<Element> find(String type, String... conditions) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = root.getElementsByTagName(type);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            boolean ok = true;
            for (int c = 0; ok && c < conditions.length; c += 2)
                ok = matches(attr(e, conditions[c]), conditions[c + 1]);
            if (ok)
                result.add(e);
        }
        return result;
    }

    private static boolean matches(String value, String pattern) {
        if (pattern == null || pattern.length() == 0)
            return true;
        if (value == null)
            return false;
        String[] parts = pattern.split("\\*", -1);
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < parts.length; i++)
            regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(value).matches();
    }

    /** The attribute of e or of the nearest record around it; districtName comes from the postal district. */
    private String attr(Element e, String name) {
        for (Node n = e; n instanceof Element; n = n.getParentNode())
            if (((Element) n).hasAttribute(name))
                return ((Element) n).getAttribute(name);
        if (name.equals("districtName") && attr(e, "postCodeIdentifier") != null)
            for (Element d : find("district", "postCodeIdentifier", attr(e, "postCodeIdentifier")))
                return d.getAttribute("districtName");
        return null;
    }

    /** Sets each String and Integer field of vo from the attribute of the same name. */
    private <T> T fill(T vo, Element e) {
        for (Field f : vo.getClass().getDeclaredFields()) {
            String v = attr(e, f.getName());
            try {
                if (v != null && f.getType() == String.class)
                    f.set(vo, v);
                else if (v != null && f.getType() == Integer.class)
                    f.set(vo, Integer.valueOf(v));
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return vo;
    }

    private void checkSrs(String requested) throws RemoteException {
        if (requested != null && requested.length() > 0 && !requested.equalsIgnoreCase(srs))
            throw new RemoteException("The local geo-key data is in " + srs + ", not " + requested);
    }

    private PointVO point(double x, double y) {
        PointVO p = new PointVO();
        p.setX(BigDecimal.valueOf(x));
        p.setY(BigDecimal.valueOf(y));
        p.setSRS(srs);
        return p;
    }

    private PointVO location(Element address) {
        return point(Double.parseDouble(address.getAttribute("x")), Double.parseDouble(address.getAttribute("y")));
    }

    /** minX, minY, maxX, maxY of the record's box attribute */
    private static double[] box(Element e) {
        String[] s = e.getAttribute("box").trim().split("\\s+");
        return new double[] {Double.parseDouble(s[0]), Double.parseDouble(s[1]), Double.parseDouble(s[2]), Double.parseDouble(s[3])};
    }

    /** The box around the boxes of the records, or null when there are none. */
    private BoundingBoxVO boxVO(List<Element> records) {
        if (records.isEmpty())
            return null;
        double[] b = box(records.get(0));
        for (Element e : records) {
            double[] c = box(e);
            b = new double[] {Math.min(b[0], c[0]), Math.min(b[1], c[1]), Math.max(b[2], c[2]), Math.max(b[3], c[3])};
        }
        BoundingBoxVO bb = new BoundingBoxVO();
        bb.setPoint1(point(b[0], b[1]));
        bb.setPoint2(point(b[2], b[3]));
        return bb;
    }

    private BoundingBoxVO boxVO(Element e) {
        List<Element> one = new ArrayList<Element>();
        one.add(e);
        return boxVO(one);
    }

    /** The units (floor and suite) of the addresses, or the address itself where it has none. */
    private List<Element> units(List<Element> addresses) {
        List<Element> result = new ArrayList<Element>();
        for (Element a : addresses) {
            NodeList units = a.getElementsByTagName("unit");
            if (units.getLength() == 0)
                result.add(a);
            for (int i = 0; i < units.getLength(); i++)
                result.add((Element) units.item(i));
        }
        return result;
    }

    private static Element address(Element unit) {
        return unit.getTagName().equals("unit") ? (Element) unit.getParentNode() : unit;
    }

    /** The land registries that share the attribute key with the given one. */
    private List<Element> sameAs(String landRegistryIdentifier, String cadastralDistrictIdentifier, String key) {
        List<Element> lr = find("landRegistry", "landRegistryIdentifier", landRegistryIdentifier, "cadastralDistrictIdentifier", cadastralDistrictIdentifier);
        if (lr.isEmpty() || attr(lr.get(0), key) == null)
            return lr;
        return find("landRegistry", key, attr(lr.get(0), key));
    }

    ///////////////////
    // Value objects //
    ///////////////////

    private StreetVO[] streets(List<Element> records) {
        StreetVO[] vo = new StreetVO[records.size()];
        for (int i = 0; i < vo.length; i++) {
            vo[i] = fill(new StreetVO(), records.get(i));
            vo[i].streetLocation = boxVO(records.get(i));
        }
        return vo;
    }

    private StreetWPVO[] streetsWP(List<Element> records) {
        StreetWPVO[] vo = new StreetWPVO[records.size()];
        for (int i = 0; i < vo.length; i++) {
            vo[i] = fill(new StreetWPVO(), records.get(i));
            vo[i].streetLocation = boxVO(records.get(i));
        }
        return vo;
    }

    private DistrictVO[] districts(List<Element> records) {
        DistrictVO[] vo = new DistrictVO[records.size()];
        for (int i = 0; i < vo.length; i++) {
            vo[i] = fill(new DistrictVO(), records.get(i));
            vo[i].districtLocation = boxVO(records.get(i));
        }
        return vo;
    }

    private AddressAccessVO access(Element address) {
        AddressAccessVO vo = fill(new AddressAccessVO(), address);
        vo.addressAccessLocation = location(address);
        return vo;
    }

    private AddressCompleteVO[] complete(List<Element> units) {
        AddressCompleteVO[] vo = new AddressCompleteVO[units.size()];
        for (int i = 0; i < vo.length; i++) {
            vo[i] = new AddressCompleteVO();
            vo[i].addressAccess = access(address(units.get(i)));
            vo[i].addressPostal = fill(new AddressPostalVO(), units.get(i));
        }
        return vo;
    }

    private RealPropertyVO[] realProperties(List<Element> landRegistries) {
        RealPropertyVO[] vo = new RealPropertyVO[landRegistries.size()];
        for (int i = 0; i < vo.length; i++) {
            vo[i] = fill(new RealPropertyVO(), landRegistries.get(i));
            vo[i].landRegistry = fill(new MinorLandRegistryVO(), landRegistries.get(i));
        }
        return vo;
    }

    private MinorLandRegistryVO[] minorLandRegistries(List<Element> landRegistries) {
        MinorLandRegistryVO[] vo = new MinorLandRegistryVO[landRegistries.size()];
        for (int i = 0; i < vo.length; i++)
            vo[i] = fill(new MinorLandRegistryVO(), landRegistries.get(i));
        return vo;
    }

    ///////////
    // Calls //
    ///////////

    public StreetVO[] getStreet(String partialStreetName, String municipalityCode, String srs, String login, String password) throws RemoteException {
        checkSrs(srs);
        return streets(find("street", "municipalityCode", municipalityCode, "streetName", partialStreetName));
    }

    public StreetVO[] getStreetInMunicipality(String municipalityCode, String srs, String login, String password) throws RemoteException {
        return getStreet(null, municipalityCode, srs, login, password);
    }

    public StreetWPVO[] getStreetWP(String partialStreetName, String municipalityCode, String srs, String login, String password) throws RemoteException {
        checkSrs(srs);
        return streetsWP(find("street", "municipalityCode", municipalityCode, "streetName", partialStreetName));
    }

    public StreetWPVO[] getStreetWPInMunicipality(String municipalityCode, String srs, String login, String password) throws RemoteException {
        return getStreetWP(null, municipalityCode, srs, login, password);
    }

    public DistrictVO[] getDistrict(String partialDistrictName, String srs, String login, String password) throws RemoteException {
        checkSrs(srs);
        return districts(find("district", "districtName", partialDistrictName));
    }

    public DistrictVO[] getDistrictName(String postCodeIdentifier, String srs, String login, String password) throws RemoteException {
        checkSrs(srs);
        return districts(find("district", "postCodeIdentifier", postCodeIdentifier));
    }

    public MunicipalityVO[] getMunicipality(String partialMunicipalityName, String regionCode, String srs, String login, String password) throws RemoteException {
        checkSrs(srs);
        List<Element> records = find("municipality", "municipalityName", partialMunicipalityName, "regionCode", regionCode);
        MunicipalityVO[] vo = new MunicipalityVO[records.size()];
        for (int i = 0; i < vo.length; i++) {
            vo[i] = fill(new MunicipalityVO(), records.get(i));
            vo[i].municipalityLocation = boxVO(records.get(i));
        }
        return vo;
    }

    public ParishVO[] getParish(String partialParishName, String srs, String login, String password) throws RemoteException {
        checkSrs(srs);
        List<Element> records = find("parish", "parishName", partialParishName);
        ParishVO[] vo = new ParishVO[records.size()];
        for (int i = 0; i < vo.length; i++) {
            vo[i] = fill(new ParishVO(), records.get(i));
            vo[i].parishLocation = boxVO(records.get(i));
        }
        return vo;
    }

    /** With suAccepted only the places whose name is marked accepted. */
    public PlaceVO[] getPlace(String partialPlaceName, String placeCategory, boolean suAccepted, String srs, String login, String password) throws RemoteException {
        checkSrs(srs);
        List<Element> records = find("place", "placeName", partialPlaceName, "placeCategory", placeCategory, "accepted", suAccepted ? "true" : null);
        PlaceVO[] vo = new PlaceVO[records.size()];
        for (int i = 0; i < vo.length; i++) {
            vo[i] = fill(new PlaceVO(), records.get(i));
            vo[i].placeLocation = boxVO(records.get(i));
        }
        return vo;
    }

    public PlaceCategoryVO[] getPlaceCategories(String login, String password) throws RemoteException {
        TreeSet<String> categories = new TreeSet<String>();
        for (Element e : find("place"))
            categories.add(e.getAttribute("placeCategory"));
        List<PlaceCategoryVO> vo = new ArrayList<PlaceCategoryVO>();
        for (String c : categories) {
            PlaceCategoryVO p = new PlaceCategoryVO();
            p.placeCategory = c;
            vo.add(p);
        }
        return vo.toArray(new PlaceCategoryVO[0]);
    }

    public AddressAccessVO[] getAddressAccess(String streetCode, String municipalityCode, String srs, String login, String password) throws RemoteException {
        checkSrs(srs);
        List<Element> records = find("address", "streetCode", streetCode, "municipalityCode", municipalityCode);
        AddressAccessVO[] vo = new AddressAccessVO[records.size()];
        for (int i = 0; i < vo.length; i++)
            vo[i] = access(records.get(i));
        return vo;
    }

    /** The first address found, or null. */
    public AddressAccessVO getSingleAddressAccess(String streetCode, String municipalityCode, String streetBuildingIdentifier, String srs, String login, String password) throws RemoteException {
        checkSrs(srs);
        List<Element> records = find("address", "streetCode", streetCode, "municipalityCode", municipalityCode, "streetBuildingIdentifier", streetBuildingIdentifier);
        return records.isEmpty() ? null : access(records.get(0));
    }

    public AddressSpecificVO[] getAddressSpecific(String streetCode, String municipalityCode, String streetBuildingIdentifier, String login, String password) throws RemoteException {
        List<Element> units = units(find("address", "streetCode", streetCode, "municipalityCode", municipalityCode, "streetBuildingIdentifier", streetBuildingIdentifier));
        AddressSpecificVO[] vo = new AddressSpecificVO[units.size()];
        for (int i = 0; i < vo.length; i++)
            vo[i] = fill(new AddressSpecificVO(), units.get(i));
        return vo;
    }

    public AddressPostalVO[] getAddressPostal(String streetName, String streetBuildingIdentifier, String postCodeIdentifier, String login, String password) throws RemoteException {
        List<Element> units = units(find("address", "streetName", streetName, "streetBuildingIdentifier", streetBuildingIdentifier, "postCodeIdentifier", postCodeIdentifier));
        AddressPostalVO[] vo = new AddressPostalVO[units.size()];
        for (int i = 0; i < vo.length; i++)
            vo[i] = fill(new AddressPostalVO(), units.get(i));
        return vo;
    }

    public AddressPostalExtendedVO[] getAddressPostalExtended(String streetName, String streetBuildingIdentifier, String postCodeIdentifier, String districtName, String srs, String login, String password) throws RemoteException {
        checkSrs(srs);
        List<Element> units = units(find("address", "streetName", streetName, "streetBuildingIdentifier", streetBuildingIdentifier, "postCodeIdentifier", postCodeIdentifier, "districtName", districtName));
        AddressPostalExtendedVO[] vo = new AddressPostalExtendedVO[units.size()];
        for (int i = 0; i < vo.length; i++) {
            vo[i] = new AddressPostalExtendedVO();
            vo[i].addressPostal = fill(new AddressPostalVO(), units.get(i));
            vo[i].addressAccessLocation = location(address(units.get(i)));
        }
        return vo;
    }

    public AddressCompleteVO[] getAddressCompleteByAddressPostal(String partialStreetName, String streetBuildingIdentifier, String postCodeIdentifier, String srs, String login, String password) throws RemoteException {
        checkSrs(srs);
        return complete(units(find("address", "streetName", partialStreetName, "streetBuildingIdentifier", streetBuildingIdentifier, "postCodeIdentifier", postCodeIdentifier)));
    }

    public AddressCompleteVO[] getAddressCompleteByAddressAccess(String streetCode, String streetBuildingIdentifier, String municipalityCode, String srs, String login, String password) throws RemoteException {
        checkSrs(srs);
        return complete(units(find("address", "streetCode", streetCode, "streetBuildingIdentifier", streetBuildingIdentifier, "municipalityCode", municipalityCode)));
    }

    /** The maxAddresses addresses nearest to point (at least one), nearest first. */
    public NearestAddressVO[] getNearestAddress(PointVO point, int maxAddresses, String login, String password) throws RemoteException {
        checkSrs(point.getSRS());
        final double x = point.getX().doubleValue();
        final double y = point.getY().doubleValue();
        List<Element> records = find("address");
        records.sort(Comparator.comparingDouble(e -> Math.hypot(Double.parseDouble(e.getAttribute("x")) - x, Double.parseDouble(e.getAttribute("y")) - y)));
        NearestAddressVO[] vo = new NearestAddressVO[Math.min(Math.max(maxAddresses, 1), records.size())];
        for (int i = 0; i < vo.length; i++) {
            Element e = records.get(i);
            vo[i] = new NearestAddressVO();
            vo[i].address = fill(new AddressVO(), e);
            vo[i].addressLocation = location(e);
            vo[i].addressDistance = new DistanceVO();
            vo[i].addressDistance.distance = (int) Math.round(Math.hypot(Double.parseDouble(e.getAttribute("x")) - x, Double.parseDouble(e.getAttribute("y")) - y));
        }
        return vo;
    }

    /** The access location of each address given by the arrays, or null where there is none. */
    public PointVO[] getMultipleAddressPostalLocation(String[] municipalityCodes, String[] streetCodes, String[] streetBuildingIdentifiers, String[] postCodeIdentifiers, String domain, String key, String format) throws RemoteException {
        PointVO[] vo = new PointVO[municipalityCodes.length];
        for (int i = 0; i < vo.length; i++) {
            List<Element> records = find("address", "municipalityCode", municipalityCodes[i], "streetCode", streetCodes[i],
                "streetBuildingIdentifier", streetBuildingIdentifiers[i], "postCodeIdentifier", postCodeIdentifiers[i]);
            vo[i] = records.isEmpty() ? null : location(records.get(0));
        }
        return vo;
    }

    public CadastralDistrictVO[] getCadastralDistrict(String partialCadastralDistrictName, String login, String password) throws RemoteException {
        return cadastralDistricts(find("cadastralDistrict", "cadastralDistrictName", partialCadastralDistrictName));
    }

    public CadastralDistrictVO[] getCadastralDistrictInMunicipality(String municipalityCode, String login, String password) throws RemoteException {
        return cadastralDistricts(find("cadastralDistrict", "municipalityCode", municipalityCode));
    }

    private CadastralDistrictVO[] cadastralDistricts(List<Element> records) {
        CadastralDistrictVO[] vo = new CadastralDistrictVO[records.size()];
        for (int i = 0; i < vo.length; i++)
            vo[i] = fill(new CadastralDistrictVO(), records.get(i));
        return vo;
    }

    public MinorLandRegistryVO[] getLandRegistry(int cadastralDistrictIdentifier, String login, String password) throws RemoteException {
        return minorLandRegistries(find("landRegistry", "cadastralDistrictIdentifier", String.valueOf(cadastralDistrictIdentifier)));
    }

    /** The land registry, or null when there is none. */
    public LandRegistryVO getLandRegistryInformation(String landRegistryIdentifier, String cadastralDistrictIdentifier, String srs, String login, String password) throws RemoteException {
        checkSrs(srs);
        List<Element> records = find("landRegistry", "landRegistryIdentifier", landRegistryIdentifier, "cadastralDistrictIdentifier", cadastralDistrictIdentifier);
        if (records.isEmpty())
            return null;
        LandRegistryVO vo = fill(new LandRegistryVO(), records.get(0));
        vo.landRegistryLocation = boxVO(records.get(0));
        return vo;
    }

    public MinorLandRegistryVO[] getLandRegistryWithinBBox(BoundingBoxVO bbox, String login, String password) throws RemoteException {
        checkSrs(bbox.getPoint1().getSRS());
        double x1 = bbox.getPoint1().getX().doubleValue(), y1 = bbox.getPoint1().getY().doubleValue();
        double x2 = bbox.getPoint2().getX().doubleValue(), y2 = bbox.getPoint2().getY().doubleValue();
        List<Element> records = new ArrayList<Element>();
        for (Element e : find("landRegistry")) {
            double[] b = box(e);
            if (b[0] <= Math.max(x1, x2) && b[2] >= Math.min(x1, x2) && b[1] <= Math.max(y1, y2) && b[3] >= Math.min(y1, y2))
                records.add(e);
        }
        return minorLandRegistries(records);
    }

    /** The land registries of the real property that holds the given one. */
    public RealPropertyVO[] getRealPropertyByLandRegistry(String landRegistryIdentifier, String cadastralDistrictIdentifier, String login, String password) throws RemoteException {
        return realProperties(sameAs(landRegistryIdentifier, cadastralDistrictIdentifier, "realPropertyNumber"));
    }

    public BoundingBoxVO getRealPropertyExtentByLandRegistry(String landRegistryIdentifier, String cadastralDistrictIdentifier, String srs, String login, String password) throws RemoteException {
        checkSrs(srs);
        return boxVO(sameAs(landRegistryIdentifier, cadastralDistrictIdentifier, "realPropertyNumber"));
    }

    /** The land registries of the valuation property. */
    public RealPropertyVO[] getValuationProperty(String kmsValuationPropertyIdentifier, String login, String password) throws RemoteException {
        return realProperties(find("landRegistry", "kmsValuationPropertyIdentifier", kmsValuationPropertyIdentifier));
    }

    public BoundingBoxVO[] getValuationPropertyExtent(String kmsValuationPropertyIdentifier, String srs, String login, String password) throws RemoteException {
        checkSrs(srs);
        BoundingBoxVO bb = boxVO(find("landRegistry", "kmsValuationPropertyIdentifier", kmsValuationPropertyIdentifier));
        return (bb == null) ? new BoundingBoxVO[0] : new BoundingBoxVO[] {bb};
    }

    /** The land registries of the valuation property that holds the given one. */
    public RealPropertyVO[] getValuationPropertyByLandRegistry(String landRegistryIdentifier, String cadastralDistrictIdentifier, String login, String password) throws RemoteException {
        return realProperties(sameAs(landRegistryIdentifier, cadastralDistrictIdentifier, "kmsValuationPropertyIdentifier"));
    }

    public BoundingBoxVO getValuationPropertyExtentByLandRegistry(String landRegistryIdentifier, String cadastralDistrictIdentifier, String srs, String login, String password) throws RemoteException {
        checkSrs(srs);
        return boxVO(sameAs(landRegistryIdentifier, cadastralDistrictIdentifier, "kmsValuationPropertyIdentifier"));
    }
}
