/*
 * Turns the value objects returned by a geo-key web service facade into rows of a column
 * collection, in two matched halves. The addRowMetaData_* methods declare named columns on a
 * RowMetadata, and the setValues_* methods write a value object's fields into a Row under those
 * same names. So a row filled by a setter must come from metadata built by the matching declare
 * method, or a superset of it. Composite types are built by calling the smaller helpers in
 * sequence, e.g. bounding box from two points. getInput and getInputInt read request parameters
 * from an input row and give a fallback when a column is absent.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.AddressAccessVO;
import dk.evvania.kortforsyningen.v3_0.AddressCompleteVO;
import dk.evvania.kortforsyningen.v3_0.AddressPostalExtendedVO;
import dk.evvania.kortforsyningen.v3_0.AddressPostalVO;
import dk.evvania.kortforsyningen.v3_0.AddressSpecificVO;
import dk.evvania.kortforsyningen.v3_0.AddressVO;
import dk.evvania.kortforsyningen.v3_0.BoundingBoxVO;
import dk.evvania.kortforsyningen.v3_0.CadastralDistrictVO;
import dk.evvania.kortforsyningen.v3_0.DistanceVO;
import dk.evvania.kortforsyningen.v3_0.DistrictVO;
import dk.evvania.kortforsyningen.v3_0.LandRegistryVO;
import dk.evvania.kortforsyningen.v3_0.MinorLandRegistryVO;
import dk.evvania.kortforsyningen.v3_0.MunicipalityVO;
import dk.evvania.kortforsyningen.v3_0.NearestAddressVO;
import dk.evvania.kortforsyningen.v3_0.ParishVO;
import dk.evvania.kortforsyningen.v3_0.PlaceCategoryVO;
import dk.evvania.kortforsyningen.v3_0.PlaceVO;
import dk.evvania.kortforsyningen.v3_0.PointVO;
import dk.evvania.kortforsyningen.v3_0.RealPropertyVO;
import dk.evvania.kortforsyningen.v3_0.StreetVO;
import dk.evvania.kortforsyningen.v3_0.StreetWPVO;

import java.math.BigDecimal;

/**
 * Holds no fields, so every helper works only on the row or metadata passed in and can be called
 * in any order.
 */
public class AbstractGKfunction {
	
	///////////////
	// Meta data //
	///////////////	
	
	protected void addRowMetaData_BoundingBoxVO(RowMetadata rmd) {
		{
			// Yields x1, y1, srs1, then x2, y2, srs2; the two point helpers use distinct suffixes
			// so both corners fit in one row without their names clashing.
			addRowMetaData_PointVO1(rmd);
			addRowMetaData_PointVO2(rmd);
		}
	}
	
	protected void addRowMetaData_PointVO1(RowMetadata rmd) {
		{
			// Suffix 1 is also used by the single-point types here (access location,
			// nearest-address location), which is why setValues_PointVO1 writes exactly x1, y1 and
			// srs1.
			rmd.add(new ColumnMetadata("x1", 2));
			rmd.add(new ColumnMetadata("y1", 2));
			rmd.add(new ColumnMetadata("srs1", 5));
		}
	}	

	protected void addRowMetaData_PointVO2(RowMetadata rmd) {
		{
			rmd.add(new ColumnMetadata("x2", 2));
			rmd.add(new ColumnMetadata("y2", 2));
			rmd.add(new ColumnMetadata("srs2", 5));
		}
	}	

	// AddressPostalVO //
	
	protected void addRowMetaData_AddressPostalVO(RowMetadata rmd) {
		{
			// Seven columns: the five of AddressVO plus floorIdentifier and suiteIdentifier;
			// setValues_AddressPostalVO writes these same seven names.
			rmd.add(new ColumnMetadata("districtName", 5));
			rmd.add(new ColumnMetadata("districtSubDivisionIdentifier", 5));
			rmd.add(new ColumnMetadata("floorIdentifier", 5));
			rmd.add(new ColumnMetadata("postCodeIdentifier", 5));
			rmd.add(new ColumnMetadata("streetBuildingIdentifier", 5));
			rmd.add(new ColumnMetadata("streetName", 5));
			rmd.add(new ColumnMetadata("suiteIdentifier", 5));
		}
	}

	
	// AddressPostalExtendedVO //

	protected void addRowMetaData_AddressPostalExtendedVO(RowMetadata rmd) {
		{
			// Postal columns first, then x1, y1, srs1 for the access location, matching the two
			// calls in setValues_AddressPostalExtendedVO.
			addRowMetaData_AddressPostalVO(rmd);
			addRowMetaData_PointVO1(rmd);
		}
	}


	// AddressVO ///
	
	protected void addRowMetaData_AddressVO(RowMetadata rmd) {
		{
			// Five columns, used on their own and as the first part of NearestAddressVO.
			rmd.add(new ColumnMetadata("districtName", 5));
			rmd.add(new ColumnMetadata("districtSubDivisionIdentifier", 5));
			rmd.add(new ColumnMetadata("postCodeIdentifier", 5));
			rmd.add(new ColumnMetadata("streetBuildingIdentifier", 5));
			rmd.add(new ColumnMetadata("streetName", 5));
		}
	}
	
	
	// AddressSpecificVO //
	
	protected void addRowMetaData_AddressSpecificVO(RowMetadata rmd) {
		{
			// Five columns; setValues_AddressSpecificVO writes the same names.
			rmd.add(new ColumnMetadata("floorIdentifier", 5));
			rmd.add(new ColumnMetadata("municipalityCode", 5));
			rmd.add(new ColumnMetadata("streetBuildingIdentifier", 5));
			rmd.add(new ColumnMetadata("streetCode", 5));
			rmd.add(new ColumnMetadata("suiteIdentifier", 5));
		}
	}	
	
	
	// AddressCompleteVO //

	protected void addRowMetaData_AddressCompleteVO(RowMetadata rmd) {
		{
			// The access part (3 + 3 point columns) and the postal part (7) both declare
			// streetBuildingIdentifier, so this list holds 6 + 7 = 13 entries with that name
			// appearing twice.
			addRowMetaData_AddressAccessVO(rmd);
			addRowMetaData_AddressPostalVO(rmd);
		}
	}


	// DistanceVO //
	
	protected void addRowMetaData_DistanceVO(RowMetadata rmd) {
		{
			// setValues_DistanceVO passes getDistance() to this column unchanged, with no null
			// test.
			rmd.add(new ColumnMetadata("distance", 3));
		}
	}	

	
	// MinorLandRegistryVO //
	
	protected void addRowMetaData_MinorLandRegistryVO(RowMetadata rmd) {
		{
			// Three columns, reused by RealPropertyVO, which fills them from its nested land
			// registry object.
			rmd.add(new ColumnMetadata("landRegistryIdentifier", 5));
			rmd.add(new ColumnMetadata("cadastralDistrictIdentifier", 5));
			rmd.add(new ColumnMetadata("cadastralDistrictName", 5));
		}
	}		
	
	
	// AddressAccessVO //	
	
	protected void addRowMetaData_AddressAccessVO(RowMetadata rmd) {
		{
			// Three codes plus x1, y1, srs1 for the access location: six columns, also the output
			// layout of FuncAddressAccess.
			rmd.add(new ColumnMetadata("municipalityCode", 5));
			rmd.add(new ColumnMetadata("streetBuildingIdentifier", 5));
			rmd.add(new ColumnMetadata("streetCode", 5));
			
			addRowMetaData_PointVO1(rmd);
		}
	}	

	
	// CadastralDistrictVO //
	
	protected void addRowMetaData_CadastralDistrictVO(RowMetadata rmd) {
		{
			// Three columns; setValues_CadastralDistrictVO writes the same names.
			rmd.add(new ColumnMetadata("cadastralDistrictIdentifier", 5));
			rmd.add(new ColumnMetadata("cadastralDistrictName", 5));
			rmd.add(new ColumnMetadata("municipalityCode", 5));
		}
	}	

	
	// DistrictVO //
	
	protected void addRowMetaData_DistrictVO(RowMetadata rmd) {
		{
			// Two names plus the six bounding-box columns, eight in all.
			rmd.add(new ColumnMetadata("districtName", 5));
			rmd.add(new ColumnMetadata("postCodeIdentifier", 5));

			addRowMetaData_BoundingBoxVO(rmd);
		}
	}		

	
	// MunicipalityVO //
	
	protected void addRowMetaData_MunicipalityVO(RowMetadata rmd) {
		{
			// Four region and municipality columns plus the bounding box, ten in all.
			rmd.add(new ColumnMetadata("regionCode", 5));
			rmd.add(new ColumnMetadata("regionName", 5));
			rmd.add(new ColumnMetadata("municipalityCode", 5));
			rmd.add(new ColumnMetadata("municipalityName", 5));
			
			addRowMetaData_BoundingBoxVO(rmd);
		}
	}		
	

	// NearestAddressVO //

	protected void addRowMetaData_NearestAddressVO(RowMetadata rmd) {
		{
			// AddressVO's five columns, then x1, y1, srs1, then distance: nine in all, the same
			// order setValues_NearestAddressVO writes them.
			addRowMetaData_AddressVO(rmd);
			
			addRowMetaData_PointVO1(rmd);
			
			addRowMetaData_DistanceVO(rmd);
		}
	}	
	
	
	// ParishVO //	
	
	protected void addRowMetaData_ParishVO(RowMetadata rmd) {
		{
			// Two columns plus the bounding box, eight in all.
			rmd.add(new ColumnMetadata("parishCode", 5));
			rmd.add(new ColumnMetadata("parishName", 5));
			addRowMetaData_BoundingBoxVO(rmd);
		}
	}		

	
	// PlaceVO //
	
	protected void addRowMetaData_PlaceVO(RowMetadata rmd) {
		{
			// placeCategory has the same name as in PlaceCategoryVO, so both setters write one
			// column name.
			rmd.add(new ColumnMetadata("placeCategory", 5));
			rmd.add(new ColumnMetadata("placeName", 5));
			addRowMetaData_BoundingBoxVO(rmd);
		}
	}		
	
	
	// PlaceCategoryVO //
	
	protected void addRowMetaData_PlaceCategoryVO(RowMetadata rmd) {
		{
			rmd.add(new ColumnMetadata("placeCategory", 5));
		}
	}		
	
	
	// StreetVO //
	
	protected void addRowMetaData_StreetVO(RowMetadata rmd) {
		{
			// Five columns plus the bounding box, eleven in all.
			rmd.add(new ColumnMetadata("municipalityCode", 5));
			rmd.add(new ColumnMetadata("streetCode", 5));
			rmd.add(new ColumnMetadata("streetName", 5));
			rmd.add(new ColumnMetadata("districtSubDivisionIdentifier", 5));
			rmd.add(new ColumnMetadata("postCodeIdentifier", 5));
			
			addRowMetaData_BoundingBoxVO(rmd);
		}
	}	
	
	
	// StreetWPVO //
	
	protected void addRowMetaData_StreetWPVO(RowMetadata rmd) {
		{
			// Nine columns plus the bounding box, fifteen in all.
			rmd.add(new ColumnMetadata("districtSubDivisionIdentifier", 5));
			rmd.add(new ColumnMetadata("municipalityCode", 5));
			rmd.add(new ColumnMetadata("postCodeIdentifier", 5));
			rmd.add(new ColumnMetadata("streetCode", 5));
			rmd.add(new ColumnMetadata("streetName", 5));
			rmd.add(new ColumnMetadata("streetPresentation1", 5));
			rmd.add(new ColumnMetadata("streetPresentation2", 5));
			rmd.add(new ColumnMetadata("streetPresentation3", 5));
			rmd.add(new ColumnMetadata("streetPresentation4", 5));
			
			addRowMetaData_BoundingBoxVO(rmd);
		}
	}	
	
	
	// RealPropertyVO //	
	
	protected void addRowMetaData_RealPropertyVO(RowMetadata rmd) {
		{
			// Two identifiers, then the three MinorLandRegistryVO columns, five in all.
			rmd.add(new ColumnMetadata("kmsValuationPropertyIdentifier", 5));
			rmd.add(new ColumnMetadata("realPropertyNumber", 5));

			addRowMetaData_MinorLandRegistryVO(rmd);
		}
	}	
	
	
	// LandRegistryVO //	
	
	protected void addRowMetaData_LandRegistryVO(RowMetadata rmd) {
		{
			// Eleven columns, then the six bounding-box columns, then fifteen more: 32 in all. The
			// setter writes by name, so its order need not mirror this, only the set of names must
			// match.
			rmd.add(new ColumnMetadata("areaCalculatingMethod", 5));
			rmd.add(new ColumnMetadata("cadastralDistrictIdentifier", 5));
			rmd.add(new ColumnMetadata("cadastralDistrictName", 5));
			rmd.add(new ColumnMetadata("coastProtectionRegistrationArea", 3));
			rmd.add(new ColumnMetadata("coastProtectionRegistrationCode", 5));
			rmd.add(new ColumnMetadata("duneProtectionRegistrationArea", 3));
			rmd.add(new ColumnMetadata("duneProtectionRegistrationCode", 5));
			rmd.add(new ColumnMetadata("kmsValuationPropertyIdentifier", 5));
			rmd.add(new ColumnMetadata("landInterestRegistrationCode", 5));
			rmd.add(new ColumnMetadata("landRegistryArea", 3));
			rmd.add(new ColumnMetadata("landRegistryIdentifier", 5));
			
			addRowMetaData_BoundingBoxVO(rmd);
			
			rmd.add(new ColumnMetadata("landRegistryNoteText", 5));
			rmd.add(new ColumnMetadata("leaseRegistrationCode", 5));
			rmd.add(new ColumnMetadata("locationNote", 5));
			rmd.add(new ColumnMetadata("municipalityCode", 5));
			rmd.add(new ColumnMetadata("municipalityName", 5));
			rmd.add(new ColumnMetadata("notering", 5));
			rmd.add(new ColumnMetadata("numberOfPlots", 3));
			rmd.add(new ColumnMetadata("plotIdentifier", 5));
			rmd.add(new ColumnMetadata("protectedForestRegistrationArea", 3));
			rmd.add(new ColumnMetadata("protectedForestRegistrationCode", 5));
			rmd.add(new ColumnMetadata("realPropertyNumber", 5));
			rmd.add(new ColumnMetadata("roadArea", 3));
			rmd.add(new ColumnMetadata("roadAreaCalculatingMethodCode", 5));
			rmd.add(new ColumnMetadata("waterArea", 3));
			rmd.add(new ColumnMetadata("waterAreaCalculatingMethod", 5));	
		}
	}	
	
	
	///////////////
	// Data rows //
	///////////////
	
	/**
	 * Gets a value from the input row 
	 */
	protected String getInput(Row rInput, String colName) {
		// An absent column gives null rather than an error, so optional parameters reach the
		// service as null; a present column is turned into text by its toString.
		if (rInput.columnExists(colName))
			return rInput.column(colName).toString();
		else
			return null;
	}	
	

	/**
	 * Gets a value from the input row 
	 */
	protected int getInputInt(Row rInput, String colName) {
		// An absent column gives -1, so callers cannot tell a missing column from one that holds
		// -1.
		if (rInput.columnExists(colName))
			return rInput.column(colName).toInt();
		else
			return -1;
	}		

	/**
	 * Gets a property from a (source) row column 
	 */
	protected BigDecimal getBigDecimal(Column col) {
		// A null column gives null. Built from the double's shortest decimal string, so 0.1 stays
		// 0.1.
		return (col.isNull()? null : BigDecimal.valueOf(col.toDouble()));
	}
	
	
	// BoundingBoxVO //
	
	protected void setValues_BoundingBoxVO(Row r, BoundingBoxVO bb) {
		// bb and both of its points must be non-null, since the point setters read their getters
		// straight away.
		setValues_PointVO1(r, bb.getPoint1());
		setValues_PointVO2(r, bb.getPoint2());
	}

	protected void setValues_PointVO1(Row r, PointVO pt) {
		// pt must not be null: its getters run before any check.
		BigDecimal x = pt.getX();
		BigDecimal y = pt.getY();
		String srs = pt.getSRS();
		
		// Each part is tested on its own, so a point with x but no srs gives x1 set and srs1 null.
		// doubleValue may round a BigDecimal with more digits than a double holds.
		if (x == null)
			r.column("x1").setNull();
		else
			r.column("x1").set(x.doubleValue());	
		
		if (y == null)
			r.column("y1").setNull();
		else
			r.column("y1").set(y.doubleValue());			
		
		if (srs == null)
			r.column("srs1").setNull();
		else
			r.column("srs1").set(srs);			
	}
	
	protected void setValues_PointVO2(Row r, PointVO pt) {
		// Same handling as setValues_PointVO1, but into the suffix-2 columns, so a bounding box's
		// second corner does not overwrite the first.
		BigDecimal x = pt.getX();
		BigDecimal y = pt.getY();
		String srs = pt.getSRS();
		
		if (x == null)
			r.column("x2").setNull();
		else
			r.column("x2").set(x.doubleValue());	
		
		if (y == null)
			r.column("y2").setNull();
		else
			r.column("y2").set(y.doubleValue());			
		
		if (srs == null)
			r.column("srs2").setNull();
		else
			r.column("srs2").set(srs);			
	}	
	
	
	// AddressPostalVO //
	
	public void setValues_AddressPostalVO(Row r, AddressPostalVO vo) {
		// Values go straight to set, without the null tests the point setters use; the row must
		// have all seven of these names.
		r.column("districtName").set(vo.getDistrictName());
		r.column("districtSubDivisionIdentifier").set(vo.getDistrictSubDivisionIdentifier());
		r.column("floorIdentifier").set(vo.getFloorIdentifier());
		r.column("postCodeIdentifier").set(vo.getPostCodeIdentifier());
		r.column("streetBuildingIdentifier").set(vo.getStreetBuildingIdentifier());
		r.column("streetName").set(vo.getStreetName());
		r.column("suiteIdentifier").set(vo.getSuiteIdentifier());
	}
	
	
	// AddressPostalExtendedVO //

	public void setValues_AddressPostalExtendedVO(Row r, AddressPostalExtendedVO vo) {
		// Both parts are fetched first and must be non-null, since the helpers read their fields
		// at once.
		AddressPostalVO avo = vo.getAddressPostal();
		PointVO pvo = vo.getAddressAccessLocation();
		
		setValues_AddressPostalVO(r, avo);
		setValues_PointVO1(r, pvo);
	}

	
	// AddressSpecificVO //
	
	public void setValues_AddressSpecificVO(Row r, AddressSpecificVO vo) {
		// Writes the same five names addRowMetaData_AddressSpecificVO declares.
		r.column("floorIdentifier").set(vo.getFloorIdentifier());
		r.column("municipalityCode").set(vo.getMunicipalityCode());
		r.column("streetBuildingIdentifier").set(vo.getStreetBuildingIdentifier());
		r.column("streetCode").set(vo.getStreetCode());
		r.column("suiteIdentifier").set(vo.getSuiteIdentifier());
	}	
	
	
	// AddressAccessVO //	

	public void setValues_AddressAccessVO(Row r, AddressAccessVO vo) {
		// The location goes to x1, y1, srs1, so the row must also hold the point columns that
		// addRowMetaData_AddressAccessVO adds.
		r.column("municipalityCode").set(vo.getMunicipalityCode());
		r.column("streetBuildingIdentifier").set(vo.getStreetBuildingIdentifier());
		r.column("streetCode").set(vo.getStreetCode());
		
		setValues_PointVO1(r, vo.getAddressAccessLocation());
	}
	
	
	// AddressCompleteVO //

	public void setValues_AddressCompleteVO(Row r, AddressCompleteVO vo) {
		// Access columns are written before postal ones, so for streetBuildingIdentifier, which
		// both write, the postal value is the last one set.
		AddressAccessVO avo = vo.getAddressAccess();
		AddressPostalVO pvo = vo.getAddressPostal();
		
		setValues_AddressAccessVO(r, avo);
		setValues_AddressPostalVO(r, pvo);
	}
	
	
	// CadastralDistrictVO //
	
	public void setValues_CadastralDistrictVO(Row r, CadastralDistrictVO vo) {
		// Writes the three names addRowMetaData_CadastralDistrictVO declares.
		r.column("cadastralDistrictIdentifier").set(vo.getCadastralDistrictIdentifier());
		r.column("cadastralDistrictName").set(vo.getCadastralDistrictName());
		r.column("municipalityCode").set(vo.getMunicipalityCode());
	}	

	
	// DistrictVO //
	
	public void setValues_DistrictVO(Row r, DistrictVO vo) {
		// The district location must be non-null; it fills all six bounding-box columns.
		r.column("districtName").set(vo.getDistrictName());
		r.column("postCodeIdentifier").set(vo.getPostCodeIdentifier());
		
		setValues_BoundingBoxVO(r, vo.getDistrictLocation());
	}	
	
	
	// MinorLandRegistryVO //
	
	public void setValues_MinorLandRegistryVO(Row r, MinorLandRegistryVO vo) {
		// Called directly or through setValues_RealPropertyVO with that object's nested land
		// registry.
		r.column("landRegistryIdentifier").set(vo.getLandRegistryIdentifier());
		r.column("cadastralDistrictIdentifier").set(vo.getCadastralDistrictIdentifier());
		r.column("cadastralDistrictName").set(vo.getCadastralDistrictName());
	}	
	
	
	// MunicipalityVO //
	
	public void setValues_MunicipalityVO(Row r, MunicipalityVO vo) {
		// The municipality location fills the six bounding-box columns after the four text
		// columns.
		r.column("regionCode").set(vo.getRegionCode());
		r.column("regionName").set(vo.getRegionName());
		r.column("municipalityCode").set(vo.getMunicipalityCode());
		r.column("municipalityName").set(vo.getMunicipalityName());
		
		setValues_BoundingBoxVO(r, vo.getMunicipalityLocation());
	}	
	

	// NearestAddressVO //

	public void setValues_NearestAddressVO(Row r, NearestAddressVO vo) {
		// The address, its location and the distance must all be non-null, as each helper reads
		// its argument's getters.
		setValues_AddressVO(r, vo.getAddress());
		setValues_PointVO1(r, vo.getAddressLocation());
		setValues_DistanceVO(r, vo.getAddressDistance());
	}	
	
	
	// AddressVO ///
	
	public void setValues_AddressVO(Row r, AddressVO vo) {
		// Writes only AddressVO's five names, without floor or suite.
		r.column("districtName").set(vo.getDistrictName());
		r.column("districtSubDivisionIdentifier").set(vo.getDistrictSubDivisionIdentifier());
		r.column("postCodeIdentifier").set(vo.getPostCodeIdentifier());
		r.column("streetBuildingIdentifier").set(vo.getStreetBuildingIdentifier());
		r.column("streetName").set(vo.getStreetName());		
	}
	
	
	// DistanceVO ///
	
	public void setValues_DistanceVO(Row r, DistanceVO vo) {
		// Used by the nearest-address setter as its last step.
		r.column("distance").set(vo.getDistance());
	}
	
	
	// ParishVO //	
	
	public void setValues_ParishVO(Row r, ParishVO vo) {
		// The parish location must be non-null, since the bounding-box setter reads both of its
		// points.
		r.column("parishCode").set(vo.getParishCode());
		r.column("parishName").set(vo.getParishName());
		
		setValues_BoundingBoxVO(r, vo.getParishLocation());
	}	
	
	
	// PlaceVO //
	
	public void setValues_PlaceVO(Row r, PlaceVO vo) {
		// Writes placeCategory and placeName, then the six bounding-box columns from the place
		// location.
		r.column("placeCategory").set(vo.getPlaceCategory());
		r.column("placeName").set(vo.getPlaceName());
		
		setValues_BoundingBoxVO(r, vo.getPlaceLocation());
	}	
	
	
	// PlaceCategoryVO //
	
	public void setValues_PlaceCategoryVO(Row r, PlaceCategoryVO vo) {
		// Only placeCategory is written; the row may come from either the PlaceVO or the
		// PlaceCategoryVO metadata.
		r.column("placeCategory").set(vo.getPlaceCategory());
	}			
	
	
	// StreetVO //
	
	public void setValues_StreetVO(Row r, StreetVO vo) {
		// Five text columns, then the street location into the bounding-box columns.
		r.column("municipalityCode").set(vo.getMunicipalityCode());
		r.column("streetCode").set(vo.getStreetCode());
		r.column("streetName").set(vo.getStreetName());
		r.column("districtSubDivisionIdentifier").set(vo.getDistrictSubDivisionIdentifier());
		r.column("postCodeIdentifier").set(vo.getPostCodeIdentifier());
		
		setValues_BoundingBoxVO(r, vo.getStreetLocation());
	}	
	
	
	// StreetWPVO //
	
	public void setValues_StreetWPVO(Row r, StreetWPVO vo) {
		// Same shape as setValues_StreetVO plus four presentation columns.
		r.column("districtSubDivisionIdentifier").set(vo.getDistrictSubDivisionIdentifier());
		r.column("municipalityCode").set(vo.getMunicipalityCode());
		r.column("postCodeIdentifier").set(vo.getPostCodeIdentifier());
		r.column("streetCode").set(vo.getStreetCode());
		r.column("streetName").set(vo.getStreetName());
		r.column("streetPresentation1").set(vo.getStreetPresentation1());
		r.column("streetPresentation2").set(vo.getStreetPresentation2());
		r.column("streetPresentation3").set(vo.getStreetPresentation3());
		r.column("streetPresentation4").set(vo.getStreetPresentation4());
		
		setValues_BoundingBoxVO(r, vo.getStreetLocation());
	}	
	
	
	// RealPropertyVO //	
	
	protected void setValues_RealPropertyVO(Row r, RealPropertyVO vo) {
		// getLandRegistry() must be non-null, since the minor land registry setter reads its
		// fields.
		r.column("kmsValuationPropertyIdentifier").set(vo.getKmsValuationPropertyIdentifier());
		r.column("realPropertyNumber").set(vo.getRealPropertyNumber());
		
		setValues_MinorLandRegistryVO(r, vo.getLandRegistry());
	}	
	
	
	// LandRegistryVO //	
	
	protected void setValues_LandRegistryVO(Row r, LandRegistryVO vo) {
		// Numeric area values and text codes alike are passed to set as returned; only the
		// location goes through the null-testing point setters.
		r.column("areaCalculatingMethod").set(vo.getAreaCalculatingMethod());
		r.column("cadastralDistrictIdentifier").set(vo.getCadastralDistrictIdentifier());
		r.column("cadastralDistrictName").set(vo.getCadastralDistrictName());
		r.column("coastProtectionRegistrationArea").set(vo.getCoastProtectionRegistrationArea());
		r.column("coastProtectionRegistrationCode").set(vo.getCoastProtectionRegistrationCode());
		r.column("duneProtectionRegistrationArea").set(vo.getDuneProtectionRegistrationArea());
		r.column("duneProtectionRegistrationCode").set(vo.getDuneProtectionRegistrationCode());
		r.column("kmsValuationPropertyIdentifier").set(vo.getKmsValuationPropertyIdentifier());
		r.column("landInterestRegistrationCode").set(vo.getLandInterestRegistrationCode());
		r.column("landRegistryArea").set(vo.getLandRegistryArea());
		r.column("landRegistryIdentifier").set(vo.getLandRegistryIdentifier());
		
		setValues_BoundingBoxVO(r, vo.getLandRegistryLocation());
		
		r.column("landRegistryNoteText").set(vo.getLandRegistryNoteText());
		r.column("leaseRegistrationCode").set(vo.getLeaseRegistrationCode());
		r.column("locationNote").set(vo.getLocationNote());
		r.column("municipalityCode").set(vo.getMunicipalityCode());		
		r.column("municipalityName").set(vo.getMunicipalityName());		
		r.column("notering").set(vo.getNotering());
		r.column("numberOfPlots").set(vo.getNumberOfPlots());
		r.column("plotIdentifier").set(vo.getPlotIdentifier());
		r.column("protectedForestRegistrationArea").set(vo.getProtectedForestRegistrationArea());
		r.column("protectedForestRegistrationCode").set(vo.getProtectedForestRegistrationCode());
		r.column("realPropertyNumber").set(vo.getRealPropertyNumber());
		r.column("roadArea").set(vo.getRoadArea());
		r.column("roadAreaCalculatingMethodCode").set(vo.getRoadAreaCalculatingMethodCode());
		r.column("waterArea").set(vo.getWaterArea());
		r.column("waterAreaCalculatingMethod").set(vo.getWaterAreaCalculatingMethod());
	}		
}
