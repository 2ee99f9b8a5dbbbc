/*
 * Immutable point-of-interest record, created only through the static create factory. Its fields
 * follow the Items table columns, with tel in phone and id_cat in categoryId, except note, which
 * has no column there.
 */
package it.milevia.appgofree.database;

public final class Item {

    public final long   id;
    public final String title;
    public final String description;
    public final int    categoryId;
    public final double latitude;
    public final double longitude;
    public final String phone;
    public final String note;

    private Item(long id, String title, String description, int catId, double lat, double lon, String tel, String note) {

        this.id = id;
        this.title = title;
        this.description = description;
        this.categoryId = catId;
        this.latitude = lat;
        this.longitude = lon;
        this.phone = tel;
        this.note = note;

    }

    public static Item create(long id, String title, String description, int catId, double lat, double lon, String tel, String note) {
        return new Item(id, title, description, catId, lat, lon, tel, note);
    }

}
