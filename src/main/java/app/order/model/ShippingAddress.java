/*
 * Copies one address's arguments into public text fields, one or more per value, with the default
 * flag and courier-area fields kept alongside.
 */
package app.order.model;

/**
 * A shipping address. The address screens read it under Indonesian names (nama, telpon, kodePos,
 * ...) and checkout under English ones (name, phone, zip, ...), so the constructor sets both.
 * kode_kecamatan_jnt is not kept.
 */
public class ShippingAddress {
    public String name, nama, phone, telpon, addressId, idProvinsi, idKota, idKecamatan;
    public String detail, alamatDetil, postalCode, zip, kodePos;
    public String province, provinsi, city, kota, district, kecamatan;
    public String destinationCode, jntCity, jntDistrict;
    public boolean isDefault;

    public ShippingAddress(String nama, String telpon, String idAlamat, String idProvinsi, String idKota, String idKecamatan,
                           String alamatDetil, String kodePos, String provinsi, String kota, String kecamatan,
                           boolean isDefault, String kodeKotaJnt, String kotaJnt, String kecamatanJnt, String kodeKecamatanJnt) {
        // Each alias is its own field; changing name after construction leaves nama unchanged, so
        // edits must set both.
        this.name = nama; this.nama = nama;
        this.phone = telpon; this.telpon = telpon;
        this.addressId = idAlamat;
        // Ids stay text; nothing here checks that they match the names in provinsi, kota and
        // kecamatan.
        this.idProvinsi = idProvinsi; this.idKota = idKota; this.idKecamatan = idKecamatan;
        this.detail = alamatDetil; this.alamatDetil = alamatDetil;
        // kodePos feeds three fields: postalCode, zip and kodePos.
        this.postalCode = kodePos; this.zip = kodePos; this.kodePos = kodePos;
        this.province = provinsi; this.provinsi = provinsi;
        this.city = kota; this.kota = kota;
        this.district = kecamatan; this.kecamatan = kecamatan;
        this.isDefault = isDefault;
        // The courier fields come from the last arguments; kodeKotaJnt becomes destinationCode.
        this.destinationCode = kodeKotaJnt; this.jntCity = kotaJnt; this.jntDistrict = kecamatanJnt;
    }
}
