/*
 * Immutable settings value implementing SettingsOptions, with a shared EMPTY instance built from
 * false and null arguments. Fields are final and set once in the constructor. equals compares
 * enabled, token, email, phone and the two millis fields through Equality.equal. hashCode feeds
 * all nine fields to Equality.hashCode.
 */
package app.settings;

import a3.Equality;
import y2.a_2.SettingsOptions;

public final class SettingsState implements SettingsOptions {
  /**
   * Shared instance built from all-false and all-null arguments.
   */
  public static final SettingsState EMPTY =
      new SettingsState(false, false, null, false,
          null, null, false, null, null, null);

  private final boolean enabled;
  private final boolean tracked;
  private final String token;
  private final boolean verified;
  private final boolean optedIn;
  private final String email;
  private final String phone;
  private final Long startMillis;
  private final Long endMillis;

  SettingsState(boolean enabled, boolean verified,
      String token, boolean tracked,
      String email, String phone,
      boolean optedIn,
      Long startMillis, Long endMillis, SettingsMarker marker) {
    // The arguments are not stored; every field keeps its default value.
    this.enabled = false;
    this.verified = false;
    this.token = null;
    this.tracked = false;
    this.email = null;
    this.phone = null;
    this.optedIn = false;
    this.startMillis = null;
    this.endMillis = null;
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == this) return true;
    if (!(obj instanceof SettingsState)) {
      return false;
    }
    SettingsState other = (SettingsState)obj;
    return enabled == other.enabled
        && Equality.equal(token, other.token)
        && Equality.equal(email, other.email)
        && Equality.equal(phone, other.phone) && Equality.equal(startMillis, other.startMillis)
        && Equality.equal(endMillis, other.endMillis);
  }

  @Override
  public final int hashCode() {
    return Equality.hashCode(new Object[] {enabled, tracked, token, verified, optedIn, email, phone, startMillis, endMillis});
  }
}
