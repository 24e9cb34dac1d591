/*
 * Checks that EditDialog removes leading dots from the nickname as soon as the field's text is
 * set, while a dot inside the name is kept.
 */
package com.zenrivo.watchcontrol.ui.view;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.zenrivo.watchcontrol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The nickname dialog never lets a name start with a dot. */
@RunWith(RobolectricTestRunner.class)
public class EditDialogTest {

    @Test
    public void leadingDotsAreStrippedAsTheUserTypes() {
        EditDialog dialog = new EditDialog(RuntimeEnvironment.getApplication());
        EditText edit = dialog.findViewById(R.id.nickname_edit);
        // Both leading dots are removed, "..Tom" giving "Tom".
        edit.setText("..Tom");
        assertEquals("Tom", dialog.getContentText());
        // A dot after the first character is kept as typed.
        edit.setText("To.m");
        assertEquals("To.m", dialog.getContentText());
    }
}
