/*
 * Builds the XML text of an address-validate request for CB WebCalc by plain string concatenation.
 * The public entry point joins four private pieces in a fixed order: a header that opens
 * calcrequest, dbrequest and AddressComplete; an AddressAccess block; an AddressPostal block; and
 * a footer that closes what the header opened. Address values pass through escapeXml before
 * insertion. The shorter public overload fixes the request class and type and leaves the postal
 * fields it does not take empty; CBCalcClient.validerAddr calls it.
 */
package com.vellatra.cbinfo.util.CBCalc;

public class AddrValidateXMLBuilder
{

  /**
   * Leaves calcrequest, dbrequest and AddressComplete open, so the address blocks and then the
   * footer must be appended after it. The two category ints are written in decimal; for example,
   * all three match flags give "7".
   */
  private static String getAddrValidateXMLRequestHeader(String dbName,
                                                  String messageId,
                                                  String className,
                                                  String type,
                                                  int vejnavnKategori,
                                                  int husnrKategori)
  {
    String req = "";
    req += "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n";
    req += "<calcrequest>\n";

    req += "  <message id=\"" + messageId + "\"/>\n";
  
    req += "  <database connection=\"" + dbName + "\"/>\n";
    req += "  <dbrequest class=\"" + className + "\" type=\"" + type + "\">\n";
    req += "    <requestoptions vejnavnkategori=\"" + vejnavnKategori + "\" husnrkategori=\"" + husnrKategori + "\"/>\n";
		req += "    <AddressComplete>\n";
	return req;
  }	
	
  /**
   * Closes the three elements opened by the header, innermost first, so it must be the last piece
   * appended.
   */
  private static String getAddrValidateXMLRequestFooter()
  {
    String req = "";
		req += "    </AddressComplete>\n";		
    req += "  </dbrequest>\n";
    req += "</calcrequest>\n";
	return req;
  }		

  // Escapes XML special characters so that values cannot break the request structure
  private static String escapeXml(String value)
  {
    // A null value is returned unchanged rather than as an empty string.
    if (value == null) {
      return null;
    }
    // "&" must be replaced first, because otherwise the "&" of the entities added afterwards would
    // be escaped again and "<" would end up as "&amp;lt;". Example: "A&B <1>" becomes "A&amp;B
    // &lt;1&gt;".
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
  }

  /**
   * Wraps the three ADA values, each escaped, in a single AddressAccess element placed inside
   * AddressComplete.
   */
  private static String getAddrValiderXMLRequestAddressAccess(String municipalityCode,
	        																											String streetCode,
	        																											String streetBuildingIdentifier)
  {
    String req = "";
		req += "      <AddressAccess>\n";
    req += "        <MunicipalityCode>" + escapeXml(municipalityCode) + "</MunicipalityCode>\n";
		req += "        <StreetCode>" + escapeXml(streetCode) + "</StreetCode>\n";
		req += "        <StreetBuildingIdentifier>" + escapeXml(streetBuildingIdentifier) + "</StreetBuildingIdentifier>\n";
		req += "      </AddressAccess>\n";	
  return req;
	}

  /**
   * Writes all nine postal elements in a fixed order, each escaped, whether or not a value is
   * empty.
   */
  private static String getAddrValiderXMLRequestAddressPostal(String streetName, 
	                                                            String streetBuildingIdentifier,
	                                                            String floorIdentifier,
	                                                            String suiteIdentifier,
	                                                            String districtSubDivisionIdentifier,
	                                                            String postCodeIdentifier,
	                                                            String districtName,
	                                                            String municipalityName,
	                                                            String countryIdentificationCode)
  {
    String req = "";
    req += "      <AddressPostal>\n";
    req += "        <StreetName>" + escapeXml(streetName) + "</StreetName>\n";
    req += "        <StreetBuildingIdentifier>" + escapeXml(streetBuildingIdentifier) + "</StreetBuildingIdentifier>\n";
    req += "        <FloorIdentifier>" + escapeXml(floorIdentifier) + "</FloorIdentifier>\n";
    req += "        <SuiteIdentifier>" + escapeXml(suiteIdentifier) + "</SuiteIdentifier>\n";
    req += "        <DistrictSubDivisionIdentifier>" + escapeXml(districtSubDivisionIdentifier) + "</DistrictSubDivisionIdentifier>\n";
    req += "        <PostCodeIdentifier>" + escapeXml(postCodeIdentifier) + "</PostCodeIdentifier>\n";
    req += "        <DistrictName>" + escapeXml(districtName) + "</DistrictName>\n";
    req += "        <MunicipalityName>" + escapeXml(municipalityName) + "</MunicipalityName>\n";
    req += "        <CountryIdentificationCode>" + escapeXml(countryIdentificationCode) + "</CountryIdentificationCode>\n";
    req += "      </AddressPostal>\n";
    return req;
	}

  /**
   * Concatenates header, access block, postal block and footer in that order; any other order
   * would produce elements that are not properly nested.
   */
  public static String getAddrValiderXMLRequest(String dbName,
                                                String messageId,
                                                String className,
                                                String type,
                                                int vejnavnKategori,
                                                int husnrKategori,
                                                String streetName,
	                                              String streetBuildingIdentifier,
	                                              String floorIdentifier,
	                                              String suiteIdentifier,
	                                              String districtSubDivisionIdentifier,
	                                              String postCodeIdentifier,
	                                              String districtName,
	                                              String municipalityName,
	                                              String countryIdentificationCode)
  {
    String req = "";
    req += getAddrValidateXMLRequestHeader(dbName,messageId,className,type,vejnavnKategori,husnrKategori);
	
		// The access block is always sent with empty values, so on this path only the postal block
		// carries address data.
		req += getAddrValiderXMLRequestAddressAccess("", "", "");
    req += getAddrValiderXMLRequestAddressPostal(streetName, 
										                             streetBuildingIdentifier,
																								 floorIdentifier,
																								 suiteIdentifier,
																								 districtSubDivisionIdentifier,
																								 postCodeIdentifier,
																								 districtName,
																								 municipalityName,
																								 countryIdentificationCode);		

    req += getAddrValidateXMLRequestFooter();
    return req;
  } 

  /**
   * Validates by street name, house number and postcode only, passing every other postal field as
   * an empty string.
   */
  public static String getAddrValiderXMLRequest(String dbName,
                                                String messageId,
                                                int vejnavnKategori,
                                                int husnrKategori,
	                                              String streetName,
	                                              String streetBuildingIdentifier,
	                                              String postCodeIdentifier)
  {
    // Fixes the request class to "function" and the type to "addressvalidate" for this overload.
    return getAddrValiderXMLRequest(dbName,
                                    messageId,
                                    "function",
                                    "addressvalidate",
                                    vejnavnKategori,
                                    husnrKategori,									  
                                  	streetName,
                                  	streetBuildingIdentifier,
	                                  "",
	                                  "",
	                                  "",
	                                  postCodeIdentifier,
	                                  "",
	                                  "",
	                                  "");
  }

}
