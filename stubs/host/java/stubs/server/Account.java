// Part of the local replacement backend (see StubServer): a patient account, held in memory.
package stubs.server;

public class Account {
    public final String id;
    public final String username;
    public final String password;
    public String firstName;
    public String lastName;
    /** A disabled account may sign in, but the server refuses its requests with 403. */
    public volatile boolean disabled;

    public Account(String id, String username, String password, String firstName, String lastName) {
        this.id = id;
        this.username = username;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
    }
}
