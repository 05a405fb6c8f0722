/*
 * Checks that JsonUtils reads numbers that are stored as text and falls back to the given default
 * for text that is not a number, an empty key, a null object or a missing key.
 */
package cnc.cad.netmaster.utils;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {
	@Test
	public void readsNumbersOrFallsBackToTheDefault() throws Exception {
		// n holds the text "7", d a real number and s text that is not a number.
		JSONObject json = new JSONObject("{\"n\":\"7\",\"d\":2.5,\"s\":\"x\"}");
		assertEquals(Integer.valueOf(7), JsonUtils.getInteger(json, "n", -1));
		assertEquals(Integer.valueOf(-1), JsonUtils.getInteger(json, "s", -1));
		assertEquals(Integer.valueOf(-1), JsonUtils.getInteger(json, "", -1));
		assertEquals(Integer.valueOf(-1), JsonUtils.getInteger(null, "n", -1));
		assertEquals(2.5, JsonUtils.getDouble(json, "d", 0.0), 0);
		assertEquals(0.0, JsonUtils.getDouble(json, "missing", 0.0), 0);
	}
}
