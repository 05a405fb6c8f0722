package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.app;
import static org.junit.Assert.assertNotNull;

import cnc.cad.netmaster.data.FootprintRecord;
import cnc.cad.netmaster.data.SpeedTestResult;
import cnc.cad.netmaster.helper.FootprintHelper;
import cnc.cad.netmaster.helper.SpeedTestHelper;
import cnc.cad.netmaster.service.SpeedTestDao;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Shared steps of the start tests (launch, guide, main screen; with AppFlow's waits and screens): a
 * speed test stored the way SpeedTestActivity stores a finished one.
 */
final class StartFlow {
	private StartFlow() {
	}

	/** A finished speed test of this device, stored as SpeedTestActivity stores it; returns its footprint. */
	static FootprintRecord speedTest(String uid, double speed, long time) {
		SpeedTestResult result = new SpeedTestResult();
		result.setTestId(UUID.randomUUID().toString());
		result.setName(uid);
		result.setTimestamp(time);
		result.setIsp("电信");
		result.setAccessType("4G");
		result.setRank(80);
		SpeedTestResult.Detail detail = new SpeedTestResult.Detail();
		detail.name = "127.0.0.1";
		detail.address = "上海电信";
		detail.downSpeed = speed;
		detail.upSpeed = speed / 3;
		detail.rtt = 12;
		detail.lossRate = "0%";
		result.setDetails(new ArrayList<>(List.of(detail)));
		result.setSpeed(speed);
		new SpeedTestDao().insertTestResult(result);
		SpeedTestHelper.getInstance().saveSpeed(app(), speed, uid, time);
		FootprintRecord record = new FootprintHelper().saveFootprint(result);
		assertNotNull(record);
		return record;
	}
}
