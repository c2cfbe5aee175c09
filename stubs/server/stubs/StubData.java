package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in backend's in-memory data, shared by the REST and the signalling stand-ins: the
 * known domains, the accounts and the tokens login issued. Areas of the API keep their own data
 * beside it.
 */
public final class StubData {

    /** A user of the stand-in backend. */
    public static final class Account {
        public final String id;
        public final String account;
        public String password;
        public String name;
        public String phone;
        public String email;
        public String extension;
        public String authenToken;
        public String accessToken;

        Account(String id, String account, String password, String name, String phone, String email, String extension) {
            this.id = id;
            this.account = account;
            this.password = password;
            this.name = name;
            this.phone = phone;
            this.email = email;
            this.extension = extension;
        }
    }

    private static final StubData INSTANCE = new StubData();

    public final List<String> domains = new ArrayList<>();
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();

    private StubData() {
        domains.add("acme");
        add(new Account("1", "agent1", "secret1", "Alice Agent", "0901000001", "alice@acme.example", "101"));
        add(new Account("2", "agent2", "secret2", "Bob Agent", "0901000002", "bob@acme.example", "102"));
    }

    public static StubData get() {
        return INSTANCE;
    }

    public void add(Account account) {
        accounts.put(account.account, account);
    }

    /** Issues fresh tokens for the account. */
    public void issueTokens(Account account) {
        // These tokens never expire and nothing revokes them, but each call replaces the account's
        // earlier pair, so a token handed out before stops resolving in accountForToken and
        // accountForAccessToken.
        account.authenToken = UUID.randomUUID().toString();
        account.accessToken = UUID.randomUUID().toString();
    }

    public Account accountForToken(String authenToken) {
        if (authenToken == null) {
            return null;
        }
        for (Account account : accounts.values()) {
            if (authenToken.equals(account.authenToken)) {
                return account;
            }
        }
        return null;
    }

    public Account accountForAccessToken(String accessToken) {
        if (accessToken == null) {
            return null;
        }
        for (Account account : accounts.values()) {
            if (accessToken.equals(account.accessToken)) {
                return account;
            }
        }
        return null;
    }

    public Account accountById(String id) {
        for (Account account : accounts.values()) {
            if (account.id.equals(id)) {
                return account;
            }
        }
        return null;
    }
}
