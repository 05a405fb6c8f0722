/*
 * Declares an empty utility class with no fields or methods.
 */
package cnc.cad.netmaster.utils;

public class NetmasterUtils {
}
