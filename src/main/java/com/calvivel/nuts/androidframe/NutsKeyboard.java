package com.calvivel.nuts.androidframe;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Hidden text field that drives the soft keyboard for the native side: typed characters go out one
 * by one through nutsChar, and the final text through nutsVKBClosed when focus is lost.
 */
public class NutsKeyboard extends EditText {

	private int mDefaultImeOptions = 0;
	private boolean mMultilineMode = false;


	//Public function for Nuts to close the keyboard; losing focus reports the text, as Done does
	public void close() {
		clearFocus();
		activateVKB(false);
	}

	// Releasing the back button before the IME handles it closes the keyboard
	@Override
	public boolean onKeyPreIme (int keyCode, KeyEvent event) {

		// Only ACTION_UP is consumed; clearing focus runs the focus listener, which hides the
		// keyboard and reports the text.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			this.clearFocus();
			return true;
		}
		// Other keys are dispatched directly instead of through super.onKeyPreIme.
		return super.dispatchKeyEvent(event);
	}
	

	private native static boolean nutsChar(int ch);
	private native static void nutsVKBClosed(String text);

	// This onEditorAction listener handles the done action and the return and back buttons 
	TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {

			// If the "done" action is triggered, close keyboard
			if (view != null && actionId == EditorInfo.IME_ACTION_DONE) {
				NutsKeyboard.this.clearFocus();
				return true;
			}

			// If back button is pressed
			if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				NutsKeyboard.this.clearFocus();
				return true;
			}
			// The BACK check below repeats the one above, so only the ENTER branch can still take
			// effect here.
			if (view != null && keyEvent != null) {
				if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					NutsKeyboard.this.clearFocus();
					return true;
				}
				// The return key closes the keyboard unless this is a multiline field
				if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && !mMultilineMode) {
					NutsKeyboard.this.clearFocus();

					// Consume the event so it is not handled a second time
					return true;
				}
			}
			// All other keys will be handled by android to type text into the keyboard
			return false;
		}
	};
	
	public NutsKeyboard () {
		super(NutsActivityContainer.getActivity());

		// Saved before show() changes anything, so multiline mode can restore the platform's
		// default IME options.
		mDefaultImeOptions = this.getImeOptions();
		setId(101);
		addTextChangedListener(new TextWatcher() {
			 @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			 @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				 
				 // Text set from show() or cleared after closing does not count while unfocused,
				 // so it is not reported as typing.
				 if (isFocused()) {
					 // Growth is count - before: one character is reported per new character,
					 // and the length check stops reads past the end. Example: start 3, before
					 // 0, count 1 reads index 3 only.
					 if (count - before > 0) {
						 for (int i = 0; i < count - before; i++) {
							 if (s.length() > start + before + i) {
								 nutsChar(s.charAt(start + before + i));
							 }
						 }
					 } else if (count - before < 0) {
						 // Report removed characters as backspaces
						 for (int i = 0; i < (before - count); i++) {
							 nutsChar('\b');
						 }
					 }
				 }
			 }
			 @Override public void afterTextChanged(Editable s) {}
		});
		
		setOnEditorActionListener(onEditorActionListener);
		
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                	activateVKB(true);
                } else {
                	// A single-line field reports its end as a newline; in multiline mode the
                	// newlines already came from typing.
                	if (!mMultilineMode) {
                		nutsChar('\n');
                	}
                	
                	activateVKB(false);
                	
                	// Focus is turned off so the field cannot take focus again until show() turns
                	// it back on.
                	NutsKeyboard.this.setFocusable(false);
                	NutsKeyboard.this.setFocusableInTouchMode(false);
                	NutsKeyboard.nutsVKBClosed(NutsKeyboard.this.getText().toString());
                	// Cleared only after nutsVKBClosed has received the text; the watcher is
                	// silent because focus is already gone.
                	NutsKeyboard.this.setText("");
                }
            }
        });
	}

	private void activateVKB(final boolean active) {
		final InputMethodManager imm = (InputMethodManager)NutsActivityContainer.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (active) {
			// Show the virtual keyboard slightly delayed
			postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						requestFocus();
						imm.showSoftInput(NutsKeyboard.this, InputMethodManager.SHOW_IMPLICIT);
		            }
		            catch (Exception e) {
		            	Log.e("NUTS:VKB", "AndroidActivity: Exception in activateVKB(true): " + e);
		            }
	            }
			}, 100);			
		} else {
			try {
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
        	}
        	catch (Exception e) {
        		Log.e("NUTS:VKB", "AndroidActivity: Exception in activateVKB(false): " + e);
        	}
		}
	}
	
	private native static boolean nutsKeyDown(int keycode, int c);
	
	public static void handleKeyDown(int keyCode, KeyEvent event) {
		
		// Key events are only forwarded while the virtual keyboard does not have the focus,
		// so that input from an external keyboard also reaches Nuts.
		View keyboard = NutsActivityContainer.getKeyboard();
		// While the field has focus, key input reaches the native side through the text watcher,
		// so forwarding here would report it twice.
		if (keyboard != null && keyboard.isFocused()) {
			return;
		}

		NutsKeyboard.nutsKeyDown(keyCode, event.getUnicodeChar());
	}
	
	private native static boolean nutsKeyUp(int keycode, int c);
	
	public static void handleKeyUp(int keyCode, KeyEvent event) {
		
		// Key events are only forwarded while the virtual keyboard does not have the focus,
		// so that input from an external keyboard also reaches Nuts.
		View keyboard = NutsActivityContainer.getKeyboard();
		if (keyboard != null && keyboard.isFocused()) {
			return;
		}

		NutsKeyboard.nutsKeyUp(keyCode, event.getUnicodeChar());
	}	
	
	public static boolean isExternalKeyboardPresent() {
		
		Configuration config = NutsActivityContainer.getActivity().getResources().getConfiguration(); 
		
		// True only when a QWERTY hardware keyboard is present and not hidden.
		return (config.keyboard == Configuration.KEYBOARD_QWERTY) && (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
	}
	
	// The public show function
	public void show(String text, int mode) {
		
		// Clearing focus first closes any previous session, which reports its text before the new
		// text replaces it.
		if (isFocused()) {
			clearFocus();
		}
		
		mMultilineMode = false;

		// Modes: 1 visible-password text, 2 signed decimal number, 3 multiline, anything else
		// plain text. All but multiline show a Done action.
		if (mode == 1) {
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN);	
		} else if (mode == 2) {
			setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN);
		} else if (mode == 3) {             // multiline
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			setImeOptions(mDefaultImeOptions);
			mMultilineMode = true;
		} else {
			setInputType((InputType.TYPE_CLASS_TEXT));
			setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN);
		}
		setText(text);
		// Places the cursor at the end of the preset text.
		setSelection(getText().length());

		setFocusable(true);
		setFocusableInTouchMode(true);
		// The focus listener opens the keyboard once focus arrives.
		requestFocus();
	}
}
