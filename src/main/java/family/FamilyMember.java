package family;

/**
 * A family member (a child) the user acts for.
 */
public class FamilyMember {
    private String id;
    private String name;
    private boolean nameless;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isNameless() {
        return nameless;
    }
}
