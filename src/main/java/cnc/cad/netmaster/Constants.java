/*
 * Groups shared string constants; the nested Permission class holds a permission name.
 */
package cnc.cad.netmaster;

public final class Constants {

  /**
   * Permission symbols
   **/
  public static final class Permission {
    public static final String BROADCAST_PERMISSION = "broadcast.permission";
  }

}
