// Stand-in for the host platform's account directory: this machine has one account, that of the default request
// context ("iscb").
package kd.bos.dc.utils;

import java.util.Collections;
import java.util.List;

import kd.bos.dc.api.model.Account;

public class AccountUtils {
	private static Account local() {
		return new Account("iscb", "iscb", "iscb");
	}

	public static Account getAccountById(String accountId) {
		Account a = local();
		return a.getAccountId().equals(accountId) ? a : null;
	}

	public static List<Account> getAllAccountsOfCurrentEnv() {
		return Collections.singletonList(local());
	}
}
