// Stand-in for a sign-in service's client settings: the account a client acts for.
package client;

public final class ClientConfig {

    private final String accountName;

    public ClientConfig(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountName() {
        return accountName;
    }
}
