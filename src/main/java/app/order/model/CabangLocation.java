/*
 * Plain bean whose four text fields are read and written only through paired getters and setters,
 * with no checks between them.
 */
package app.order.model;

/**
 * A clinic branch on the map. No constructor arguments: the map screen fills it through the
 * setters. Latitude and longitude are kept as text.
 */
public class CabangLocation {
    /**
     * All four are null until set, so a reader must handle a branch whose coordinates were never
     * filled.
     */
    private String kodeCabang, namaCabang, latitude, longitude;

    public String getKodeCabang() { return kodeCabang; }
    public void setKodeCabang(String kodeCabang) { this.kodeCabang = kodeCabang; }
    public String getNamaCabang() { return namaCabang; }
    public void setNamaCabang(String namaCabang) { this.namaCabang = namaCabang; }
    public String getLatitude() { return latitude; }
    public void setLatitude(String latitude) { this.latitude = latitude; }
    public String getLongitude() { return longitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }
}
