/*
 * Plain holder for an id and name pair plus a public selected flag; the DAO classes here fill it.
 */
package app.db2;

public class Edition {

    private String id;
    private String name;

    public boolean selected;

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

}
