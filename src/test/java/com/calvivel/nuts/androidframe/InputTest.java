/*
 * Robolectric tests that feed touch, mouse-wheel, hardware-key and virtual-keyboard input into the
 * launched activity and check the lines the engine recorded, in arrival order. The input helper
 * keeps only the lines whose prefixes a test asks for, and NutsEngine.reset clears the record
 * between phases so later checks see only the newer lines.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import com.calvivel.nuts.engine.NutsEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Touch and wheel, hardware keys, the virtual keyboard. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
    @Test
    public void touchAndWheelReachTheEngine() {
        Launch.activity();
        NutsAndroidFrameView view = NutsAndroidActivity.getView();
        // Down is expected at 10, 21 from 10.4, 20.6, while the cancel's 7.9, 8.9 is expected as
        // 7, 8; up and cancel together must give three up lines, two of them with pointer -1.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10.4f, 20.6f, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 15f, 25f, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 16f, 26f, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_CANCEL, 7.9f, 8.9f, 0));

        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 30;
        coords.y = 40;
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, -0.5f);
        // A mouse scroll of -0.5 on the vertical axis at 30, 40 must be reported as handled and
        // reach the engine as nutsMouseWheel(-60, 30, 40).
        assertTrue(view.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[] {pointer},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0)));

        assertEquals(Arrays.asList("nutsTouchDown(0, 10, 21)", "nutsTouchDrag(0, 15, 25)", "nutsTouchUp(0, 16, 26)",
                "nutsTouchUp(-1, 16, 26)", "nutsTouchUp(-1, 7, 8)", "nutsMouseWheel(-60, 30, 40)"), input("nutsTouch", "nutsMouseWheel"));
    }

    @Test
    public void keysReachTheEngineUnlessTheKeyboardFieldHasFocus() throws Exception {
        NutsAndroidActivity activity = Launch.activity();
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // 29 is KEYCODE_A and 97 the character 'a', sent for both the press and the release.
        assertEquals(Arrays.asList("nutsKeyDown(29, 97)", "nutsKeyUp(29, 97)"), input("nutsKey"));

        NutsActivityContainer.showVKB("id", "", 0);
        Launch.until(() -> true);
        NutsEngine.reset();
        // After showVKB and the wait, the keyboard field holds focus, so this same key press must
        // record nothing.
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertTrue(input("nutsKey").isEmpty());

        assertFalse(NutsKeyboard.isExternalKeyboardPresent());
        // isExternalKeyboardPresent is expected to follow these two fields as they are edited in
        // place on the activity's configuration.
        Configuration config = activity.getResources().getConfiguration();
        config.keyboard = Configuration.KEYBOARD_QWERTY;
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        assertTrue(NutsKeyboard.isExternalKeyboardPresent());
    }

    @Test
    public void virtualKeyboardReportsTypingAndClosing() throws Exception {
        Launch.activity();
        NutsActivityContainer.showVKB("id", "ac", 0);
        Launch.until(() -> true);
        NutsKeyboard keyboard = NutsActivityContainer.getKeyboard();
        assertTrue(keyboard.isFocused());
        keyboard.getText().insert(1, "b"); // typed in the middle
        keyboard.getText().append("d");
        // The text goes "ac", "abc", "abcd", then deleting 2 to 4 leaves "ab": one char line each
        // for b and d, and 8 twice for the two removed characters.
        keyboard.getText().delete(2, 4);
        // Done then sends 10 and reports the final "ab" as closed, after which the field is
        // expected to be empty.
        keyboard.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("nutsChar(98)", "nutsChar(100)", "nutsChar(8)", "nutsChar(8)", "nutsChar(10)", "nutsVKBClosed(\"ab\")"),
                input("nutsChar", "nutsVKBClosed"));
        assertEquals("", keyboard.getText().toString());
        Launch.until(() -> true);

        // Multiline: return types a newline and does not close; closing sends no extra newline.
        NutsEngine.reset();
        NutsActivityContainer.showVKB("id", "x", 3);
        Launch.until(() -> true);
        keyboard.onEditorAction(EditorInfo.IME_ACTION_UNSPECIFIED);
        assertTrue(keyboard.isFocused());
        NutsActivityContainer.closeVKB(); // the engine closes it
        Launch.until(() -> true);
        assertFalse(keyboard.isFocused());
        // Only the close line is expected: the unspecified action recorded no character line.
        assertEquals(Arrays.asList("nutsVKBClosed(\"x\")"), input("nutsChar", "nutsVKBClosed"));
    }

    private static List<String> input(String... prefixes) {
        // Keeps a recorded line if it starts with any of the prefixes, in the order the engine
        // received them.
        return NutsEngine.calls().stream().filter(line -> Arrays.stream(prefixes).anyMatch(line::startsWith)).collect(java.util.stream.Collectors.toList());
    }
}
