/*
 * Turns a map of names to counts into a byte array with standard Java object serialization, for
 * storage as a BLOB.
 */
package cnc.cad.netmaster.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Java serialization of values stored as BLOBs.
 */
public class SerializationUtil {

    /**
     * The map copied into a HashMap and written with ObjectOutputStream.
     */
    public static byte[] serializeMap(Map<String, Long> map) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        try {
            // Copying fixes the written class as HashMap whatever map type is passed; a null map
            // throws from the HashMap constructor.
            out.writeObject(new HashMap<String, Long>(map));
        } finally {
            // Closing flushes the object stream's buffer into the byte array, so toByteArray has
            // to come after it.
            out.close();
        }
        return bytes.toByteArray();
    }
}
