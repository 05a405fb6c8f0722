/*
 * Stand-in for the device's traffic counters (android.net.TrafficStats), which Robolectric answers
 * with UNSUPPORTED (-1): the byte counters of this machine's network interfaces, read from
 * /proc/net/dev. Linux keeps no per-process counters an unprivileged process can read, so this
 * process's own uid gets the totals of every interface but loopback, as a phone counts (the
 * replacement server runs in a network namespace of its own, reached over a veth pair: see
 * stubs/server/start; the app's proxy leg on loopback is not counted), and any other uid gets
 * UNSUPPORTED, as Android answers an app that asks about another app. Named in
 * src/test/resources/robolectric.properties.
 */
package standin;

import android.net.TrafficStats;
import android.os.Process;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

@Implements(TrafficStats.class)
public class ShadowInterfaceTrafficStats extends ShadowTrafficStats {

  // columns after "iface:" in /proc/net/dev: receive bytes is the first, transmit bytes the ninth
  private static final int RX_BYTES = 0;
  private static final int TX_BYTES = 8;

  @Implementation
  protected static long getUidTxBytes(int uid) {
    return uid == Process.myUid() ? interfaceTotal(TX_BYTES) : TrafficStats.UNSUPPORTED;
  }

  @Implementation
  protected static long getUidRxBytes(int uid) {
    return uid == Process.myUid() ? interfaceTotal(RX_BYTES) : TrafficStats.UNSUPPORTED;
  }

  private static long interfaceTotal(int column) {
    try {
      List<String> lines = Files.readAllLines(Paths.get("/proc/net/dev"), StandardCharsets.US_ASCII);
      long total = 0;
      for (String line : lines.subList(2, lines.size())) {
        if (line.substring(0, line.indexOf(':')).trim().equals("lo")) {
          continue;
        }
        String[] fields = line.substring(line.indexOf(':') + 1).trim().split("\\s+");
        total += Long.parseLong(fields[column]);
      }
      return total;
    } catch (Exception e) {
      return TrafficStats.UNSUPPORTED;
    }
  }
}
