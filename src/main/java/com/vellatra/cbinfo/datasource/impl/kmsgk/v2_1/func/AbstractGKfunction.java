/*
 * Builds column layouts for the GeoKeys value objects and copies those objects' values into rows
 * with the same column names. Each addRowMetaData_X method has a matching setValues_X method, and
 * the setter looks up columns by name, so a row must come from metadata that the paired add method
 * filled first. Larger objects reuse smaller ones. For example, a bounding box is two points, and
 * a district adds its bounding box after its own fields. The getInput helpers read request
 * parameters from an input row and return a fallback when a column is absent.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.AddressPostalExtendedVO;
import dk.evvania.kortforsyningen.AddressPostalVO;
import dk.evvania.kortforsyningen.AddressSpecificVO;
import dk.evvania.kortforsyningen.AddressVO;
import dk.evvania.kortforsyningen.BoundingBoxVO;
import dk.evvania.kortforsyningen.CadastralDistrictVO;
import dk.evvania.kortforsyningen.DistanceVO;
import dk.evvania.kortforsyningen.DistrictVO;
import dk.evvania.kortforsyningen.LandRegistryVO;
import dk.evvania.kortforsyningen.MinorLandRegistryVO;
import dk.evvania.kortforsyningen.MunicipalityVO;
import dk.evvania.kortforsyningen.NearestAddressVO;
import dk.evvania.kortforsyningen.ParishVO;
import dk.evvania.kortforsyningen.PlaceVO;
import dk.evvania.kortforsyningen.PointVO;
import dk.evvania.kortforsyningen.RealPropertyVO;
import dk.evvania.kortforsyningen.StreetVO;

import java.math.BigDecimal;

/**
 * Base class for the GK functions, such as FuncAddressAccess and FuncAddressPostal, which build
 * their input and output rows from these helpers.
 */
public class AbstractGKfunction
{

	/**
	 * Adds six columns: x1, y1, srs1 for the first corner, then x2, y2, srs2 for the second.
	 * District, municipality, parish, place, street and land registry layouts all embed this
	 * block.
	 */
	protected void addRowMetaData_BoundingBoxVO(RowMetadata rmd)
	{
		addRowMetaData_PointVO1(rmd);
		addRowMetaData_PointVO2(rmd);

	}

	/**
	 * The "1" suffix keeps this point's columns apart from the "2" columns, so two points fit in
	 * one row. Single-point objects also use this set.
	 */
	protected void addRowMetaData_PointVO1(RowMetadata rmd)
	{
		rmd.add(new ColumnMetadata("x1", 2));
		rmd.add(new ColumnMetadata("y1", 2));
		rmd.add(new ColumnMetadata("srs1", 5));

	}

	protected void addRowMetaData_PointVO2(RowMetadata rmd)
	{
		rmd.add(new ColumnMetadata("x2", 2));
		rmd.add(new ColumnMetadata("y2", 2));
		rmd.add(new ColumnMetadata("srs2", 5));

	}

	/**
	 * Adds the seven postal address columns, in the same order and with the same names that
	 * setValues_AddressPostalVO writes.
	 */
	protected void addRowMetaData_AddressPostalVO(RowMetadata rmd)
	{
		rmd.add(new ColumnMetadata("districtName", 5));
		rmd.add(new ColumnMetadata("districtSubDivisionIdentifier", 5));
		rmd.add(new ColumnMetadata("floorIdentifier", 5));
		rmd.add(new ColumnMetadata("postCodeIdentifier", 5));
		rmd.add(new ColumnMetadata("streetBuildingIdentifier", 5));
		rmd.add(new ColumnMetadata("streetName", 5));
		rmd.add(new ColumnMetadata("suiteIdentifier", 5));
	}

	/**
	 * Adds the seven postal columns, then the access point as x1/y1/srs1, giving ten columns.
	 */
	protected void addRowMetaData_AddressPostalExtendedVO(RowMetadata rmd)
	{
		addRowMetaData_AddressPostalVO(rmd);
		addRowMetaData_PointVO1(rmd);

	}

	/**
	 * Adds five address columns. This is the postal set without floor and suite, matching
	 * setValues_AddressVO.
	 */
	protected void addRowMetaData_AddressVO(RowMetadata rmd)
	{
		rmd.add(new ColumnMetadata("districtName", 5));
		rmd.add(new ColumnMetadata("districtSubDivisionIdentifier", 5));
		rmd.add(new ColumnMetadata("postCodeIdentifier", 5));
		rmd.add(new ColumnMetadata("streetBuildingIdentifier", 5));
		rmd.add(new ColumnMetadata("streetName", 5));

	}

	protected void addRowMetaData_AddressSpecificVO(RowMetadata rmd)
	{
		rmd.add(new ColumnMetadata("floorIdentifier", 5));
		rmd.add(new ColumnMetadata("municipalityCode", 5));
		rmd.add(new ColumnMetadata("streetBuildingIdentifier", 5));
		rmd.add(new ColumnMetadata("streetCode", 5));
		rmd.add(new ColumnMetadata("suiteIdentifier", 5));

	}

	/**
	 * distanceUnit is always filled with an empty string by setValues_DistanceVO, so only distance
	 * carries data.
	 */
	protected void addRowMetaData_DistanceVO(RowMetadata rmd)
	{
		rmd.add(new ColumnMetadata("distanceUnit", 5));
		rmd.add(new ColumnMetadata("distance", 3));

	}

	protected void addRowMetaData_MinorLandRegistryVO(RowMetadata rmd)
	{
		rmd.add(new ColumnMetadata("landRegistryIdentifier", 5));
		rmd.add(new ColumnMetadata("cadastralDistrictIdentifier", 5));
		rmd.add(new ColumnMetadata("cadastralDistrictName", 5));

	}

	/**
	 * There is no setValues counterpart here, because FuncAddressAccess.parse writes these three
	 * columns and the point itself.
	 */
	protected void addRowMetaData_AddressAccessVO(RowMetadata rmd)
	{
		rmd.add(new ColumnMetadata("municipalityCode", 5));
		rmd.add(new ColumnMetadata("streetBuildingIdentifier", 5));
		rmd.add(new ColumnMetadata("streetCode", 5));
		addRowMetaData_PointVO1(rmd);
	}

	protected void addRowMetaData_CadastralDistrictVO(RowMetadata rmd)
	{
		rmd.add(new ColumnMetadata("cadastralDistrictIdentifier", 5));
		rmd.add(new ColumnMetadata("cadastralDistrictName", 5));
		rmd.add(new ColumnMetadata("municipalityCode", 5));
	}

	protected void addRowMetaData_DistrictVO(RowMetadata rmd)
	{
		rmd.add(new ColumnMetadata("districtName", 5));
		rmd.add(new ColumnMetadata("postCodeIdentifier", 5));
		addRowMetaData_BoundingBoxVO(rmd);
	}

	protected void addRowMetaData_MunicipalityVO(RowMetadata rmd)
	{
		rmd.add(new ColumnMetadata("countyCode", 5));
		rmd.add(new ColumnMetadata("countyName", 5));
		rmd.add(new ColumnMetadata("municipalityCode", 5));
		rmd.add(new ColumnMetadata("municipalityName", 5));
		addRowMetaData_BoundingBoxVO(rmd);
	}

	/**
	 * Adds the five address columns, then x1/y1/srs1, then the two distance columns: ten columns
	 * in the order setValues_NearestAddressVO fills them.
	 */
	protected void addRowMetaData_NearestAddressVO(RowMetadata rmd)
	{

		addRowMetaData_AddressVO(rmd);
		addRowMetaData_PointVO1(rmd);
		addRowMetaData_DistanceVO(rmd);

	}

	protected void addRowMetaData_ParishVO(RowMetadata rmd)
	{
		rmd.add(new ColumnMetadata("parishCode", 5));
		rmd.add(new ColumnMetadata("parishName", 5));
		addRowMetaData_BoundingBoxVO(rmd);
	}

	protected void addRowMetaData_PlaceVO(RowMetadata rmd)
	{
		rmd.add(new ColumnMetadata("placeCategory", 5));
		rmd.add(new ColumnMetadata("placeName", 5));
		addRowMetaData_BoundingBoxVO(rmd);
	}

	protected void addRowMetaData_StreetVO(RowMetadata rmd)
	{
		rmd.add(new ColumnMetadata("municipalityCode", 5));
		rmd.add(new ColumnMetadata("streetCode", 5));
		rmd.add(new ColumnMetadata("streetName", 5));
		addRowMetaData_BoundingBoxVO(rmd);
	}

	/**
	 * Adds two property columns plus the three minor land registry columns, five in all.
	 */
	protected void addRowMetaData_RealPropertyVO(RowMetadata rmd)
	{
		rmd.add(new ColumnMetadata("kmsValuationPropertyIdentifier", 5));
		rmd.add(new ColumnMetadata("realPropertyNumber", 5));
		addRowMetaData_MinorLandRegistryVO(rmd);
	}

	/**
	 * Column order follows setValues_LandRegistryVO, with the bounding box inserted straight after
	 * landRegistryIdentifier. Column names shared with other layouts, such as municipalityCode,
	 * mean this layout should not be combined with those in one row.
	 */
	protected void addRowMetaData_LandRegistryVO(RowMetadata rmd)
	{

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

	/**
	 * Returns the column's text, or null when the input row lacks the column. Callers pass that
	 * null on to the facade unchanged.
	 */
	protected String getInput(Row rInput, String colName)
	{
		if (rInput.columnExists(colName))
		{
			return rInput.column(colName).toString();
		} else
			return null;
	}

	/**
	 * An absent column gives -1, so a caller cannot tell a missing column from a stored -1.
	 */
	protected int getInputInt(Row rInput, String colName) {
		if (rInput.columnExists(colName)) {
			return rInput.column(colName).toInt();
		} else
			return -1;
	}


	/**
	 * Built from the double's shortest decimal string, so 0.1 stays 0.1. A null column gives
	 * null.
	 */
	protected BigDecimal getBigDecimal(Column col)
	{
		// For example, a column holding 2.5 yields a BigDecimal of 2.5 with scale 1.
		return col.isNull() ? null : BigDecimal.valueOf(col.toDouble());
	}

	/**
	 * Writes point 1 into the x1 columns and point 2 into the x2 columns. Both points must be
	 * non-null, because the point setters call methods on them.
	 */
	protected void setValues_BoundingBoxVO(Row r, BoundingBoxVO bb)
	{
		setValues_PointVO1(r, bb.getPoint1());
		setValues_PointVO2(r, bb.getPoint2());

	}

	/**
	 * A missing coordinate or SRS becomes a null column rather than 0 or an empty string.
	 * Coordinates pass through doubleValue, so digits beyond double precision are rounded away.
	 */
	protected void setValues_PointVO1(Row r, PointVO pt)
	{
		BigDecimal x = pt.getX();
		BigDecimal y = pt.getY();
		String srs = pt.getSRS();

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

	/**
	 * Same as setValues_PointVO1 but targets x2, y2 and srs2, which only a bounding-box layout
	 * provides.
	 */
	protected void setValues_PointVO2(Row r, PointVO pt)
	{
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

	/**
	 * Unlike the point setters, these values are handed to set without a null check.
	 */
	public void setValues_AddressPostalVO(Row r, AddressPostalVO vo)
	{
		r.column("districtName").set(vo.getDistrictName());
		r.column("districtSubDivisionIdentifier").set(vo.getDistrictSubDivisionIdentifier());
		r.column("floorIdentifier").set(vo.getFloorIdentifier());
		r.column("postCodeIdentifier").set(vo.getPostCodeIdentifier());
		r.column("streetBuildingIdentifier").set(vo.getStreetBuildingIdentifier());
		r.column("streetName").set(vo.getStreetName());
		r.column("suiteIdentifier").set(vo.getSuiteIdentifier());
	}

	/**
	 * Fills the postal columns, then places the access location in x1/y1/srs1. Both parts of vo
	 * must be non-null.
	 */
	public void setValues_AddressPostalExtendedVO(Row r, AddressPostalExtendedVO vo)
	{
		AddressPostalVO avo = vo.getAddressPostal();
		PointVO pvo = vo.getAddressAccessLocation();

		setValues_AddressPostalVO(r, avo);
		setValues_PointVO1(r, pvo);

	}

	public void setValues_AddressSpecificVO(Row r, AddressSpecificVO vo)
	{
		r.column("floorIdentifier").set(vo.getFloorIdentifier());
		r.column("municipalityCode").set(vo.getMunicipalityCode());
		r.column("streetBuildingIdentifier").set(vo.getStreetBuildingIdentifier());
		r.column("streetCode").set(vo.getStreetCode());
		r.column("suiteIdentifier").set(vo.getSuiteIdentifier());
	}

	public void setValues_CadastralDistrictVO(Row r, CadastralDistrictVO vo)
	{
		r.column("cadastralDistrictIdentifier").set(vo.getCadastralDistrictIdentifier());
		r.column("cadastralDistrictName").set(vo.getCadastralDistrictName());
		r.column("municipalityCode").set(vo.getMunicipalityCode());
	}

	/**
	 * Writes the name and post code, then the district's bounding box into the x1 and x2 columns.
	 */
	public void setValues_DistrictVO(Row r, DistrictVO vo)
	{
		r.column("districtName").set(vo.getDistrictName());
		r.column("postCodeIdentifier").set(vo.getPostCodeIdentifier());
		setValues_BoundingBoxVO(r, vo.getDistrictLocation());
	}

	public void setValues_MinorLandRegistryVO(Row r, MinorLandRegistryVO vo)
	{
		r.column("landRegistryIdentifier").set(vo.getLandRegistryIdentifier());
		r.column("cadastralDistrictIdentifier").set(vo.getCadastralDistrictIdentifier());
		r.column("cadastralDistrictName").set(vo.getCadastralDistrictName());
	}

	/**
	 * Writes county and municipality fields, then the municipality bounding box.
	 */
	public void setValues_MunicipalityVO(Row r, MunicipalityVO vo)
	{
		r.column("countyCode").set(vo.getCountyCode());
		r.column("countyName").set(vo.getCountyName());
		r.column("municipalityCode").set(vo.getMunicipalityCode());
		r.column("municipalityName").set(vo.getMunicipalityName());
		setValues_BoundingBoxVO(r, vo.getMunicipalityLocation());
	}

	/**
	 * Writes the address, location and distance parts in layout order. Each part must be non-null,
	 * because the helpers call methods on them.
	 */
	public void setValues_NearestAddressVO(Row r, NearestAddressVO vo)
	{
		setValues_AddressVO(r, vo.getAddress());
		setValues_PointVO1(r, vo.getAddressLocation());
		setValues_DistanceVO(r, vo.getAddressDistance());
	}

	public void setValues_AddressVO(Row r, AddressVO vo)
	{
		r.column("districtName").set(vo.getDistrictName());
		r.column("districtSubDivisionIdentifier").set(vo.getDistrictSubDivisionIdentifier());
		r.column("postCodeIdentifier").set(vo.getPostCodeIdentifier());
		r.column("streetBuildingIdentifier").set(vo.getStreetBuildingIdentifier());
		r.column("streetName").set(vo.getStreetName());
	}

	/**
	 * The value object supplies no unit, so an empty string is written to keep the column filled.
	 */
	public void setValues_DistanceVO(Row r, DistanceVO vo)
	{
		r.column("distanceUnit").set("");// ikke defineret
		r.column("distance").set(vo.getDistance());
	}

	public void setValues_ParishVO(Row r, ParishVO vo)
	{
		r.column("parishCode").set(vo.getParishCode());
		r.column("parishName").set(vo.getParishName());
		setValues_BoundingBoxVO(r, vo.getParishLocation());
	}

	public void setValues_PlaceVO(Row r, PlaceVO vo)
	{
		r.column("placeCategory").set(vo.getPlaceCategory());
		r.column("placeName").set(vo.getPlaceName());
		setValues_BoundingBoxVO(r, vo.getPlaceLocation());
	}

	public void setValues_StreetVO(Row r, StreetVO vo)
	{
		r.column("municipalityCode").set(vo.getMunicipalityCode());
		r.column("streetCode").set(vo.getStreetCode());
		r.column("streetName").set(vo.getStreetName());
		setValues_BoundingBoxVO(r, vo.getStreetLocation());
	}

	/**
	 * Writes two property fields, then the nested land registry's three columns, which must be
	 * non-null.
	 */
	protected void setValues_RealPropertyVO(Row r, RealPropertyVO vo)
	{
		r.column("kmsValuationPropertyIdentifier").set(vo.getKmsValuationPropertyIdentifier());
		r.column("realPropertyNumber").set(vo.getRealPropertyNumber());
		setValues_MinorLandRegistryVO(r, vo.getLandRegistry());

	}

	/**
	 * Writes every column of addRowMetaData_LandRegistryVO, with the bounding box written at the
	 * same position it holds in the layout.
	 */
	protected void setValues_LandRegistryVO(Row r, LandRegistryVO vo)
	{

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
