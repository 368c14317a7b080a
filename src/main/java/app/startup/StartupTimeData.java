/*
 * Immutable holder of three startup clock readings, equal to any StartupTime with the same three
 * values.
 */
package app.startup;

final class StartupTimeData extends StartupTime {
  private final long epochMillis;
  private final long elapsedRealtime;
  private final long uptimeMillis;

  StartupTimeData(long epochMillis, long elapsedRealtime, long uptimeMillis) {
    this.epochMillis = epochMillis;
    this.elapsedRealtime = elapsedRealtime;
    this.uptimeMillis = uptimeMillis;
  }

  @Override
  public long getEpochMillis() {
    return epochMillis;
  }

  @Override
  public long getElapsedRealtime() {
    return elapsedRealtime;
  }

  @Override
  public long getUptimeMillis() {
    return uptimeMillis;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    } else if (o instanceof StartupTime) {
      StartupTime other = (StartupTime) o;
      return epochMillis == other.getEpochMillis() && elapsedRealtime == other.getElapsedRealtime() && uptimeMillis == other.getUptimeMillis();
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Each long is folded to an int by XOR-ing its high and low halves; for 2^32 + 1 that is (2^32
    // + 1) ^ 1 = 2^32, which casts to 0. Each fold is mixed into the running value by multiplying
    // by 1000003.
    int h = 1000003;
    h ^= (int) (epochMillis ^ (epochMillis >>> 32));
    h *= 1000003;
    h ^= (int) (elapsedRealtime ^ (elapsedRealtime >>> 32));
    h *= 1000003;
    h ^= (int) (uptimeMillis ^ (uptimeMillis >>> 32));
    return h;
  }

  @Override
  public String toString() {
    return "StartupTime{epochMillis="
        + epochMillis
        + ", elapsedRealtime="
        + elapsedRealtime
        + ", uptimeMillis="
        + uptimeMillis
        + "}";
  }
}
