/*
 * Runs one scripted job against NativeDialogs, Permissions or NativeAmazonIAP inside Robolectric
 * and prints every callback and result to standard output. main packs the command-line arguments
 * into a system property and starts JUnit. JUnit builds one instance, with its own activity and
 * NativeDialogs. Its single test method, run, reads the arguments back and picks the job by the
 * first one. Each job makes its call, drains the main looper so posted work runs, acts for the
 * user through Robolectric's shadows where needed, and drains again before printing.
 */
package dorveZo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.EditText;

import dorveZo.permissions.Permissions;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the game's scripts on Robolectric's device: calls the job named on the command line with the
 * values given there, plays the user where the job waits for one, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Maps a press argument to a button: "0" gives BUTTON_POSITIVE, "1" BUTTON_NEUTRAL and "2"
     * BUTTON_NEGATIVE. Any other index throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] BUTTONS = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};

    /**
     * setup() takes the activity through create, start and resume, so dialogs and fragments can
     * attach to it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final NativeDialogs dialogs = new NativeDialogs(activity);

    public static void main(String[] args) {
        // Robolectric runs only under JUnit, which passes no arguments on.
        System.setProperty("example.args", String.join("\n", args));
        // Failures, including the IllegalArgumentException for an unknown job, are collected in
        // the Result rather than thrown here.
        Result result = new JUnitCore().run(Example.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread never ends by itself.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A callback object made as Unity makes one for the named interface: each call is printed. */
    private static Object callbacks(String interfaceName) throws ClassNotFoundException {
        Class<?> type = Class.forName(interfaceName);
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Prints only the method name and its first argument, so every callback it stands in
            // for must take at least one argument.
            System.out.println(method.getName() + " " + args[0]);
            return null;
        });
    }

    private static String[] list(String commaSeparated) {
        // String.split would turn "" into one empty label, so an empty list is handled apart:
        // "Yes,No" gives two labels and "" gives none.
        return commaSeparated.isEmpty() ? new String[0] : commaSeparated.split(",");
    }

    /** Presses button number PRESS (0 is the first), or leaves the dialog with Back. */
    private static void press(String press) {
        // Takes the dialog shown most recently in the process, so it must be called after the
        // job's dialog has appeared.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (press.equals("back")) {
            // Back cancels a cancelable dialog, which reaches the OnCancelListener and prints
            // onCancel.
            dialog.onBackPressed();
        } else {
            // Anything other than "back" must parse as an index into BUTTONS, or parseInt throws
            // NumberFormatException.
            dialog.getButton(BUTTONS[Integer.parseInt(press)]).performClick();
        }
        // Click listeners can post their work to the main thread, and draining the looper lets
        // their output print before run returns.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void run() throws Exception {
        // exec:java drops empty arguments, so an empty value is written as -.
        String[] args = System.getProperty("example.args").replaceAll("(?m)^-$", "").split("\n", -1);
        DialogInterface.OnCancelListener onCancel = dialog -> System.out.println("onCancel");
        // Each job reads its arguments at fixed positions. A missing argument throws
        // ArrayIndexOutOfBoundsException.
        switch (args[0]) {
            case "message":
                // args[1] is the title and args[2] the text. args[3] holds the comma-separated
                // button labels and args[4] what to press.
                dialogs.ShowMessageBox(args[1], args[2], list(args[3]),
                        (dialog, which) -> System.out.println("onClick " + which), onCancel, 0);
                // Draining first lets whatever the call posted to the main thread run, so the
                // dialog exists before press looks it up.
                ShadowLooper.idleMainLooper();
                press(args[4]);
                break;
            case "input":
                // args[3] is the starting text and args[4] chooses the password field. The field
                // is then filled with args[5], and args[6] is either "enter" or a press.
                dialogs.ShowKeyboardInput(args[1], args[2], args[3], args[4].equals("password"), new String[] {"OK", "Cancel"},
                        (dialog, which) -> System.out.println("onClick " + which + " " + dialogs.GetDialogText((AlertDialog) dialog)),
                        onCancel, 0);
                ShadowLooper.idleMainLooper();
                // The field is found by the same view id that the test uses. The click listener
                // reports that id as which when Enter confirms the field.
                EditText field = (EditText) ShadowAlertDialog.getLatestDialog().findViewById(3322);
                field.setText(args[5]);
                if (args[6].equals("enter")) {
                    // No draining follows: NativeDialogsTest shows that Enter reports the text and
                    // closes the dialog without it.
                    field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                } else {
                    press(args[6]);
                }
                break;
            case "screen":
                // The looper is drained before getKeepScreenOn is read, so the change has been
                // applied by then.
                dialogs.setKeepScreenOn(args[1].equals("on"));
                ShadowLooper.idleMainLooper();
                System.out.println("getKeepScreenOn " + dialogs.getKeepScreenOn());
                break;
            case "audio":
                AudioManager.OnAudioFocusChangeListener listener = focusChange -> System.out.println("onAudioFocusChange " + focusChange);
                System.out.println("isMusicActive " + dialogs.isMusicActive());
                // args[1] is passed on as the focus gain. NativeDialogsTest shows that on SDK 18
                // an asked AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE reaches the AudioManager as
                // AUDIOFOCUS_GAIN_TRANSIENT.
                int answer = dialogs.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, Integer.parseInt(args[1]));
                // Prints the durationHint that the shadow AudioManager recorded, so it can be
                // compared with the gain that was asked for.
                System.out.println("requestAudioFocus " + answer + ", focus gain asked of the AudioManager: "
                        + shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().durationHint);
                System.out.println("abandonAudioFocus " + dialogs.abandonAudioFocus(listener));
                break;
            case "number":
                // getNumber rises by one on each call and keeps counting across calls, so "3"
                // prints three consecutive numbers.
                for (int i = 0; i < Integer.parseInt(args[1]); i++) {
                    System.out.println("getNumber " + NativeDialogs.getNumber());
                }
                break;
            case "permission":
                int type = Integer.parseInt(args[1]);
                // Printed before and after the request, so the second line shows the effect of the
                // user's answer.
                System.out.println("permissionGranted " + Permissions.permissionGranted(activity, type));
                // The callback interface is package-private, so the call goes by name, as Unity's does.
                Class<?> callbackType = Class.forName("dorveZo.permissions.PermissionsCallbackInterface");
                // getMethod finds only public methods, so grantPermission must stay public for
                // this lookup to work. The null target works because the method is static.
                Permissions.class.getMethod("grantPermission", Activity.class, int.class, callbackType)
                        .invoke(null, activity, type, callbacks(callbackType.getName()));
                // Draining lets the plug-in start its system permission request, which the shadow
                // records as an activity started for a result.
                ShadowLooper.idleMainLooper();
                // This is null when the plug-in answered at once without asking the system, as
                // PermissionsTest shows for a granted or unknown type.
                ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
                if (request != null) {
                    String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                    boolean grant = args[2].equals("grant");
                    System.out.println("the system asks for " + Arrays.toString(names) + " and the user answers " + args[2]);
                    if (grant) {
                        // The permission is granted in the shadow application before the result
                        // arrives, so that the second permissionGranted reads it as granted.
                        shadowOf(activity.getApplication()).grantPermissions(names);
                    }
                    // Builds the reply the system would send. The results array holds one entry, 0
                    // for granted and -1 for denied, whatever number of names was asked.
                    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant ? 0 : -1}));
                    ShadowLooper.idleMainLooper();
                }
                System.out.println("permissionGranted " + Permissions.permissionGranted(activity, type));
                break;
            case "settings":
                if (args[1].equals("app")) {
                    Permissions.openAppSettings(activity);
                } else {
                    Permissions.openLocationSettings(activity);
                }
                // getNextStartedActivity takes the intent started by the settings call off the
                // shadow activity's queue.
                Intent started = shadowOf(activity).getNextStartedActivity();
                System.out.println("started action " + started.getAction() + ", data " + started.getData()
                        + ", flags 0x" + Integer.toHexString(started.getFlags()));
                break;
            case "iap":
                // Draining after construction lets the start-up callbacks print first;
                // NativeAmazonIAPTest shows these as onSdkAvailable and onGetUserIdResponse.
                NativeAmazonIAP iap = new NativeAmazonIAP(activity,
                        (NativeAmazonIAPCallbackInterface) callbacks("dorveZo.NativeAmazonIAPCallbackInterface"));
                ShadowLooper.idleMainLooper();
                String requestId;
                switch (args[1]) {
                    case "user":
                        // This request returns no id, so nothing is printed for it.
                        iap.initiateGetUserIdRequest();
                        requestId = null;
                        break;
                    case "items":
                        requestId = iap.initiateItemDataRequest(list(args[2]));
                        break;
                    case "buy":
                        requestId = iap.initiatePurchaseRequest(args[2]);
                        break;
                    case "updates":
                        // With no third argument the offset is null, which is reported as
                        // BEGINNING. A third argument of - arrives as "" rather than null.
                        requestId = iap.initiatePurchaseUpdatesRequest(args.length > 2 ? args[2] : null);
                        break;
                    default:
                        throw new IllegalArgumentException("unknown iap request " + args[1]);
                }
                if (requestId != null) {
                    System.out.println("request id " + requestId);
                }
                // Drains once more so that the store's response callback prints before the test
                // ends.
                ShadowLooper.idleMainLooper();
                break;
            default:
                throw new IllegalArgumentException("unknown job " + args[0]);
        }
    }
}
