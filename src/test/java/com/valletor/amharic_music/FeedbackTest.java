/*
 * Drives FeedbackActivity, reached through the main screen's feedback menu item, against the
 * shared test server, whose requests and feedback lists record what each send delivered. The tests
 * cover the live character counter, the guard against empty text, the fields a successful post
 * carries, the two failure toasts that keep the screen open, and the home button.
 */
package com.valletor.amharic_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FeedbackTest extends AppTestBase {

    /** Opens the Feedback screen from the main screen's menu. */
    private FeedbackActivity open() throws Exception {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_feedback);
        // Robolectric only records the intent that a menu click starts. The intent is therefore
        // taken from the main activity's shadow and built into a FeedbackActivity, which setup()
        // takes through create, start and resume.
        return Robolectric.buildActivity(FeedbackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void typingShowsTheCountAndEmptyTextSendsNothing() throws Exception {
        FeedbackActivity feedback = open();
        feedback.editTextFeedback.setText("Great");
        // Five typed characters against a 255 limit give "5/255".
        assertEquals("5/255", ((TextView) feedback.findViewById(R.id.textViewCharCounter)).getText().toString());
        feedback.editTextFeedback.setText("");
        // The request count is taken before sending, so the later check proves the empty text
        // never reached the server.
        int asked = server.requests.size();
        feedback.sendFeedback(null);
        assertEquals("Please enter your feedback first.", toast());
        // The pause gives a stray background request time to arrive; without it the equal count
        // would prove little.
        Thread.sleep(200);
        assertEquals(asked, server.requests.size());
    }

    @Test
    public void sendPostsTheFeedbackAndClosesOnOk() throws Exception {
        FeedbackActivity feedback = open();
        feedback.editTextFeedback.setText("More tizita please");
        feedback.sendFeedback(null);
        // The post completes later than the call, so the test waits until the activity finishes,
        // which it should do only after an OK answer.
        until(feedback::isFinishing);
        assertEquals("Feedback Sent. thank you for your feedback", toast());
        assertEquals("More tizita please", server.feedback.get(0).get("feedback"));
        // Only the presence of the email field is checked, not its value.
        assertTrue(server.feedback.get(0).containsKey("email"));
        assertEquals(UtilityGetter.getCountryCode(feedback), server.feedback.get(0).get("country"));
    }

    @Test
    public void aRefusalOrNoServerLeavesTheScreenOpenForAnotherTry() throws Exception {
        FeedbackActivity feedback = open();
        ((EditText) feedback.findViewById(R.id.editTextFeedback)).setText(" ");
        server.feedback.clear();
        feedback.sendFeedback(null);
        until(() -> "Unable to send your comment. please try again ".equals(toast()));
        assertFalse(feedback.isFinishing());
        // The progress dialog must be gone after a refusal, or the user could not try again.
        assertFalse(feedback.progressDialog.isShowing());

        // With the server stopped, the next send fails to connect, which has its own toast
        // distinct from a refusal.
        server.stop();
        feedback.sendFeedback(null);
        until(() -> "Unable to send your comment. please check your internet connection".equals(toast()));
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void homeClosesTheScreen() throws Exception {
        FeedbackActivity feedback = open();
        shadowOf(feedback).clickMenuItem(android.R.id.home);
        assertTrue(feedback.isFinishing());
    }
}
