package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@Test
	public void feedbackReachesTheServerAndTheContactIsKept() {
		FeedbackActivity feedback = open(main().get(), R.id.ll_slidemenu_feedback, FeedbackActivity.class);
		String message = "测速页面很好用 " + System.nanoTime();
		// a control character is no valid XML text: it is stripped before sending
		type(feedback, R.id.et_feedback_content, message + "\u0007");
		type(feedback, R.id.et_feedback_contact, "13800000000");
		long mark = logMark();
		feedback.findViewById(R.id.btn_test_point).performClick();
		waitFor("the reply", feedback::isFinishing);
		assertEquals(string(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
		waitFor("the server's record", () -> logSince(mark).contains("(13800000000): " + message + "\n"));

		FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		assertEquals("13800000000", text(again, R.id.et_feedback_contact));
	}

	@Test
	public void emptyMessageIsNotSentAndABlankOneIsRefused() {
		FeedbackActivity feedback = open(main().get(), R.id.ll_slidemenu_feedback, FeedbackActivity.class);
		type(feedback, R.id.et_feedback_contact, "13800000000");
		feedback.findViewById(R.id.btn_test_point).performClick();
		assertEquals(string(R.string.enter_feedback_content), ShadowToast.getTextOfLatestToast());

		type(feedback, R.id.et_feedback_content, "   ");
		feedback.findViewById(R.id.btn_test_point).performClick();
		waitFor("the server's answer", () -> string(R.string.feedback_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(feedback.isFinishing());
	}

	@Test
	public void contactMustBeAPhoneQqNumberOrMail() {
		FeedbackActivity feedback = open(main().get(), R.id.ll_slidemenu_feedback, FeedbackActivity.class);
		type(feedback, R.id.et_feedback_content, "message");
		String[][] cases = {{"", string(R.string.enter_contact)}, {"12345", string(R.string.enter_qq_phone_num)},
				{"123456789012", string(R.string.enter_qq_phone_num)}, {"23800000000", string(R.string.enter_phone_num)},
				{"me@example", string(R.string.enter_right_contact)}};
		for (String[] c : cases) {
			type(feedback, R.id.et_feedback_contact, c[0]);
			feedback.findViewById(R.id.btn_test_point).performClick();
			assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
		}
		type(feedback, R.id.et_feedback_contact, "me@example.com");
		feedback.findViewById(R.id.btn_test_point).performClick();
		waitFor("the reply", feedback::isFinishing);
	}
}
