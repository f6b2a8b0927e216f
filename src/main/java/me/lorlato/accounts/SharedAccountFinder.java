package me.lorlato.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the other installed apps signed like this one, which share its accounts, and the last
 * of the accounts that the device lets this app see.
 */
public final class SharedAccountFinder {
  private final Context context;

  public SharedAccountFinder(Context context) {
    this.context = context;
  }

  public final List<String> getPackageNames() {
    PackageManager pm = context.getPackageManager();
    String own = context.getPackageName();
    List<String> names = new ArrayList<String>();
    // Flags 0: only the package names are read.
    for (PackageInfo info : pm.getInstalledPackages(0)) {
      // The app itself is left out. Any result other than SIGNATURE_MATCH, including an unknown
      // package, is skipped.
      if (!own.equals(info.packageName)
          && pm.checkSignatures(own, info.packageName) == PackageManager.SIGNATURE_MATCH) {
        names.add(info.packageName);
      }
    }
    return names;
  }

  /**
   * Null when no account is visible to this app.
   */
  public final String getLastLoggedInUser() {
    Account[] accounts = AccountManager.get(context).getAccounts();
    // The last in the order the account manager returns them. An empty array gives null.
    return accounts.length == 0 ? null : accounts[accounts.length - 1].name;
  }
}
