/*
 * A tag name with its row id and use count, matching one row of TagDb's tags table.
 */
package app.db;

public class Tag {

    public int id;
    public String name;
    public int count;

    public Tag() {
    }
    public Tag(int id,String name,int count) {
        this.id = id;
        this.name = name;
        this.count = count;
    }
}
