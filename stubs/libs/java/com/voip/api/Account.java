// Stand-in for the maker's messaging SDK (com.voip.api), which no registry serves: the signed-in chat account.
package com.voip.api;

public class Account {
    public String id;
    /** The IM relay token. */
    public String imToken;
    public String password;

    public Account(String id, String imToken, String password) {
        this.id = id;
        this.imToken = imToken;
        this.password = password;
    }

    public String getId() {
        return id;
    }
}
