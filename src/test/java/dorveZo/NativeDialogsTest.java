/*
 * Tests NativeDialogs on a Robolectric activity: message boxes, the keyboard input dialog, keeping
 * the screen on, audio focus and the counter. onClick records the which value of every click. When
 * which is 3322, the value Enter reports, it also records the typed text. The show helpers drain
 * the main looper before fetching the latest dialog, because the dialog is not reachable until
 * then.
 */
package dorveZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NativeDialogsTest {

    /**
     * Button slots in the order the labels are given, so the first label goes on the positive
     * button.
     */
    private static final int[] BUTTONS = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final NativeDialogs dialogs = new NativeDialogs(activity);
    private final List<String> calls = new ArrayList<String>();
    /**
     * Only the Enter path reports 3322; button clicks record just their number.
     */
    private final DialogInterface.OnClickListener onClick =
            (dialog, which) -> calls.add(which + (which == 3322 ? " " + dialogs.GetDialogText((AlertDialog) dialog) : ""));
    private final DialogInterface.OnCancelListener onCancel = dialog -> calls.add("cancel");

    /**
     * Called with no labels, buttons is an empty array, which gives a dialog with no buttons.
     */
    private AlertDialog showMessageBox(String... buttons) {
        dialogs.ShowMessageBox("Title", "Text", buttons, onClick, onCancel, 0);
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void messageBoxPressesItsButtonsInPositiveNeutralNegativeOrder() {
        // "Yes" goes on the positive button, "Later" on the neutral one and "No" on the negative
        // one.
        AlertDialog dialog = showMessageBox("Yes", "Later", "No");
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Text", shadowOf(dialog).getMessage().toString());
        String[] labels = {"Yes", "Later", "No"};
        for (int i = 0; i < 3; i++) {
            assertEquals(labels[i], dialog.getButton(BUTTONS[i]).getText().toString());
            dialog.getButton(BUTTONS[i]).performClick();
        }
        ShadowLooper.idleMainLooper();
        // -1, -3 and -2 are Android's BUTTON_POSITIVE, BUTTON_NEUTRAL and BUTTON_NEGATIVE,
        // recorded in click order.
        assertEquals(List.of("-1", "-3", "-2"), calls);
    }

    @Test
    public void messageBoxWithoutButtonsIsLeftWithBack() {
        AlertDialog dialog = showMessageBox();
        for (int which : BUTTONS) {
            // With no labels all three buttons are hidden, so Back is the only way out.
            assertEquals(View.GONE, dialog.getButton(which).getVisibility());
        }
        dialog.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Back reaches only the cancel listener; no click is recorded.
        assertEquals(List.of("cancel"), calls);
    }

    private EditText showKeyboardInput(boolean password) {
        dialogs.ShowKeyboardInput("Name", "Who reads?", "Ann", password, new String[] {"OK", "Cancel"}, onClick, onCancel, 0);
        ShadowLooper.idleMainLooper();
        return (EditText) ShadowAlertDialog.getLatestDialog().findViewById(3322);
    }

    @Test
    public void keyboardInputConfirmsTheTypedTextWithEnter() {
        EditText field = showKeyboardInput(false);
        assertEquals("Ann", field.getText().toString());
        // Input type 1 is InputType.TYPE_CLASS_TEXT.
        assertEquals(1, field.getInputType());
        field.setText("Bob");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Asserted without draining the looper, so Enter reports the typed text straight away.
        assertEquals(List.of("3322 Bob"), calls);
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void keyboardInputHidesAPassword() {
        // 129 is TYPE_CLASS_TEXT (1) combined with TYPE_TEXT_VARIATION_PASSWORD (128).
        assertEquals(129, showKeyboardInput(true).getInputType());
    }

    @Test
    public void keepsTheScreenOnAndLetsItGo() {
        dialogs.setKeepScreenOn(true);
        // The getter is read only after the main looper has been drained.
        ShadowLooper.idleMainLooper();
        assertTrue(dialogs.getKeepScreenOn());
        dialogs.setKeepScreenOn(false);
        ShadowLooper.idleMainLooper();
        assertFalse(dialogs.getKeepScreenOn());
    }

    @Test
    public void requestsAudioFocusAsAskedAndAbandonsIt() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener listener = focusChange -> { };
        assertFalse(dialogs.isMusicActive());
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED,
                dialogs.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN));
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        // Makes the next request take the SDK 18 path. The finally block puts back 35, which the
        // test treats as the runner's SDK, so later tests do not see 18.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            dialogs.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // On SDK 18 an exclusive transient gain reaches the AudioManager as a plain transient
        // gain.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, dialogs.abandonAudioFocus(listener));
        // Abandoning must pass the same listener that requested focus.
        assertEquals(listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void countsUpOneAtATime() {
        // The counter is static and shared by the whole process, so only the step between two
        // calls is checked, not an absolute value.
        int first = NativeDialogs.getNumber();
        assertEquals(first + 1, NativeDialogs.getNumber());
    }
}
