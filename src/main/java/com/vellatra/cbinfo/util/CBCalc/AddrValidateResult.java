/*
 * Turns a parsed calcresult reply to an address-validate request into plain package-visible
 * fields, which CBCalcClient.validerAddr reads directly after calling parse. Every field starts at
 * -1, null or the "None" match category, and keeps that value when parse gets a null document or
 * calcstatus reports an error. Only a zero calcstatus error leads to reading dbresults: match
 * categories, the validate code and text, the network point, and the optional AddressAccess and
 * AddressPostal blocks. toString renders every field for logging, including the match categories
 * by name.
 */
package com.vellatra.cbinfo.util.CBCalc;

import com.vellatra.cbinfo.util.XMLTools2;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * CB WebCalc AddressValidate XML-Resultat
 */
public class AddrValidateResult {
  // message data  
  String msgId = null;

  // calcstatus data:
  int errorCode = -1;
  String errorText = null;

  // resultoptions data:
  int vejnavnKategori = CBCalcClient.VejKategoriMatchNone;
  int husnrkategori = CBCalcClient.HusNrKategoriMatchNone;

  // validateresult data:
  int validateresultCode = -1;
  String validateresultText = null;

  // point data:
  CalcNode calcNode = null;
  /**
   * Stays -1 until a successful reply supplies the point's x attribute.
   */
  float pointX = -1;
  float pointY = -1;

  // <AddressComplete><AddressAccess> (ADA-format)
  int adaMunicipalityCode = -1;
  /**
   * Stays -1 when the AddressAccess block is absent or the element text is empty.
   */
  int adaStreetCode = -1;  
  String adaStreetBuildingIdentifier = null;

  // <AddressComplete><AddressPostal> (APO-format)
  String streetName = null;
  String streetBuildingIdentifier = null;
  String floorIdentifier = null;
  String suiteIdentifier = null;
  String districtSubDivisionIdentifier = null;
  /**
   * Stays -1 when the AddressPostal block is absent or the PostCodeIdentifier element is empty.
   */
  int postCodeIdentifier = -1;
  String districtName = null;
  String municipalityName = null; // Bynavn
  String countryIdentificationCode = null;


  public AddrValidateResult() {
  }

  /**
   * Reads values with XPath-style paths relative to the calcresult root, filling fields in
   * document order. A numeric value that does not parse throws, and the fields assigned before it
   * keep their new values.
   */
  public void parse(Document d) throws Exception {
    if (d == null) {
      return;
    }
    String s = null;
    // Every later lookup is relative to this calcresult node, or to the dbresults node beneath it.
    Node crn = XMLTools2.getNode(d, "/calcresult");
    msgId = XMLTools2.getNodeValue(crn, "message/attribute::id");

    // <calcstatus error="0"/>        
    errorCode = Integer.parseInt(XMLTools2.getNodeValue(crn, "calcstatus/attribute::error"));
    errorText = XMLTools2.getNodeValue(crn, "errortext");   

    // Parse af dbresults:
    if (errorCode == 0) {
      // <dbresults>	  
      Node dbrn = XMLTools2.getNode(crn, "dbresults");

      // <dbresults><resultoptions.../></dbresults>
      s = XMLTools2.getNodeValue(dbrn, "resultoptions/attribute::vejnavnkategori");
      // An empty attribute keeps the default category 0 rather than failing in Integer.parseInt.
      if (s.length() > 0) {
        vejnavnKategori = Integer.parseInt(s);
      }

      s = XMLTools2.getNodeValue(dbrn, "resultoptions/attribute::husnrkategori");
      if (s.length() > 0) {
        husnrkategori = Integer.parseInt(s);
      }

      // <validateresult code="..." text="..."/>	  
      validateresultCode = Integer.parseInt(XMLTools2.getNodeValue(dbrn, "validateresult/attribute::code"));
      validateresultText = XMLTools2.getNodeValue(dbrn, "validateresult/attribute::text");

      // <point segment="..." vertex="..." position="..." x="..." y="..."/>
      Node pn = XMLTools2.getNode(dbrn, "point");
      // Segment and vertex are parsed as longs and position as a float, together locating the
      // match on the network for CalcNode.
      s = XMLTools2.getNodeValue(pn, "attribute::segment");
      long seg = Long.parseLong(s);
      s = XMLTools2.getNodeValue(pn, "attribute::vertex");
      long ver = Long.parseLong(s);
      s = XMLTools2.getNodeValue(pn, "attribute::position");
      float pos = Float.parseFloat(s);

      calcNode = new CalcNode(seg, ver, pos, "");

      // X og Y:
      pointX = Float.parseFloat(XMLTools2.getNodeValue(pn, "attribute::x"));
      pointY = Float.parseFloat(XMLTools2.getNodeValue(pn, "attribute::y"));

      // <dbresults><AddressComplete><AddressAccess> (ADA-format):
      Node adaNode = XMLTools2.getNode(dbrn, "AddressComplete/AddressAccess");
      // The ADA block is optional; when it is missing, all three ada fields keep their defaults.
      if (adaNode != null) {
        s = XMLTools2.getNodeValue(adaNode, "MunicipalityCode");
        if (s.length() > 0) {
          adaMunicipalityCode = Integer.parseInt(s);
        }
        s = XMLTools2.getNodeValue(adaNode, "StreetCode");
        if (s.length() > 0) {
          adaStreetCode = Integer.parseInt(s);
        }
        adaStreetBuildingIdentifier = XMLTools2.getNodeValue(adaNode, "StreetBuildingIdentifier");
      }

      // <dbresults><AddressComplete><AddressPostal> (APO-format):
      Node apNode = XMLTools2.getNode(dbrn, "AddressComplete/AddressPostal");
      // The postal block is optional. Its text fields are copied as-is, and only the postcode is
      // converted to a number.
      if (apNode != null) {
        streetName = XMLTools2.getNodeValue(apNode, "StreetName");
        streetBuildingIdentifier = XMLTools2.getNodeValue(apNode, "StreetBuildingIdentifier");
        floorIdentifier = XMLTools2.getNodeValue(apNode, "FloorIdentifier");
        suiteIdentifier = XMLTools2.getNodeValue(apNode, "SuiteIdentifier");
        districtSubDivisionIdentifier = XMLTools2.getNodeValue(apNode, "DistrictSubDivisionIdentifier");

        s = XMLTools2.getNodeValue(apNode, "PostCodeIdentifier");
        if (s.length() > 0) {
          postCodeIdentifier = Integer.parseInt(s);
        }
        districtName = XMLTools2.getNodeValue(apNode, "DistrictName");
        municipalityName = XMLTools2.getNodeValue(apNode, "MunicipalityName");
        countryIdentificationCode = XMLTools2.getNodeValue(apNode, "CountryIdentificationCode");
      }

    }
  }

  @Override
  public String toString() {
    StringBuffer s = new StringBuffer();
    s.append("AddrValidateResult\n");
    s.append("  msgId=" + msgId + "\n");
    s.append("  errorCode=" + errorCode + "\n");
    s.append("  errorText='" + errorText + "'\n");

    // The category value indexes the eight-entry name table directly; for example, 3 (Exact|Alias)
    // prints "Exact & Alias".
    s.append("  vejnavnKategori=" + vejnavnKategori + " (" + CBCalcClient.VejMatchToString[vejnavnKategori] + ")\n");
    s.append("  husnrkategori=" + husnrkategori + " (" + CBCalcClient.HusNrMatchToString[husnrkategori] + ")\n");

    s.append("  validateresultCode=" + validateresultCode + "\n");
    s.append("  validateresultText='" + validateresultText + "'\n");

    s.append("  calcNode=" + calcNode + "\n");

    s.append("  pointX=" + pointX + "\n");
    s.append("  pointY=" + pointY + "\n");

    s.append("  adaMunicipalityCode=" + adaMunicipalityCode + "\n");
    s.append("  adaStreetCode=" + adaStreetCode + "\n");
    s.append("  adaStreetBuildingIdentifier=" + adaStreetBuildingIdentifier + "\n");
    s.append("  streetName=" + streetName + "\n");
    s.append("  streetBuildingIdentifier=" + streetBuildingIdentifier + "\n");
    s.append("  floorIdentifier=" + floorIdentifier + "\n");
    s.append("  suiteIdentifier=" + suiteIdentifier + "\n");
    s.append("  districtSubDivisionIdentifier=" + districtSubDivisionIdentifier + "\n");
    s.append("  postCodeIdentifier=" + postCodeIdentifier + "\n");
    s.append("  districtName=" + districtName + "\n");
    s.append("  municipalityName=" + municipalityName + "\n");
    s.append("  countryIdentificationCode=" + countryIdentificationCode + "\n");

    return s.toString();
  }

}
