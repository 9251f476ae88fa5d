/*
 * Plain model for one notification entry, with public fields and matching getters.
 */
package id.co.obnedor.www.larissaapp._models;

/**
 * One entry of the Realtime Database node notifikasi/{uid}. Firebase fills the public fields by
 * name through the no-arg constructor. read holds the text "true" or "false", not a boolean, and
 * kategori is absent on most entries ("reminder" gets its own icons).
 */
public class NotifikasiModel {
    public String title;
    public String tagline;
    public String body;
    /**
     * waktu is a boxed Long, so an entry that has no waktu value reads as null rather than 0.
     */
    public Long waktu;
    public String read;
    public String kategori;

    public NotifikasiModel() {}

    /**
     * The getters return the public fields unchanged and do no conversion.
     */
    public String getTitle() { return title; }
    public String getTagline() { return tagline; }
    public String getBody() { return body; }
    public Long getWaktu() { return waktu; }
    public String getRead() { return read; }
    public String getKategori() { return kategori; }
}
