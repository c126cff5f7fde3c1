/*
 * Part of the stand-in for the cloud server (see CloudServer): an account, as the server keeps it
 * in memory.
 */
package standin.server;

public final class Account {

    public final String id;
    public String name;
    public String mailAddress;
    /** The name of the account's picture among the server's images, or null. */
    public String imageName;
    /** 1 when other accounts may see the mail address. */
    public int mailIsPublishing;
    public int facebookIsPublishing;
    /** 1 Japanese, 2 English, as the app sends it; -1 when not given. */
    public int language = -1;

    public Account(String id, String name, String mailAddress) {
        this.id = id;
        this.name = name;
        this.mailAddress = mailAddress;
    }
}
