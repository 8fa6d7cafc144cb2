/*
 * Stand-in for the older geo-key web service's value object LandRegistryVO (outside code that no
 * registry serves), with the values the 2.1 functions read.
 */
package dk.evvania.kortforsyningen;

public class LandRegistryVO {
    String areaCalculatingMethod;
    String cadastralDistrictIdentifier;
    String cadastralDistrictName;
    Integer coastProtectionRegistrationArea;
    String coastProtectionRegistrationCode;
    Integer duneProtectionRegistrationArea;
    String duneProtectionRegistrationCode;
    String kmsValuationPropertyIdentifier;
    String landInterestRegistrationCode;
    Integer landRegistryArea;
    String landRegistryIdentifier;
    BoundingBoxVO landRegistryLocation;
    String landRegistryNoteText;
    String leaseRegistrationCode;
    String locationNote;
    String municipalityCode;
    String municipalityName;
    String notering;
    Integer numberOfPlots;
    String plotIdentifier;
    Integer protectedForestRegistrationArea;
    String protectedForestRegistrationCode;
    String realPropertyNumber;
    Integer roadArea;
    String roadAreaCalculatingMethodCode;
    Integer waterArea;
    String waterAreaCalculatingMethod;

    public String getAreaCalculatingMethod() {
        return areaCalculatingMethod;
    }

    public String getCadastralDistrictIdentifier() {
        return cadastralDistrictIdentifier;
    }

    public String getCadastralDistrictName() {
        return cadastralDistrictName;
    }

    public Integer getCoastProtectionRegistrationArea() {
        return coastProtectionRegistrationArea;
    }

    public String getCoastProtectionRegistrationCode() {
        return coastProtectionRegistrationCode;
    }

    public Integer getDuneProtectionRegistrationArea() {
        return duneProtectionRegistrationArea;
    }

    public String getDuneProtectionRegistrationCode() {
        return duneProtectionRegistrationCode;
    }

    public String getKmsValuationPropertyIdentifier() {
        return kmsValuationPropertyIdentifier;
    }

    public String getLandInterestRegistrationCode() {
        return landInterestRegistrationCode;
    }

    public Integer getLandRegistryArea() {
        return landRegistryArea;
    }

    public String getLandRegistryIdentifier() {
        return landRegistryIdentifier;
    }

    public BoundingBoxVO getLandRegistryLocation() {
        return landRegistryLocation;
    }

    public String getLandRegistryNoteText() {
        return landRegistryNoteText;
    }

    public String getLeaseRegistrationCode() {
        return leaseRegistrationCode;
    }

    public String getLocationNote() {
        return locationNote;
    }

    public String getMunicipalityCode() {
        return municipalityCode;
    }

    public String getMunicipalityName() {
        return municipalityName;
    }

    public String getNotering() {
        return notering;
    }

    public Integer getNumberOfPlots() {
        return numberOfPlots;
    }

    public String getPlotIdentifier() {
        return plotIdentifier;
    }

    public Integer getProtectedForestRegistrationArea() {
        return protectedForestRegistrationArea;
    }

    public String getProtectedForestRegistrationCode() {
        return protectedForestRegistrationCode;
    }

    public String getRealPropertyNumber() {
        return realPropertyNumber;
    }

    public Integer getRoadArea() {
        return roadArea;
    }

    public String getRoadAreaCalculatingMethodCode() {
        return roadAreaCalculatingMethodCode;
    }

    public Integer getWaterArea() {
        return waterArea;
    }

    public String getWaterAreaCalculatingMethod() {
        return waterAreaCalculatingMethod;
    }
}
