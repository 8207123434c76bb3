/*
 * Gives an Activity's owner native alert and text-input dialogs, control of the window's
 * keep-screen-on flag, and access to audio focus. Methods that touch views post their work with
 * runOnUiThread and return at once, so results come back only through the supplied listeners. The
 * themed AlertDialog.Builder constructor is looked up by reflection once and cached in a field
 * shared by both dialog methods, with a plain builder as fallback. The text dialog tags its field
 * with id 3322, which GetDialogText and the Enter-key handler also use.
 */
package dorveZo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Build;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.lang.reflect.Constructor;

public class NativeDialogs
{
	private Activity mActivity;
	/**
	 * Filled lazily on the UI thread by the first dialog shown above API 10, then reused by both
	 * dialog methods.
	 */
	private Constructor AlertDialog_Builder_constructor;
	private AudioManager mAudioManager;
	private static int number = 0;

	public NativeDialogs(Activity activity)
	{
		mActivity = activity;
			
		mAudioManager = (AudioManager)(mActivity.getSystemService(Context.AUDIO_SERVICE));
	}
	
	/**
	 * Increments before returning, so the first call gives 1, then 2, and so on. The counter is
	 * static, so all instances share one sequence.
	 */
	public static int getNumber()
	{
		number += 1;
		return number;
	}
	
	public String GetDialogText(AlertDialog dialog)
	{
		// Works only on a dialog built by ShowKeyboardInput; on any other dialog the lookup finds
		// no view and the cast text read throws.
		return ((EditText)dialog.findViewById(3322)).getText().toString();
	}

	public boolean getKeepScreenOn()
	{
		int flags = mActivity.getWindow().getAttributes().flags;
		// Masks the window flags, so other flags set alongside do not affect the answer.
		return (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	public void ShowKeyboardInput(final String title, final String message, final String default_text, final boolean bPasswordMode, final String[] buttons, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener, final int dialogTheme)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder builder;
				// Above API 10 the themed two-argument constructor is tried; any reflection
				// failure drops to the default builder, so a dialog still appears.
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
				{
					try
					{
						if (AlertDialog_Builder_constructor == null)
						{
							AlertDialog_Builder_constructor = AlertDialog.Builder.class.getConstructor(new Class[] { Context.class, Integer.TYPE });
						}
						// device default themes (4, 5) fall back to the holo ones before API 14
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && (dialogTheme==AlertDialog.THEME_DEVICE_DEFAULT_DARK || dialogTheme==AlertDialog.THEME_DEVICE_DEFAULT_LIGHT))
						{
							// For example, dialogTheme 5 becomes 3 and 4 becomes 2.
							builder = (AlertDialog.Builder) AlertDialog_Builder_constructor.newInstance(new Object[] { mActivity, dialogTheme - 2 });
						}
						else
						{
							builder = (AlertDialog.Builder) AlertDialog_Builder_constructor.newInstance(new Object[] { mActivity, dialogTheme });
						}
					}
					catch(Exception e)
					{
						builder = new AlertDialog.Builder(mActivity);
					}
				}
				else
				{
					builder = new AlertDialog.Builder(mActivity);
				}
				builder.setTitle(title);
				builder.setMessage(message);

				final EditText text = new EditText(mActivity);
				if (bPasswordMode)
				{
					text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				else
				{
					text.setInputType(InputType.TYPE_CLASS_TEXT);
				}

				text.setText(default_text);
				// Places the cursor after the default text so typing appends to it.
				text.setSelection(text.length());
				// Must match the id GetDialogText searches for.
				text.setId(3322);
				builder.setView(text);
				// Index 0 becomes positive, 1 neutral and 2 negative; entries past index 2 are
				// ignored, and an empty array shows no buttons.
				if (buttons.length > 0)
				{
					builder.setPositiveButton(buttons[0], onClickListener);
				}
				if (buttons.length > 1)
				{
					builder.setNeutralButton(buttons[1], onClickListener);
				}
				if (buttons.length > 2)
				{
					builder.setNegativeButton(buttons[2], onClickListener);
				}
				builder.setOnCancelListener(onCancelListener);
				final AlertDialog alertDialog = builder.create();

				// Enter key confirms the input
				text.setOnKeyListener(new View.OnKeyListener()
				{
					public boolean onKey(View v, int keyCode, KeyEvent event)
					{
						if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
						{
							// Hides rather than dismisses, so the dialog and its field still exist
							// when the listener reads the text through GetDialogText.
							alertDialog.hide();
							// Passes 3322 as the button index, so the listener can tell an Enter
							// press apart from the three buttons.
							onClickListener.onClick(alertDialog, 3322);
							return true;
						}
						return false;
					}
				});
				alertDialog.show();
			}
		});
	}

	/**
	 * The change is posted, so getKeepScreenOn called right after may still report the old state.
	 */
	public void setKeepScreenOn(final boolean setOn)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (setOn)
				{
					mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				else
				{
					mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}

	/**
	 * Same theme and button mapping as ShowKeyboardInput, but without an input field.
	 */
	public void ShowMessageBox(final String title, final String message, final String[] buttons, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener, final int dialogTheme)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder builder;
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
				{
					try
					{
						if (AlertDialog_Builder_constructor == null)
						{
							AlertDialog_Builder_constructor = AlertDialog.Builder.class.getConstructor(new Class[] { Context.class, Integer.TYPE });
						}
						// device default themes (4, 5) fall back to the holo ones before API 14
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && (dialogTheme==AlertDialog.THEME_DEVICE_DEFAULT_DARK || dialogTheme==AlertDialog.THEME_DEVICE_DEFAULT_LIGHT))
						{
							builder = (AlertDialog.Builder) AlertDialog_Builder_constructor.newInstance(new Object[] { mActivity, dialogTheme - 2 });
						}
						else
						{
							builder = (AlertDialog.Builder) AlertDialog_Builder_constructor.newInstance(new Object[] { mActivity, dialogTheme });
						}
					}
					catch(Exception e)
					{
						builder = new AlertDialog.Builder(mActivity);
					}
				}
				else
				{
					builder = new AlertDialog.Builder(mActivity);
				}
				builder.setTitle(title);
				builder.setMessage(message);
				if (buttons.length > 0)
				{
					builder.setPositiveButton(buttons[0], onClickListener);
				}
				if (buttons.length > 1)
				{
					builder.setNeutralButton(buttons[1], onClickListener);
				}
				if (buttons.length > 2)
				{
					builder.setNegativeButton(buttons[2], onClickListener);
				}
				builder.setOnCancelListener(onCancelListener);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});
	}

	public boolean isMusicActive()
	{
		return mAudioManager.isMusicActive();
	}
	
	/**
	 * Returns the AudioManager result code, so callers check it to learn whether focus was
	 * granted.
	 */
	public int requestAudioFocus(final AudioManager.OnAudioFocusChangeListener listener, final int streamType, final int focusGain)
	{
		
	    // Exclusive transient focus falls back to transient focus below API 19, where it does not
	    // exist yet. Every other request is made as asked.
	    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) && (focusGain == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)) {
	        return mAudioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	    }
	    else {
	        return mAudioManager.requestAudioFocus(listener, streamType, focusGain);
	    }
	}
	
	public int abandonAudioFocus(final AudioManager.OnAudioFocusChangeListener listener)
	{
		// Pass the same listener used in requestAudioFocus so the request being released is the
		// one that was granted.
		return mAudioManager.abandonAudioFocus(listener);
	}
}
