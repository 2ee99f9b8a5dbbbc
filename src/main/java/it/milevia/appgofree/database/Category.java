/*
 * Immutable category record of id, name and icon. Callers can build one only through the static
 * create factory, because the constructor is private.
 */
package it.milevia.appgofree.database;

public final class Category {

    public final long   id;     //id_category
    public final String name;   //Category name
    public final String icon;   //Category icon

    private Category(long id, String name, String icon) {

        this.id = id;
        this.name = name;
        this.icon = icon;

    }

    public static Category create(long id, String name, String icon){
        return new Category(id, name, icon);
    }

}
